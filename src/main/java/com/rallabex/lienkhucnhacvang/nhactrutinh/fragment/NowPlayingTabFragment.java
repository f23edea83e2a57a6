/*
 * Hosts a NowPlayingTabView as the fragment's whole view and keeps the action bar in step with it.
 * The title shows the selected count, the menu groups are swapped on each preparation, and the
 * select-all and remove items act on the view. refresh leaves selection mode and rebuilds the
 * menu; onVisibilityChanged runs it and requests an ad into the view's ad layout.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.appsupport.internal.ads.AdLoadListener;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.NowPlayingTabView;

/**
 * Queue tab. Its menu switches between queue actions and now-playing actions depending on whether
 * the queue is in selection mode.
 */
public class NowPlayingTabFragment extends NowPlayingBaseFragment {

    /**
     * True while an ad request is pending; it is cleared when the request finishes or fails, so a
     * later visible call can request again.
     */
    private boolean adLoading;
    private NowPlayingTabView tabView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        tabView = new NowPlayingTabView(getActivity()) {
            @Override
            public void onPositionChanged(int position) {
                // In selection mode, the menu is rebuilt and the title is reset to 1.
                if (isSelectionMode()) {
                    refreshOptionsMenu();
                    setTitleCount(1);
                }
            }

            @Override
            public void onSelectionCountChanged(int count) {
                setTitleCount(count);
            }
        };

        return tabView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Selection mode is asked again on each menu preparation. While it is on the queue
        // actions show and the timer is hidden.
        if (tabView != null && tabView.isSelectionMode()) {
            menu.setGroupVisible(R.id.group_queue, true);

            MenuItem timerItem = menu.findItem(R.id.action_timer);
            timerItem.setVisible(false);

            menu.setGroupVisible(R.id.group_nowplaying, false);
        } else {
            menu.setGroupVisible(R.id.group_queue, false);

            MenuItem timerItem = menu.findItem(R.id.action_timer);
            timerItem.setVisible(true);

            menu.setGroupVisible(R.id.group_nowplaying, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_selectall:
                // Both queue actions then go on to the base handler, which has no case for them.
                if (tabView != null) {
                    tabView.selectAll();
                }
                break;
            case R.id.action_remove:
                if (tabView != null) {
                    tabView.removeSelected();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onVisibilityChanged(boolean visible) {
        // Only becoming visible has an effect: selection is cleared, the menu is rebuilt and an ad
        // is requested.
        if (visible) {
            refresh();
            loadAdIfNeeded();
        }
    }

    /**
     * Writes the count as the action bar title and clears the subtitle; errors from a missing
     * action bar or a host of the wrong type are ignored.
     */
    private void setTitleCount(int count) {
        try {
            if (getActionBarCompat() != null) {
                getActionBarCompat().setTitle(String.valueOf(count));
                getActionBarCompat().setSubtitle("");
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isSelectionMode() {
        return tabView != null && tabView.isSelectionMode();
    }

    public void refresh() {
        // reset runs only in selection mode; the menu is rebuilt either way.
        if (tabView != null && isSelectionMode()) {
            tabView.reset();
        }
        refreshOptionsMenu();
    }

    private void loadAdIfNeeded() {
        if (tabView != null) {
            ViewGroup adContainer = tabView.findViewById(R.id.layout_ads);
            if (!adLoading && adContainer != null) {
                adLoading = true;

                loadAd(adContainer, adOptions,
                        new AdLoadListener() {
                            @Override
                            public void onAdFinished() {
                                adLoading = false;
                            }

                            @Override
                            public void onAdFailed(ViewGroup view, String result) {
                                adLoading = false;
                            }
                        });
            }
        }
    }

}
