/*
 * Adds a playable track list to the tab base, using the protected swipeRefresh, recyclerView and
 * adapter fields, which this class reads but does not assign, with fetchItems supplying pages. A
 * click fills PlayQueue from the adapter and shows a buffering snackbar. Then, after any ad in a
 * SuperActivity, it opens NowPlayingActivity, plays through the session's transport controls and
 * records the track as recent on a worker thread. Pull-to-refresh and scroll-to-bottom paging each
 * fetch on a worker thread and apply the results on the UI thread, sharing the loadingMore and
 * forceRefresh flags. Playback state from the quick controls fragment shows or hides the snackbar,
 * and EventBus events redraw the list while the window has focus.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.appsupport.internal.ads.AdCallback;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.SuperActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.QuickPlaybackControlsFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.BasePlaybackFragment;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.Preferences;
import unnamed.ActivityWindowUtils;
import unnamed.ItemAdapter;
import unnamed.MediaAdapter;
import unnamed.NetworkUtils;
import unnamed.PlaylistDatabase;
import unnamed.ExtendedRecord;
import unnamed.TrackRecord;
import unnamed.PlayQueue;
import unnamed.AppPreferences;

public abstract class AbstractPlayTabView extends AbstractTabView<TrackRecord>
        implements SwipeRefreshLayout.OnRefreshListener,
        BasePlaybackFragment.PlaybackListener,
        ItemAdapter.OnItemClickListener {

    /**
     * Empty means no further page; onRefresh clears it and hasNextPage reloads it from the
     * adapter.
     */
    protected String nextPageToken = "";
    /**
     * Set when a page load starts and cleared on the UI thread when it ends, so the scroll
     * listener starts at most one load at a time.
     */
    protected boolean loadingMore;
    /**
     * Set by onRefresh so isCacheExpired reports expired regardless of age until refreshItems
     * finishes on the UI thread.
     */
    protected boolean forceRefresh;
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected MediaAdapter adapter;
    protected QuickPlaybackControlsFragment quickControls;
    /**
     * Created lazily by ensureBufferingSnackbar and kept until a playing or error state dismisses
     * it.
     */
    protected Snackbar bufferingSnackbar;

    /**
     * Only this constructor registers with EventBus in this class, so a view detached and attached
     * again stays unregistered.
     */
    public AbstractPlayTabView(Activity activity) {

        super(activity);
        registerEventBus();
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        unregisterEventBus();
    }

    @Override
    protected void showItems(ArrayList<TrackRecord> itemsList) {

        super.showItems(itemsList);
        try {
            quickControls = (QuickPlaybackControlsFragment) getFragmentActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.fragment_quick_playback_controler);
            if (quickControls != null) {
                // showItems runs for every page and refresh; the tab is registered once.
                quickControls.removePlaybackListener(this);
                quickControls.addPlaybackListener(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onItemClick(View v, final int position) {

        if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        final TrackRecord song = adapter.getItem(position);
        if (quickControls != null && song != null) {
            quickControls.updateDisplay(song.getArtist(), song.getAlbum(), song.getPath());
            // Without a media controller or transport controls the click only updates the quick
            // controls display.
            if (quickControls.getMediaController() == null) {
                return;
            }
            final MediaControllerCompat.TransportControls controls = quickControls.getMediaController().getTransportControls();
            if (controls == null) {
                return;
            }
            // The queue is cleared and refilled with every item in the adapter along with the
            // clicked position.
            PlayQueue.getInstance().clear();
            PlayQueue.getInstance().setQueue(adapter.getItems(), position);
            ensureBufferingSnackbar();
            showBufferingSnackbar();
            // In a SuperActivity, opening the player, playing and recording wait for onAdFinished
            // from runAfterAd; elsewhere they run at once in the same order.
            if (activity instanceof SuperActivity) {
                ((SuperActivity) activity).runAfterAd(new AdCallback() {
                    @Override
                    public void onAdFinished() {
                        NowPlayingActivity.start(activity, false);
                        controls.play();
                        recordPlay(song);
                    }
                });
            } else {
                NowPlayingActivity.start(activity, false);
                controls.play();
                recordPlay(song);
            }
        }
    }

    /**
     * Writes to the recent list on its own thread and ignores any failure, so the click does not
     * wait on the database.
     */
    private void recordPlay(final TrackRecord song) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlaylistDatabase.getInstance(activity).addRecent(song);
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void onSongChanged(TrackRecord song) {
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {

        // Playing or error dismisses the snackbar, buffering shows it if hidden, and other states
        // leave it as it is; a null state throws inside the try and is ignored.
        ensureBufferingSnackbar();
        if (bufferingSnackbar == null) {
            return;
        }
        try {
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING
                    || state.getState() == PlaybackStateCompat.STATE_ERROR) {
                bufferingSnackbar.dismiss();
            } else if (state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                if (!bufferingSnackbar.isShown()) {
                    bufferingSnackbar.show();
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRefresh() {

        // Clearing the token and setting forceRefresh before refreshItems makes isCacheExpired
        // report expired while the reload runs.
        nextPageToken = "";
        forceRefresh = true;
        refreshItems();
    }

    /**
     * A non-positive stored timeout falls back to one day, 86,400,000 ms. A missing save time
     * reads as 0, so its age is the whole current time and the cache counts as expired; a save
     * 1,000 ms ago with the one-day timeout is not expired unless forceRefresh is set.
     */
    protected boolean isCacheExpired(String cacheKey) {

        long cacheTimeout = Preferences.getLong(activity, "CACHE_TIMEOUT", 24 * 60 * 60 * 1000);
        if (cacheTimeout <= 0) {
            cacheTimeout = 24 * 60 * 60 * 1000;
        }
        long lastSaveTime = AppPreferences.getLong(activity, cacheKey, 0);
        return (forceRefresh || (System.currentTimeMillis() - lastSaveTime) >= cacheTimeout);
    }

    /**
     * Encodes query values as UTF-8 form data, for example a b becomes a+b; on failure the text is
     * returned unencoded.
     */
    protected String encodeParam(String original) {

        try {
            return URLEncoder.encode(original, "UTF-8");
        } catch (Throwable ex) {
        }
        return original;
    }

    private void ensureBufferingSnackbar() {

        try {
            if (bufferingSnackbar == null) {
                // Attached to the window's decor view and kept indefinitely until a state change
                // dismisses it.
                bufferingSnackbar = Snackbar.make(activity.getWindow().getDecorView(), R.string.label_media_buffering, Snackbar.LENGTH_INDEFINITE);
            }
        } catch (Throwable ignored) {
        }
    }

    private void showBufferingSnackbar() {

        if (bufferingSnackbar != null) {
            try {
                if (!bufferingSnackbar.isShown()) {
                    bufferingSnackbar.show();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Expects recyclerView to be set and its layout manager to be a LinearLayoutManager.
     */
    protected void setupLoadMoreListener() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean scrolled;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only a scroll that moved vertically arms the check in onScrollStateChanged, and
                // starting a load disarms it again.
                scrolled = dy != 0;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                if (!loadingMore && scrolled) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            int visibleItemCount = layoutManager.getChildCount();
                            int totalItemCount = layoutManager.getItemCount();
                            int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                            if (hasNextPage()) {
                                // A list that fits on one screen never pages from here.
                                if (totalItemCount > visibleItemCount) {
                                    // For example, first visible 10 with 5 visible rows and 15 in
                                    // total gives 10 + 5 = 15, so the last row is on screen and
                                    // the next page loads.
                                    boolean visibleToBottom = (pastVisiblesItems + visibleItemCount) == totalItemCount;
                                    if (visibleToBottom && visibleItemCount > 0) {
                                        // Both flags are set before loadNextPage so later scroll
                                        // events do not start a second load.
                                        loadingMore = true;
                                        scrolled = false;
                                        loadNextPage();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces nextPageToken with the adapter's token whenever an adapter exists, before testing
     * it.
     */
    protected boolean hasNextPage() {

        if (adapter != null) {
            nextPageToken = adapter.getNextPageToken(true);
        }
        return !TextUtils.isEmpty(nextPageToken);
    }

    protected void loadNextPage() {

        try {
            int itemCount = adapter.getItemCount();
            // Appends a placeholder ExtendedRecord as the last row and scrolls to it; the
            // UI-thread step below removes this last row before adding results.
            adapter.addItem(new ExtendedRecord());
            adapter.notifyItemInserted(itemCount);
            recyclerView.scrollToPosition(itemCount);
        } catch (Throwable ex) {
        }
        new Thread(new Runnable() {
            ArrayList<TrackRecord> results;

            @Override
            public void run() {
                try {
                    results = fetchItems();
                    // The half-second sleep runs only after a fetch that did not throw; a throwing
                    // fetch leaves results null.
                    Thread.sleep(500);
                } catch (Throwable ex) {
                }
                if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Index of the placeholder row, for example 21 rows including it give
                            // 20, which is also where the new items are inserted once it is
                            // removed.
                            int itemCount = adapter.getItemCount() - 1;
                            if (results != null && !results.isEmpty()) {
                                int size = results.size();
                                adapter.removeLastItem();
                                adapter.notifyItemRemoved(itemCount);
                                adapter.addItems(results);
                                adapter.notifyItemRangeInserted(itemCount, size);
                            } else {
                                adapter.removeLastItem();
                                adapter.notifyItemRemoved(itemCount);
                            }
                        } catch (Throwable ex) {
                        }
                        // Cleared in every outcome, so scrolling can start a later page load.
                        loadingMore = false;
                    }
                });
            }
        }).start();
    }

    private void refreshItems() {

        new Thread(new Runnable() {
            ArrayList<TrackRecord> results;

            @Override
            public void run() {
                try {
                    results = fetchItems();
                } catch (Throwable ex) {
                }
                if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty or failed fetch keeps the current items; either way
                        // forceRefresh is cleared and the refresh spinner stops.
                        if (!(results == null || results.isEmpty())) {
                            try {
                                adapter.clearItems();
                                adapter.addItems(results);
                                adapter.notifyDataSetChanged();
                            } catch (Throwable ex) {
                            }
                        }
                        forceRefresh = false;
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Any posted event redraws the adapter, but only while the window has focus; AbstractTabView
     * calls this with null when focus returns, so changes made meanwhile show up.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object event) {

        if (adapter != null && windowFocused) {
            try {
                adapter.notifyDataSetChanged();
            } catch (Throwable ignored) {
            }
        }
    }
}
