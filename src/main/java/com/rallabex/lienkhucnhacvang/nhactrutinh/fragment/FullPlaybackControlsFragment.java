/*
 * Connects the now-playing controls to the media session held by BasePlaybackFragment.
 * notifyPlaybackState stores each state, sets the play/pause image level, and starts or stops a
 * one-second ticker that moves the seek bar. notifyMetadata sets the bar's maximum and the length
 * text. While the user drags the bar, the seeking flag keeps the ticker from moving it, and the
 * seek is sent on release. Shuffle and repeat taps step the saved mode and redraw the labels.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import unnamed.PlaybackModes;
import unnamed.PlayQueue;
import unnamed.TrackRecord;

/**
 * Full controls of the now-playing screen: play/pause, previous, next, a seek bar with the
 * position and length, and the shuffle and repeat modes. Play and pause taps are passed on to the
 * control listeners.
 */
public class FullPlaybackControlsFragment extends BasePlaybackFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView playPauseButton;
    private TextView shuffleButton, repeatButton, positionText, durationText;
    private SeekBar seekBar;
    /**
     * The last state from the session; updateProgress works out the current position from it.
     */
    private PlaybackStateCompat playbackState;
    /**
     * True from touch start to touch stop on the seek bar.
     */
    private boolean seeking;
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar once a second while playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself, so it keeps running until removeCallbacks in notifyPlaybackState or
            // onDestroyView.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_full_playback_controls, container, false);
        playPauseButton = v.findViewById(R.id.btnPlayPause);
        shuffleButton = v.findViewById(R.id.btnShuffle);
        repeatButton = v.findViewById(R.id.btnRepeat);
        positionText = v.findViewById(R.id.txtPosition);
        durationText = v.findViewById(R.id.txtDuration);
        seekBar = v.findViewById(R.id.seekBar);

        playPauseButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        v.findViewById(R.id.btnPrev).setOnClickListener(this);
        v.findViewById(R.id.btnNext).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        showModes();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Stops the ticker so it never touches the discarded views.
        handler.removeCallbacks(progressUpdater);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlayPause:
                if (getMediaController() != null) {
                    // A level of 1 from getPlayPauseState counts as playing, and the state before
                    // the toggle decides the arguments; for example, a playing song gives (false,
                    // true, false).
                    boolean playing = getPlayPauseState(getPlaybackState()) == 1;
                    togglePlayback();
                    notifyControlState(!playing, playing, false);
                }
                break;
            case R.id.btnPrev:
                skipToPrevious();
                break;
            case R.id.btnNext:
                skipToNext();
                break;
            case R.id.btnShuffle:
                PlaybackModes.setShuffleMode(getActivity(),
                        PlaybackModes.nextShuffleMode(PlaybackModes.getShuffleMode(getActivity())));
                showModes();
                break;
            case R.id.btnRepeat:
                PlaybackModes.setRepeatMode(getActivity(),
                        PlaybackModes.nextRepeatMode(PlaybackModes.getRepeatMode(getActivity())));
                showModes();
                break;
        }
    }

    @Override
    protected void notifyPlaybackState(PlaybackStateCompat state) {
        super.notifyPlaybackState(state);
        playbackState = state;
        int playerState = getPlayPauseState(state);
        // A negative result from getPlayPauseState leaves the button image unchanged; the button
        // is null before onCreateView runs.
        if (playPauseButton != null && playerState > -1) {
            playPauseButton.setImageLevel(playerState);
        }
        // Any pending tick is removed first, so repeated playing states never start two tickers.
        handler.removeCallbacks(progressUpdater);
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            handler.post(progressUpdater);
        } else {
            // When not playing, a single update shows the stored position, for example after a
            // pause.
            updateProgress();
        }
    }

    @Override
    protected void notifyMetadata(MediaMetadataCompat metadata) {
        super.notifyMetadata(metadata);
        if (seekBar == null) {
            return;
        }
        // The session writes the metadata before the new song is prepared, so its duration may
        // still be the last song's; the song's own length comes first.
        TrackRecord song = PlayQueue.getInstance().getCurrentSong();
        // A song length of zero or less falls back to the metadata duration; for example, a song
        // with 0 and metadata of 215000 ms gives a bar maximum of 215000 and "3:35".
        long duration = song != null ? song.getDuration() : 0;
        if (duration <= 0 && metadata != null) {
            duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        }
        // Negative values are clamped to 0; the int cast holds lengths of up to about 24 days in
        // milliseconds.
        seekBar.setMax((int) Math.max(duration, 0));
        durationText.setText(DateUtils.formatElapsedTime(Math.max(duration, 0) / 1000));
    }

    /**
     * The state holds the position at its last update; while playing, the time since then is
     * added.
     */
    private void updateProgress() {
        // Skipped during a drag so the ticker does not pull the thumb away from under the finger.
        if (playbackState == null || seekBar == null || seeking) {
            return;
        }
        long position = playbackState.getPosition();
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // For example, a position of 10000 ms last updated 2500 ms ago at speed 1.0 gives
            // 12500 ms, shown as "0:12".
            position += (long) ((SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime())
                    * playbackState.getPlaybackSpeed());
        }
        seekBar.setProgress((int) position);
        positionText.setText(DateUtils.formatElapsedTime(Math.max(position, 0) / 1000));
    }

    private void showModes() {
        shuffleButton.setText(PlaybackModes.getShuffleMode(getActivity()) == PlaybackModes.ShuffleMode.ON
                ? R.string.label_shuffle_on : R.string.label_shuffle_off);
        switch (PlaybackModes.getRepeatMode(getActivity())) {
            case REPEAT_ALL:
                repeatButton.setText(R.string.label_repeat_all);
                break;
            case REPEAT_ONE:
                repeatButton.setText(R.string.label_repeat_one);
                break;
            default:
                repeatButton.setText(R.string.label_repeat_none);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags rewrite the text here; otherwise updateProgress sets it.
        if (fromUser) {
            positionText.setText(DateUtils.formatElapsedTime(progress / 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before the seek so the next ticks update the bar again; no seek is sent when no
        // controller is connected.
        seeking = false;
        if (getMediaController() != null) {
            getMediaController().getTransportControls().seekTo(seekBar.getProgress());
        }
    }
}
