/*
 * Drives a compact now-playing panel on top of BasePlaybackFragment. Play/pause, previous and next
 * buttons go to the inherited transport helpers. State and metadata overrides update the button
 * icon, the title and artist text, and the panel's visibility. Album art is loaded through
 * Universal Image Loader, with this fragment as the loading listener, and is spun by
 * RotationAnimator while playback runs. The rotation angle is saved through BaseMusicActivity so
 * the spin can resume from the same angle. On the panel itself, a horizontal swipe steps the music
 * volume and a single tap opens NowPlayingActivity.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.BaseMusicActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;

import unnamed.ImageConfig;
import unnamed.FadeBlurBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.RotationAnimator;
import unnamed.PlayQueue;
import unnamed.TrackRecord;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class QuickPlaybackControlsFragment extends BasePlaybackFragment implements OnClickListener, ImageLoadingListener {
    private TextView artistView;
    private TextView titleView;
    private ImageView playPauseButton;
    private View panelView;

    private ImageView albumArt;
    /**
     * The last animation fraction seen while playing. The interpolator returns it when not
     * playing, which holds the art still.
     */
    private float artRotation;
    /**
     * The last state passed to notifyPlaybackState; it is null before the first one arrives.
     */
    private PlaybackStateCompat playbackState;
    /**
     * Set once an image finishes loading and cleared when a load starts or is cancelled. Rotation
     * in notifyPlaybackState only starts while it is set.
     */
    private boolean artLoaded;
    /**
     * The URL of the last image handed to onLoadingComplete. updateDisplay skips reloading when
     * the new URL matches it.
     */
    private String artUri;
    private AudioManager audioManager;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    /**
     * Pixels of horizontal movement per volume step, never below 8, so the division in onScroll
     * never divides by zero.
     */
    private int touchSlop;
    private int maxVolume;
    private SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
        private float lastX;

        // Each gesture anchors anew at its own down point.
        @Override
        public boolean onDown(MotionEvent e) {
            lastX = 0.0f;
            return super.onDown(e);
        }

        // A horizontal swipe changes the music volume by one step per touch slop moved.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A zero lastX means no anchor yet, so the gesture's down point becomes the anchor.
            lastX = (lastX == 0.0f ? e1.getX() : lastX);
            int deltaX = (int) (lastX - e2.getX());
            // Integer division counts whole slops moved. With touchSlop 16, moving from x 200 to
            // 170 gives deltaX 30 and 1 step, so the volume is lowered and the anchor moves to
            // 170. A further move to 160 gives 10 and no step.
            int deltaXAbs = Math.abs(deltaX / touchSlop);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (deltaX > 0) {
                lastX = (deltaXAbs > 0 ? e2.getX() : lastX);
                // A positive deltaX means the finger moved left, which lowers the volume unless it
                // is already 0. Only one step is taken per event, however many slops were crossed.
                if (deltaXAbs > 0 && volume > 0)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } else if (deltaX < 0) {
                lastX = (deltaXAbs > 0 ? e2.getX() : lastX);
                // A rightward move raises the volume, but only below the stream maximum.
                if (deltaXAbs > 0 && volume < maxVolume) {
                    lastX = e2.getX();
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            NowPlayingActivity.start(hostActivity, false);
            return super.onSingleTapConfirmed(e);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // The layout is not attached to parent here; the fragment manager adds the returned view.
        View v = inflater.inflate(R.layout.quick_playback_controls, parent, false);
        panelView = v.findViewById(R.id.parentPanel);
        titleView = v.findViewById(R.id.title);
        artistView = v.findViewById(R.id.artist);
        playPauseButton = v.findViewById(R.id.btnPlayPause);
        albumArt = v.findViewById(R.id.album_art);

        v.findViewById(R.id.btnPrev).setOnClickListener(this);
        v.findViewById(R.id.btnNext).setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        // Starts hidden; playback state or a non-empty queue reveals it later.
        setPanelVisibility(View.GONE);

        audioManager = (AudioManager) hostActivity.getSystemService(Context.AUDIO_SERVICE);
        // If there is no audio service, there is no swipe handling, and a plain click opens the
        // now-playing screen instead.
        if (audioManager != null) {
            touchSlop = ViewConfiguration.get(hostActivity).getScaledTouchSlop();
            if (touchSlop <= 8) {
                touchSlop = 8;
            }
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new android.support.v4.view.GestureDetectorCompat(hostActivity, gestureListener);
            v.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch goes to the detector, which handles taps as well as swipes.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        } else {
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    NowPlayingActivity.start(hostActivity, false);
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks visibility on each resume, since the queue may have changed while the fragment
        // was away.
        updatePanelVisibility();
    }

    @Override
    public void onDestroy() {
        // Stops any pending image load into albumArt so it cannot call back after destruction.
        // Errors here are ignored.
        try {
            if (albumArt != null)
                ImageLoader.getInstance().cancelDisplayTask(albumArt);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayPause:
                togglePlayback();
                break;
            case R.id.btnPrev:
                skipToPrevious();
                break;

            case R.id.btnNext:
                skipToNext();
                break;

            default:
                break;
        }
    }

    @Override
    protected void notifyPlaybackState(PlaybackStateCompat state) {
        super.notifyPlaybackState(state);
        // Stored for updatePanelVisibility and the rotation interpolator.
        playbackState = state;
        int playerState = getPlayPauseState(state);
        // A -1 result keeps the current icon; otherwise the result is used as the image level.
        if (playPauseButton != null && playerState > -1) {
            playPauseButton.setImageLevel(playerState);
        }

        if (state.getState() == PlaybackState.STATE_PLAYING) {
            setPanelVisibility(View.VISIBLE);
        }

        // Rotation needs both a loaded image and active playback.
        if (artLoaded && state.getState() == PlaybackState.STATE_PLAYING)
            startArtRotation(albumArt);

    }

    @Override
    protected void notifyMetadata(MediaMetadataCompat metadata) {
        super.notifyMetadata(metadata);
        // With no metadata, the queue's current song is shown only while the panel is visible. Its
        // artist and album fields fill the title and artist views, the same fields toSong fills
        // from TITLE and GENRE.
        if (metadata == null) {
            updatePanelVisibility();
            TrackRecord song = PlayQueue.getInstance().getCurrentSong();
            if (panelView != null && panelView.getVisibility() == View.VISIBLE && song != null)
                updateDisplay(song.getArtist(), song.getAlbum(), song.getPath());
        } else {
            updatePanelVisibility();
            // Shows TITLE as the title and GENRE as the artist line, with the art URI used for the
            // image.
            updateDisplay(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE),
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));

        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Marks the art as loaded and remembers its URL, so the same URL is not fetched again.
        artLoaded = true;
        artUri = imageUri;
        startArtRotation(view);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        artLoaded = false;
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // A failed load is still treated as loaded, so the fallback image spins too. For
        // NETWORK_DENIED, both fields are cleared so the same URL is retried on the next update.
        onLoadingComplete(imageUri, view, null);
        if (failReason != null && failReason.getType() == FailReason.FailType.NETWORK_DENIED) {
            artLoaded = false;
            artUri = null;
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // The fallback image spins, but both fields are cleared so the next update loads again.
        onLoadingComplete(imageUri, view, null);
        artLoaded = false;
        artUri = null;
    }

    public void updateDisplay(String title, String artist, String artURL) {
        if (titleView != null) {
            titleView.setText(title);
        }
        if (artistView != null)
            artistView.setText(artist);

        // Loads only when the URL is non-empty and differs, ignoring case, from the last loaded
        // one. For example, a URL that differs from the last one only in letter case is skipped.
        if (!TextUtils.isEmpty(artURL) && (artUri == null || !artUri.equalsIgnoreCase(artURL))) {
            ImageLoader.getInstance().displayImage(artURL, albumArt, buildDisplayOptions(), this);
        }
    }

    private DisplayImageOptions buildDisplayOptions() {
        // Uses the art already showing as the loading placeholder, so switching tracks keeps the
        // old image until the new one arrives.
        Drawable defaultArt = albumArt.getDrawable();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).displayer(new FadeBlurBitmapDisplayer(ImageConfig.defaultDuration))
                .showImageOnFail(R.drawable.default_discview_play_bar)
                .showImageForEmptyUri(R.drawable.default_discview_play_bar);
        if (defaultArt != null) {
            builder.showImageOnLoading(defaultArt);
        } else {
            builder.showImageOnLoading(R.drawable.default_discview_play_bar);
        }
        return builder.build();
    }

    private void updatePanelVisibility() {
        // An empty queue always hides the panel. Otherwise the five listed states show it, and a
        // null state, buffering or connecting leave it as it is.
        if (PlayQueue.getInstance().isEmpty()) {
            setPanelVisibility(View.GONE);
        } else {
            if (playbackState != null && (playbackState.getState() == PlaybackState.STATE_PLAYING
                    || playbackState.getState() == PlaybackState.STATE_STOPPED
                    || playbackState.getState() == PlaybackState.STATE_ERROR
                    || playbackState.getState() == PlaybackState.STATE_PAUSED
                    || playbackState.getState() == PlaybackState.STATE_NONE)) {
                setPanelVisibility(View.VISIBLE);
            }
        }
    }

    private void setPanelVisibility(int visibility) {
        // Does nothing before the view has been inflated.
        try {
            if (panelView != null) {
                panelView.setVisibility(visibility);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startArtRotation(View v) {
        // Starts from the saved angle for the host, normalized, so a new spin continues where the
        // last one stopped.
        final float artNormalDegree = BaseMusicActivity.normalizeDegrees(BaseMusicActivity.getRotateDegrees(hostActivity, 0));
        RotationAnimator.startRotation(v, new LinearInterpolator() {
            @Override
            public float getInterpolation(float t) {
                // While playing, or while no state is known, the fraction is recorded and the
                // angle is saved. For example, a base of 90 at t 0.25 saves 180. In any other
                // state the stored fraction is returned, which freezes the spin.
                if (playbackState == null
                        || playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    artRotation = t;
                    BaseMusicActivity.setRotateDegrees(hostActivity, artNormalDegree + t * 360.0F);

                    return super.getInterpolation(t);
                }
                return artRotation;
            }

        }, artNormalDegree);
    }
}
