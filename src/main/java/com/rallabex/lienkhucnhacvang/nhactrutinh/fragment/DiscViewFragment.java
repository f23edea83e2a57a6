/*
 * Shows the disc-style now-playing page: cover art, a favorite toggle, playlist, share and video
 * buttons, and an ad slot that replaces the disc view once an ad loads. FavoriteLoadTask reads the
 * favorite state of the song from PlayQueue off the main thread. It fills currentSong and
 * favoriteState and then tints the favorite icon. The lookup runs on view creation and whenever
 * refresh(true) is called. A click on the favorite icon reads and flips the same fields and writes
 * the change to PlaylistDatabase on its own thread, while onCoverArtReady is what requests the ad.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.appsupport.internal.ads.AdLoadListener;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NonstopPlayerActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.AbstractPlayTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.widget.SquareImageView;

import java.lang.ref.WeakReference;

import unnamed.ActivityWindowUtils;
import unnamed.AsyncTaskExecutor;
import unnamed.MediaBottomSheet;
import unnamed.PlayQueue;
import unnamed.PlaylistDatabase;
import unnamed.TrackRecord;

public class DiscViewFragment extends NowPlayingBaseFragment implements View.OnClickListener {

    /**
     * One listener instance serves every ad request made from onCoverArtReady, so its callbacks
     * always switch this fragment's two containers.
     */
    private final DiscAdListener adListener = new DiscAdListener();
    /**
     * adShown becomes true when an ad loads and false when one fails; while it is false, each new
     * cover art triggers another ad request.
     */
    private boolean adShown, hasCoverArt;
    private ViewGroup adContainer, discViewContainer;
    private boolean favoriteLoading;
    /**
     * Flag from PlaylistDatabase.getFavoriteFlag for currentSong: -1 when the song has no row yet,
     * 1 when it is a favorite, any other value counts as not a favorite.
     */
    private int favoriteState;
    private ImageView favoriteIcon;
    /**
     * Set by FavoriteLoadTask from PlayQueue and null until the first lookup has run; the favorite
     * and video buttons do nothing while it is null or has an empty title.
     */
    private TrackRecord currentSong;

    private Handler mainHandler = new Handler();
    @Deprecated
    private Interpolator linearInterpolator = new LinearInterpolator();
    @Deprecated
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_discview, container, false);

        // Only a NowPlayingActivity host is handed the album art view; other hosts never receive
        // it.
        if (getActivity() instanceof NowPlayingActivity) {
            ((NowPlayingActivity) getActivity()).setAlbumArtView((SquareImageView) view
                    .findViewById(R.id.album_art));
        }

        favoriteIcon = view.findViewById(R.id.iconFav);
        favoriteIcon.setOnClickListener(this);

        view.findViewById(R.id.iconplaylist).setOnClickListener(this);
        view.findViewById(R.id.iconShare).setOnClickListener(this);
        view.findViewById(R.id.iconVideo).setOnClickListener(this);

        discViewContainer = view.findViewById(R.id.parentDiscview);
        adContainer = view.findViewById(R.id.parentAdview);

        // Reset before the lookup so that a flag still true from an earlier view of this fragment
        // instance cannot block the new lookup.
        favoriteLoading = false;

        loadFavoriteState();

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the tint left by the favorite lookup or by a click.
        if (favoriteIcon != null) {
            favoriteIcon.clearColorFilter();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.iconplaylist:
                // Uses the favoriteState from the last lookup. It keeps its default until a lookup
                // has run.
                MediaBottomSheet.showPlaylistChooser(hostActivity, currentSong, favoriteState);
                break;
            case R.id.iconFav:
                // The flag is read again from the database on every click instead of using
                // favoriteState, so a song that is already stored is toggled rather than added a
                // second time.
                if (currentSong != null && !TextUtils.isEmpty(currentSong.getTitle())) {
                    favoriteState = PlaylistDatabase.getInstance(hostActivity).getFavoriteFlag(currentSong.getTitle());
                    // -1 means the song is not stored yet, so it is added as a favorite. Example:
                    // the first click on a new song adds it with enabled true; a click on a stored
                    // song with enabled true flips it to false and writes that through
                    // setFavorite.
                    if (favoriteState == -1) {
                        currentSong.setEnabled(true);

                        // The database write runs on its own thread and tells the tabs when done.
                        // The icon and toast below use the in-memory flag without waiting for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PlaylistDatabase.getInstance(hostActivity).addSong(currentSong);
                                AbstractPlayTabView.notifyDataChanged(hostActivity);
                            }
                        }).start();
                    } else {
                        currentSong.setEnabled(!currentSong.isEnabled());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PlaylistDatabase.getInstance(hostActivity).setFavorite(currentSong.getTitle(),
                                        currentSong.isEnabled());
                                AbstractPlayTabView.notifyDataChanged(hostActivity);
                            }
                        }).start();
                    }

                    // The icon and toast follow the new in-memory flag: the icon is tinted with
                    // the primary color for a favorite and cleared otherwise.
                    if (currentSong.isEnabled()) {
                        favoriteIcon.setColorFilter(ContextCompat
                                .getColor(hostActivity, R.color.color_primary));
                    } else {
                        favoriteIcon.clearColorFilter();
                    }

                    Toast.makeText(
                            hostActivity,
                            currentSong.isEnabled() ? R.string.toast_action_added_to_favorite
                                    : R.string.toast_action_removed_favorite, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.iconVideo:
                if (currentSong != null && !TextUtils.isEmpty(currentSong.getTitle())) {
                    // Only the song title is handed to the video screen, as EXTRA_UID.
                    startActivity(new Intent(hostActivity, NonstopPlayerActivity.class).putExtra(
                            Intent.EXTRA_UID, currentSong.getTitle()));
                }
                break;
            case R.id.iconShare:
                shareScreenshot();
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Puts the menu into a fixed layout: queue group hidden, timer and now-playing group
        // shown. An exception from a missing menu item is swallowed, so menu preparation goes on.
        try {
            menu.setGroupVisible(R.id.group_queue, false);

            MenuItem timerItem = menu.findItem(R.id.action_timer);
            timerItem.setVisible(true);

            menu.setGroupVisible(R.id.group_nowplaying, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * reloadFavorite true reloads the favorite state for the song now playing.
     */
    public void refresh(boolean reloadFavorite) {
        // The menu is rebuilt on every call, but the database lookup runs only when asked for,
        // since it starts background work.
        refreshOptionsMenu();

        if (reloadFavorite) {
            loadFavoriteState();
        }
    }

    public void onCoverArtReady(Activity activity, Bitmap bitmap) {
        // Adopts the caller's activity as host if the fragment has none yet, so an early callback
        // still has a context for the ad request.
        if (hostActivity == null && activity instanceof FragmentActivity) {
            hostActivity = (FragmentActivity) activity;
        }

        // Until onCreateView has bound both containers, a call returns here and requests no ad.
        if (adContainer == null || discViewContainer == null || hostActivity == null) {
            return;
        }

        hasCoverArt = bitmap != null;

        // Requests an ad until one has loaded; a failure sets adShown back to false, so the next
        // cover art tries again.
        if (!adShown) {
            loadAd(adContainer, adOptions, adListener);
        }
    }

    private void loadFavoriteState() {
        // Skips the request while a lookup is pending; the task's constructor sets the flag and
        // its onPostExecute clears it.
        if (!favoriteLoading) {
            AsyncTaskExecutor.executeOnThreadPool(new FavoriteLoadTask(this), new Void[0]);
        }
    }

    private class DiscAdListener extends AdLoadListener {

        /**
         * INVISIBLE hides the disc view but keeps its space in the layout, unlike the GONE given
         * to the ad container on failure.
         */
        @Override
        public void onAdLoaded(ViewGroup view, Object object) {
            try {
                // Exceptions are swallowed, so a callback that arrives after the views are gone
                // has no effect.
                adShown = true;

                adContainer.setVisibility(View.VISIBLE);
                discViewContainer.setVisibility(View.INVISIBLE);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onAdFailed(ViewGroup view, String result) {
            try {
                adShown = false;

                adContainer.setVisibility(View.GONE);
                discViewContainer.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Static, holding the fragment only weakly, so a pending lookup does not keep a destroyed
     * fragment alive; both steps first check that the fragment and its host still exist.
     */
    private static class FavoriteLoadTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<DiscViewFragment> fragmentRef;

        FavoriteLoadTask(DiscViewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // The flag is set in the constructor on the calling thread, so a second
            // loadFavoriteState call made before the task runs is already blocked.
            fragment.favoriteLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DiscViewFragment fragment = fragmentRef.get();
            if (fragment == null || ActivityWindowUtils.isFinishedOrDestroyed(fragment.hostActivity)) {
                return null;
            }

            try {
                // These fragment fields are written on a pool thread and read back on the main
                // thread in onPostExecute.
                fragment.currentSong = PlayQueue.getInstance().getCurrentSong();
                if (fragment.currentSong != null && !TextUtils.isEmpty(fragment.currentSong.getTitle())) {
                    fragment.favoriteState = PlaylistDatabase.getInstance(fragment.hostActivity)
                            .getFavoriteFlag(fragment.currentSong.getTitle());
                    // Only flag 1 marks the song enabled; -1 (not stored) and any other value
                    // leave it off.
                    fragment.currentSong.setEnabled(fragment.favoriteState == 1);
                }
            } catch (Throwable ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            DiscViewFragment fragment = fragmentRef.get();
            if (fragment == null || ActivityWindowUtils.isFinishedOrDestroyed(fragment.hostActivity)) {
                return;
            }

            // The tint follows currentSong.isEnabled, the same rule the click handler uses.
            if (fragment.favoriteIcon != null && fragment.currentSong != null) {
                try {
                    if (fragment.currentSong.isEnabled()) {
                        fragment.favoriteIcon.setColorFilter(ContextCompat
                                .getColor(fragment.hostActivity, R.color.color_primary));
                    } else {
                        fragment.favoriteIcon.clearColorFilter();
                    }
                } catch (Throwable ignored) {
                }
            }

            fragment.favoriteLoading = false;
        }

    }
}
