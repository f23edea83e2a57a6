/*
 * Binds a fragment to PlaybackService through a MediaBrowserCompat: the browser is built in
 * onCreate, connected in onStart and disconnected in onStop. Once the browser connects, a
 * MediaControllerCompat is created for the session and a callback is registered on it. Session
 * state and metadata changes then go through notifyPlaybackState and notifyMetadata, which fan
 * them out to the registered PlaybackListeners; subclasses override these two methods to react as
 * well. Transport helpers (toggle, previous, next) act on the controller only once it exists, and
 * the skip helpers first check for a network connection.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.content.ComponentName;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import com.android.appsupport.internal.ads.AdCallback;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.SuperActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.service.PlaybackService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.SimpleAdFragment;
import unnamed.NetworkUtils;
import unnamed.TrackRecord;
import unnamed.PlayQueue;

public class BasePlaybackFragment extends SimpleAdFragment {

    /**
     * Built only when an activity is attached in onCreate; if it stays null, onStart and onStop
     * skip connecting and disconnecting.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * Null until the browser connects. While it is null, the transport helpers do nothing,
     * getPlaybackState returns null and getPlayPauseState returns -1.
     */
    private MediaControllerCompat mediaController;
    /**
     * Created on the first add call. A null list means no listener was ever added, and the notify
     * methods return at once.
     */
    protected List<PlaybackListener> playbackListeners;
    protected List<ControlListener> controlListeners;

    /**
     * Sends both kinds of change through the notify methods rather than straight to listeners, so
     * subclass overrides of those methods run too.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            notifyPlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            notifyMetadata(metadata);
        }

    };

    private final MediaBrowserCompat.ConnectionCallback browserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                // A connect that arrives after the fragment has left its activity creates no
                // controller.
                if (getActivity() != null) {
                    mediaController = new MediaControllerCompat(getActivity(), mediaBrowser.getSessionToken());
                    MediaControllerCompat.setMediaController(getActivity(), mediaController);
                    mediaController.registerCallback(controllerCallback);
                    // Pushes the current state and metadata right away, so listeners are filled in
                    // without waiting for the next session change.
                    notifyPlaybackState(mediaController.getPlaybackState());
                    notifyMetadata(mediaController.getMetadata());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
        }

    };
    /**
     * The notify methods hold this lock while they walk the listener lists.
     */
    private final Object listenerLock = new Object();

    public interface PlaybackListener {
        void onSongChanged(TrackRecord song);

        void onPlaybackStateChanged(PlaybackStateCompat state);
    }

    public interface ControlListener {
        void onPlayAction();

        void onPauseAction();

        void onStopAction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null)
            mediaBrowser = new MediaBrowserCompat(getActivity(),
                    new ComponentName(getActivity(), PlaybackService.class),
                    browserCallback, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Connects on every start, paired with the disconnect in onStop.
            if (mediaBrowser != null)
                mediaBrowser.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Disconnects the browser, then detaches the callback so the controller stops calling
            // into this fragment after it stops.
            if (mediaBrowser != null)
                mediaBrowser.disconnect();
            if (mediaController != null)
                mediaController.unregisterCallback(controllerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    public PlaybackStateCompat getPlaybackState() {
        if (mediaController != null)
            return mediaController.getPlaybackState();
        return null;
    }

    /**
     * Maps a state to 0 (paused, stopped, error, or none, which includes a null state) or 1
     * (playing, buffering, connecting). Any other state, or no controller, gives -1. For example,
     * STATE_BUFFERING gives 1 and STATE_SKIPPING_TO_NEXT gives -1.
     */
    protected int getPlayPauseState(PlaybackStateCompat state) {
        if (mediaController != null) {
            int status = state == null ? PlaybackState.STATE_NONE : state.getState();
            if (status == PlaybackState.STATE_PAUSED
                    || status == PlaybackState.STATE_STOPPED
                    || status == PlaybackState.STATE_ERROR
                    || status == PlaybackState.STATE_NONE) {
                return 0;
            }
            if (status == PlaybackState.STATE_PLAYING
                    || status == PlaybackState.STATE_BUFFERING
                    || status == PlaybackState.STATE_CONNECTING) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Uses the same grouping as getPlayPauseState: the 0 group sends play and the 1 group sends
     * pause. Other states send nothing.
     */
    protected void togglePlayback() {
        if (mediaController != null) {
            PlaybackStateCompat current = mediaController.getPlaybackState();
            int currentState = current == null ? PlaybackState.STATE_NONE : current.getState();
            if (currentState == PlaybackState.STATE_PAUSED
                    || currentState == PlaybackState.STATE_STOPPED
                    || currentState == PlaybackState.STATE_ERROR
                    || currentState == PlaybackState.STATE_NONE) {
                mediaController.getTransportControls().play();
                // The play command has already been sent even without a network; the toast only
                // warns.
                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.label_please_connect_internet, Toast.LENGTH_SHORT).show();
                }
            } else if (currentState == PlaybackState.STATE_PLAYING
                    || currentState == PlaybackState.STATE_BUFFERING
                    || currentState == PlaybackState.STATE_CONNECTING) {
                mediaController.getTransportControls().pause();
            }

        }
    }

    protected void skipToPrevious() {
        // Without a network, the skip is refused outright, even before the controller is checked.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mediaController != null) {

            // When the host is a SuperActivity, the skip runs only from the ad callback's
            // onAdFinished. Any other host skips at once.
            if (getActivity() instanceof SuperActivity) {
                ((SuperActivity) getActivity()).runAfterAd(new AdCallback() {

                    @Override
                    public void onAdFinished() {
                        mediaController.getTransportControls().skipToPrevious();
                    }
                });
            } else
                mediaController.getTransportControls().skipToPrevious();
        }
    }

    protected void skipToNext() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mediaController != null) {
            if (getActivity() instanceof SuperActivity) {
                ((SuperActivity) getActivity()).runAfterAd(new AdCallback() {

                    @Override
                    public void onAdFinished() {
                        mediaController.getTransportControls().skipToNext();
                    }
                });
            } else
                mediaController.getTransportControls().skipToNext();
        }
    }

    /**
     * Each non-null listener gets the same state, in list order.
     */
    protected void notifyPlaybackState(PlaybackStateCompat state) {
        if (playbackListeners == null) return;
        synchronized (listenerLock) {
            if (!playbackListeners.isEmpty()) {

                for (PlaybackListener listener : playbackListeners) {
                    if (listener != null)
                        listener.onPlaybackStateChanged(state);
                }
            }
        }
    }

    protected void notifyMetadata(MediaMetadataCompat metadata) {
        if (playbackListeners == null) return;
        synchronized (listenerLock) {
            if (!playbackListeners.isEmpty()) {
                for (PlaybackListener listener : playbackListeners) {
                    if (listener != null) {
                        // With no metadata, listeners get the play queue's current song instead of
                        // null.
                        if (metadata == null) {
                            listener.onSongChanged(PlayQueue.getInstance().getCurrentSong());
                        } else {
                            listener.onSongChanged(toSong(metadata));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each listener gets at most one action, with play taking precedence over pause and pause over
     * stop. For example, isPlay=false, isPause=true, isStop=true calls only onPauseAction.
     */
    protected void notifyControlState(boolean isPlay, boolean isPause, boolean isStop) {
        if (controlListeners == null) return;
        synchronized (listenerLock) {
            if (!controlListeners.isEmpty()) {
                for (ControlListener listener : controlListeners) {
                    if (listener != null) {
                        if (isPlay) {
                            listener.onPlayAction();
                            continue;
                        }
                        if (isPause) {
                            listener.onPauseAction();
                            continue;
                        }
                        if (isStop)
                            listener.onStopAction();
                    }
                }
            }
        }
    }

    /**
     * When a controller exists, the result comes from its metadata and is null if the session has
     * none; the queue is used only when there is no controller.
     */
    public TrackRecord getCurrentSong() {
        if (getMediaController() != null)
            return toSong(getMediaController().getMetadata());
        else
            return PlayQueue.getInstance().getCurrentSong();
    }

    /**
     * Fills the record field by field: media id goes to title, title to artist, genre to album,
     * and art URI to path, along with the track number and duration. Null metadata gives null.
     */
    protected TrackRecord toSong(MediaMetadataCompat metadata) {
        if (metadata != null) {
            TrackRecord song = new TrackRecord();
            song.setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            song.setArtist(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            song.setAlbum(metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
            song.setTrackNumber(metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
            song.setDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            song.setPath(metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
            return song;
        }
        return null;
    }

    /**
     * The same listener can be added twice and is then notified twice.
     */
    public void addPlaybackListener(PlaybackListener listener) {
        if (playbackListeners == null)
            playbackListeners = Collections.synchronizedList(new ArrayList<PlaybackListener>());
        playbackListeners.add(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        // Removes one occurrence of the listener, if the list exists.
        if (playbackListeners != null)
            playbackListeners.remove(listener);
    }

    /**
     * Works like the playback listener list, with lazy creation and duplicates allowed.
     */
    public void addControlListener(ControlListener listener) {
        if (controlListeners == null)
            controlListeners = Collections.synchronizedList(new ArrayList<ControlListener>());
        controlListeners.add(listener);
    }

    public void removeControlListener(ControlListener listener) {
        if (controlListeners != null)
            controlListeners.remove(listener);
    }
}
