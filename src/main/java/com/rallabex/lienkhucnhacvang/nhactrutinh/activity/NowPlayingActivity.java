/*
 * Hosts a two-page pager (disc, queue) above FullPlaybackControlsFragment and listens to that
 * fragment for song changes. A song change sets the action bar to the artist and album and loads
 * the cover art with Universal Image Loader into the art view that DiscViewFragment registers. The
 * loaded bitmap, or null on failure, is then passed back to the disc page. The adapter keeps the
 * live page fragments in fields so that page changes and art results reach them; both fields stay
 * null until the pager has built the pages.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.BasePlaybackFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.DiscViewFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.FullPlaybackControlsFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.NowPlayingTabFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.widget.SquareImageView;

import unnamed.PlayQueue;
import unnamed.TrackRecord;

/**
 * Now-playing screen: the disc page and the queue page above the full playback controls. The
 * action bar shows the song, and the disc page gets the song's cover art.
 */
public class NowPlayingActivity extends BaseMusicActivity
        implements BasePlaybackFragment.PlaybackListener, ImageLoadingListener {

    /**
     * Intent key that onCreate reads to choose the first page; when it is absent, the disc page
     * opens.
     */
    private static final String EXTRA_SHOW_QUEUE = "show_queue";

    private FullPlaybackControlsFragment playbackControls;
    private DiscViewFragment discFragment;
    private NowPlayingTabFragment queueFragment;
    private SquareImageView albumArtView;
    private String artUri;

    /**
     * showQueue true opens the queue page instead of the disc page.
     */
    public static void start(Activity activity, boolean showQueue) {
        // SINGLE_TOP reuses the screen when it is already on top instead of stacking a second
        // copy; onNewIntent is not overridden, so in that case the requested page is not applied.
        activity.startActivity(new Intent(activity, NowPlayingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_SHOW_QUEUE, showQueue));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playbackControls = (FullPlaybackControlsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_full_playback_controler);
        // Registered here and removed in onDestroy, so the fragment never calls back into a
        // destroyed screen.
        playbackControls.addPlaybackListener(this);

        ViewPager pager = findViewById(R.id.view_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the disc page and 1 the queue page; getPageTitle and
                // onPageSelected use the same numbering.
                return position == 0 ? new DiscViewFragment() : new NowPlayingTabFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.title_tab_disc : R.string.title_tab_queue);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also reached for pages the fragment manager restored, so the fields always hold
                // the pages on screen.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // Both pages add the now-playing menu; the pager shows only the current page's.
                fragment.setHasOptionsMenu(true);
                // There are only two page types, so any fragment that is not a disc page is the
                // queue page.
                if (fragment instanceof DiscViewFragment) {
                    discFragment = (DiscViewFragment) fragment;
                } else {
                    queueFragment = (NowPlayingTabFragment) fragment;
                }
                return fragment;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tells the queue page whether it is now showing; for example, moving to page 1
                // passes true and moving back to 0 passes false.
                if (queueFragment != null) {
                    queueFragment.onVisibilityChanged(position == 1);
                }
                // Returning to the disc page refreshes it with false, while a song change passes
                // true.
                if (discFragment != null && position == 0) {
                    discFragment.refresh(false);
                }
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
        // Opens page 1 when the queue was asked for, otherwise page 0, the disc.
        pager.setCurrentItem(getIntent().getBooleanExtra(EXTRA_SHOW_QUEUE, false) ? 1 : 0);
    }

    @Override
    protected void onDestroy() {
        playbackControls.removePlaybackListener(this);
        // Cancels any image load still pending for the art view, so its callback cannot reach this
        // finished screen.
        if (albumArtView != null) {
            ImageLoader.getInstance().cancelDisplayTask(albumArtView);
        }
        super.onDestroy();
    }

    /**
     * DiscViewFragment hands over its art view when it is created; the current song's art goes in
     * at once.
     */
    public void setAlbumArtView(SquareImageView view) {
        albumArtView = view;
        // Cleared so that showCoverArt does not skip the new view as already showing the same URI.
        artUri = null;
        TrackRecord song = PlayQueue.getInstance().getCurrentSong();
        if (song != null) {
            showCoverArt(song.getPath());
        }
    }

    @Override
    public void onSongChanged(TrackRecord song) {
        // A null song leaves the title and the art as they were.
        if (song == null) {
            return;
        }
        getSupportActionBar().setTitle(song.getArtist());
        getSupportActionBar().setSubtitle(song.getAlbum());
        showCoverArt(song.getPath());
        // Reloads the disc page's favourite state for the new song.
        if (discFragment != null) {
            discFragment.refresh(true);
        }
    }

    /**
     * Left empty because the controls fragment updates its own play/pause button from the same
     * state.
     */
    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
    }

    private void showCoverArt(String uri) {
        // Skips when no art view is registered yet, or when a non-empty URI matches the one last
        // requested; an empty URI always reloads, which shows the fallback drawable.
        if (albumArtView == null || (!TextUtils.isEmpty(uri) && uri.equals(artUri))) {
            return;
        }
        artUri = uri;
        // One drawable stands in while loading, on failure and for an empty URI; the load
        // callbacks below come back to this activity.
        ImageLoader.getInstance().displayImage(uri, albumArtView, new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .showImageOnLoading(R.drawable.default_discview_play_bar)
                .showImageOnFail(R.drawable.default_discview_play_bar)
                .showImageForEmptyUri(R.drawable.default_discview_play_bar)
                .build(), this);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // On failure the disc page gets null in place of a bitmap.
        if (discFragment != null) {
            discFragment.onCoverArtReady(this, null);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (discFragment != null) {
            discFragment.onCoverArtReady(this, loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
