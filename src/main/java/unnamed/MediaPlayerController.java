/*
 * Plays one track at a time by streaming it through a single Android MediaPlayer, behind the
 * Player interface. playSong requests audio focus, registers the noisy-audio receiver and starts a
 * StreamLoadTask on a thread pool; the task resolves a stream URL through YouTubeUrls, prepares
 * the player asynchronously, takes the Wi-Fi lock and reports back on the main thread. onPrepared
 * records the duration, applies the focus state through updateVolumeForFocus, which starts
 * playback when resumePending is set, and schedules the periodic sleep-timer check. The int state
 * holds Player constants and is written both by main-thread callbacks and by the loading task;
 * every change is reported to the PlayerListener. pause keeps the prepared player, so a later
 * playSong with the same title resumes it, while stop releases the player, focus, receiver, timer
 * and lock.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.NowPlayingBaseFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.service.PlaybackService;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaPlayerController
		implements Player, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	// Audio focus states
	private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
	private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
	private static final int AUDIO_FOCUSED = 2;

	/**
	 * Used for system services, receiver registration and preferences, and it is also read from
	 * the scheduler thread by the sleep-timer check.
	 */
	private final Context context;

	private final AudioManager audioManager;
	/**
	 * Null when no WifiManager is available. Every use checks for null. It is acquired after each
	 * prepareAsync and released by releasePlayer, whatever the force flag.
	 */
	private final WifiManager.WifiLock wifiLock;

	private PlayerListener listener;
	/**
	 * Replaced only by playSong, and only when the title differs from the current one. onError and
	 * the loading task attach it to their error reports.
	 */
	private volatile TrackRecord currentSong;

	/**
	 * Holds Player.STATE_* values. The constructor starts it at 0, which matches none of those
	 * constants until the first transition. loadStream writes it from the background thread.
	 */
	private int state;
	/**
	 * Set only in onPrepared. It keeps the last prepared track's value after stop or pause.
	 */
	private int duration;
	
	/**
	 * Starts without focus. requestAudioFocus sets FOCUSED or NO_DUCK, and onAudioFocusChange can
	 * set any of the three values. updateVolumeForFocus reads it: NO_DUCK pauses a playing track,
	 * CAN_DUCK plays at volume 0.2 and FOCUSED plays at 1.0.
	 */
	private int focusState = AUDIO_NO_FOCUS_NO_DUCK;

	/**
	 * Null until prepareMediaPlayer creates it, and null again after releasePlayer(true). A pause
	 * keeps it, so it can be resumed or reused with reset().
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Set by stop(returnToIdle). While true, a pending StreamLoadTask does nothing, its reports
	 * reach no listener, and prepareMediaPlayer skips reset(). playSong and onPrepared clear it
	 * again.
	 */
	private boolean stopRequested;
	/**
	 * True from playSong until focus is applied and the player is started. isPlaying reports true
	 * meanwhile, so pause requests still act while the stream is loading; such a pause clears it.
	 */
	private boolean resumePending;

	/**
	 * Created on demand by startTimerCheck. releasePlayer(true) shuts it down and sets it to null,
	 * so the next onPrepared creates a new one.
	 */
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> timerCheckTask;
	/**
	 * Keeps startTimerCheck to one periodic schedule. cancelTimerCheck and shutdownScheduler clear
	 * it, so the next onPrepared schedules again.
	 */
	private boolean timerCheckRunning;

	private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	/**
	 * Pauses through PlaybackService.sendPauseCommand instead of calling pause() directly. It is
	 * registered by playSong, seekTo, onSeekComplete and the focused branch of
	 * updateVolumeForFocus, and unregistered by stop and pause.
	 */
	private final BroadcastReceiver noisyReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // isPlaying is also true while a stream is loading with resumePending set, so an
                // unplug during loading also sends the pause command.
                if (isPlaying()) {
                    PlaybackService.sendPauseCommand(context);
                }
            }
        }
    };
    /**
     * Pairs each registerReceiver with one unregisterReceiver; unregistering a receiver that isn't
     * registered throws IllegalArgumentException.
     */
    private volatile boolean receiverRegistered;

    public MediaPlayerController(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Looked up through the application context. The lock uses WIFI_MODE_FULL.
        this.wifiLock = wifi != null ? wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "playback") : null;
        
        this.state = 0;
        this.stopRequested = false;
    }
    
    @Override
    public void stop(final boolean returnToIdle, boolean notify) {
        // Only a stop(true, …) blocks a StreamLoadTask that is already queued. A stop with false
        // lets a pending load still prepare and report.
        this.stopRequested = returnToIdle;

        abandonAudioFocus();
        unregisterNoisyReceiver();
        
        // The release runs on the caller's thread, so a load that a following playSong starts
        // never finds a player that is about to be released.
        releasePlayer(true);

        // Set after releasePlayer(true), which has already cancelled the timer check and shut down
        // the scheduler.
        state = Player.STATE_IDLE;
        
        if (notify && listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        // Example: right after playSong, while the URL is still resolving and mediaPlayer may be
        // null, this returns true because resumePending is set.
        return resumePending || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public int getPosition() {
        try {
            // Because of the isPlaying check, a paused or stopped player reports 0 and not its
            // paused position. getCurrentPosition throwing, for example in an invalid player
            // state, also gives 0.
            return mediaPlayer != null && isPlaying() ? mediaPlayer.getCurrentPosition() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public TrackRecord getCurrentSong() {
        return currentSong;
    }

    @Override
    public void playSong(TrackRecord song) {
        // The title serves both as the track's identity and as the lookup key for the stream URL.
        // A null or empty title makes the whole call a no-op, so focus isn't requested either.
        if (TextUtils.isEmpty(song.getTitle())) {
            return;
        }
        
        resumePending = true;
        stopRequested = false;
        
        requestAudioFocus();
        registerNoisyReceiver();
        
        // Example: "A" is paused and playSong("A") runs. newSong is false, so loadStream takes its
        // resume branch. If "A" is still playing, state isn't PAUSED, so the stream is loaded
        // again from the start.
        boolean newSong = !song.getTitle().equals(currentSong != null ? currentSong.getTitle() : null);
        if (newSong) {
            currentSong = song;
        }
        
        // newSong makes the task use a fresh player even while paused.
        StreamLoadTask task = new StreamLoadTask(this, newSong);
        String url = YouTubeUrls.getBaseUrl(context);
        // loadStream reads args[0] as the base URL and args[1] as the title; with fewer than two
        // it does nothing.
        AsyncTaskExecutor.executeOnThreadPool(task, new String[] { url, song.getTitle() });
    }

    @Override
    public void pause() {
        // Only a prepared, playing track takes the first branch. While loading, the state is
        // BUFFERING or IDLE, so the else branch runs.
        if (state == STATE_PLAYING) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            
            // With force false, only the Wi-Fi lock is dropped. The paused MediaPlayer and the
            // sleep timer check stay.
            releasePlayer(false);
        } else {
            // A pause while the stream loads keeps onPrepared from starting it.
            resumePending = false;
        }
        
        // Set on both branches, so a pause during loading also reports PAUSED.
        state = STATE_PAUSED;
        
        if (listener != null) {
            listener.onStateChanged(state);
        }
        
        unregisterNoisyReceiver();
    }

    @Override
    public void seekTo(int position) {
        // Before any load, or after stop, seekTo does nothing and reports nothing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // Only a playing track enters BUFFERING. onSeekComplete restarts playback only
                // from BUFFERING, so a seek while paused stays paused.
                state = Player.STATE_BUFFERING;
            }
            
            registerNoisyReceiver();
            mediaPlayer.seekTo(position);
            
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    private void requestAudioFocus() {
        int status = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Any result other than GRANTED counts as no focus. Then updateVolumeForFocus starts
        // nothing in onPrepared, and playback waits for an AUDIOFOCUS_GAIN, with resumePending
        // still set.
        focusState = status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? AUDIO_FOCUSED : AUDIO_NO_FOCUS_NO_DUCK;
    }

    private void abandonAudioFocus() {
        int status = audioManager.abandonAudioFocus(this);
        // If the abandon isn't granted, the previous focus state is kept.
        focusState = status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? AUDIO_NO_FOCUS_NO_DUCK : focusState;
    }

    /**
     * Shared by onPrepared, onAudioFocusChange and the resume path of StreamLoadTask. It is the
     * only place that starts playback after a load or a focus regain, and it ends by reporting the
     * state to the listener, if one is set.
     */
    private void updateVolumeForFocus() {
        // Without focus, only a PLAYING track is paused. A track that is loading or buffering
        // keeps resumePending and starts on the next gain.
        if (focusState == AUDIO_NO_FOCUS_NO_DUCK) {
            if (state == STATE_PLAYING) {
                pause();
            }
        } else {
            registerNoisyReceiver();
            
            if (mediaPlayer != null) {
                if (focusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                    mediaPlayer.setVolume(0.2f, 0.2f);
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
            }
            
            if (resumePending) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    state = STATE_PLAYING;
                }
                
                // Cleared whether or not a start happened, for example when mediaPlayer is still
                // null.
                resumePending = false;
            }
        }
        
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Other codes, such as transient gains, leave focusState as it was but still run
        // updateVolumeForFocus below.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                focusState = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
                
                // Example: a call takes transient focus while playing. resumePending is set,
                // updateVolumeForFocus calls pause(), which leaves resumePending set, and the next
                // GAIN restores volume 1.0 and restarts. A duckable loss keeps playing at 0.2.
                if (state == Player.STATE_PLAYING && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Marks the track to resume on the next gain, only when it was playing and
                    // must stop for a while. A permanent loss leaves it paused.
                    resumePending = true;
                }
        }
        
        updateVolumeForFocus();
    }
    
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // BUFFERING here comes from seekTo on a playing track, so playback continues after the
        // seek.
        if (state == STATE_BUFFERING) {
            registerNoisyReceiver();
            if (mediaPlayer != null) {
                mediaPlayer.start();
                state = STATE_PLAYING;
            }
        }
        
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Choosing the next track is left to the listener.
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        stopRequested = false;
        // In milliseconds. MediaPlayer gives -1 when the duration is unknown, for example for some
        // live streams.
        duration = mp.getDuration();
        // Starts playback only if focus is held and resumePending survived, that is, no pause came
        // during loading.
        updateVolumeForFocus();
        // The timer is started on each prepare, but timerCheckRunning keeps a single schedule.
        startTimerCheck();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onError("MediaPlayer error " + what + " (" + extra + ")", currentSong);
        }
        
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
    
    /**
     * Creates the player once and wires all four callbacks. The audio session id is stored through
     * AppPreferences. Later loads reuse it with reset(), which returns it to the idle state that
     * setDataSource requires.
     */
    private void prepareMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Keeps the CPU awake while playing; this needs the WAKE_LOCK permission.
            mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            AppPreferences.setAudioSessionId(context, mediaPlayer.getAudioSessionId());

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
       } else if (!stopRequested) {
            try {
                mediaPlayer.reset();
            } catch (Exception ignored) {}
        }
    }

    /**
     * With force false, used by pause and before each new load, only the Wi-Fi lock is released.
     * With force true, used by stop, the player is released and set to null even if release
     * throws, and the timer and scheduler are ended.
     */
    private void releasePlayer(boolean force) {
        if (force && mediaPlayer != null) {
            try {
               mediaPlayer.release();
               mediaPlayer = null;
            } catch (Exception ignored) {
               mediaPlayer = null;
            }
        }

        if (force) {
            cancelTimerCheck();
            shutdownScheduler();
        }

        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {}
    }

    private void registerNoisyReceiver() {
        try {
            // If registerReceiver throws, the flag stays false and a later call tries again.
            if (!receiverRegistered) {
                context.registerReceiver(noisyReceiver, noisyFilter);
                receiverRegistered = true;
            }
        } catch (Throwable ignored) {}
    }

    private void unregisterNoisyReceiver() {
        try {
            if (receiverRegistered) {
                context.unregisterReceiver(noisyReceiver);
                receiverRegistered = false;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The first check runs after 1 s, then every 8 s. Playback is paused through the service once
     * NowPlayingBaseFragment.isTimerExpired reports true. timerCheckRunning keeps this to one
     * schedule.
     */
    private void startTimerCheck() {
        try {
            if (!timerCheckRunning) {
                // A scheduler that releasePlayer(true) shut down is replaced here, so a check can
                // be scheduled again after a stop.
                if (scheduler == null || scheduler.isShutdown()) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                }
                
                if (!scheduler.isShutdown()) {
                    timerCheckTask = scheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (context != null && NowPlayingBaseFragment.isTimerExpired(context)) {
                                    PlaybackService.sendPauseCommand(context);
                                }
                            } catch (Exception ignore) {}
                        }
                    }, 1000, 8000, TimeUnit.MILLISECONDS);
                }
                
                // Set even when scheduling was skipped, so no further attempt is made until a
                // cancel or shutdown clears it.
                timerCheckRunning = true;
            }
        } catch (Exception ignored) {}
    }
    
    private void cancelTimerCheck() {
        try {
            if (timerCheckTask != null) {
                // cancel(false) lets a check that is already running finish. The flag is reset
                // only when a task reference exists.
                timerCheckTask.cancel(false);
                timerCheckRunning = false;
            }
        } catch (Exception ignored) {}
    }

    public void shutdownScheduler() {
        try {
            if (scheduler != null) {
               // With the executor's default policy, shutdown also stops the periodic check from
               // running again.
               scheduler.shutdown();
               timerCheckRunning = false;
               scheduler = null;
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Does the loading on a background thread. The controller is held only through a
     * WeakReference, so a pending task does not keep it reachable. The outcome fields are set in
     * loadStream and read by notifyProgress on the main thread after publishProgress.
     */
    static class StreamLoadTask extends AsyncTask<String, Void, Void> {
        
        private boolean hasError;
        private boolean newSong;
        private boolean resume;
        private WeakReference<MediaPlayerController> playerRef;
        private String errorMessage;

        StreamLoadTask(MediaPlayerController player, boolean newSong) {
            this.newSong = newSong;
            this.playerRef = new WeakReference<>(player);
        }
        
        protected Void loadStream(String... args) {
            if (args == null || args.length < 2) {
                return null;
            }
            
            MediaPlayerController player = playerRef.get();
            // A load requested before stop(true, …) ends here without any report.
            if (player == null || player.stopRequested) {
                return null;
            }
            
            String streamUrl = YouTubeUrls.getStreamUrl(player.context, args[0], args[1]);
            
            // A null or empty URL turns into an error report through notifyProgress, and nothing
            // is prepared.
            if (TextUtils.isEmpty(streamUrl)) {
                hasError = true;
                errorMessage = "stream url error";
                
                publishProgress();
                return null;
            }
            
            // Example: paused on "A" with the player kept, playSong("A") resumes it.
            // playSong("B"), a playing track, or a null player all lead to a fresh load.
            if (player.state != Player.STATE_PAUSED || newSong || player.mediaPlayer == null) {
                player.state = Player.STATE_IDLE;
                // Drops the Wi-Fi lock from the previous load but keeps the MediaPlayer, which
                // prepareMediaPlayer resets for reuse.
                player.releasePlayer(false);

                try {
                    player.prepareMediaPlayer();                   

                    player.state = Player.STATE_BUFFERING;
                    player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.mediaPlayer.setDataSource(streamUrl);
                    // prepareAsync returns at once; onPrepared later continues the start.
                    player.mediaPlayer.prepareAsync();
                    
                    if (player.wifiLock != null) {
                        player.wifiLock.acquire();
                    }

                    hasError = false;
                    errorMessage = null;
                    
                    // With no error flag, notifyProgress reports the BUFFERING state to the
                    // listener.
                    publishProgress();
                } catch (Exception ex) {
                    hasError = true;
                    // Covers failures of setDataSource or of an invalid player state. The message
                    // can be null.
                    errorMessage = ex.getMessage();

                    publishProgress();
                }
            } else {
                // Focus and volume are reapplied on the main thread, in notifyProgress.
                resume = true;
                publishProgress();
            }
            return null;
        }
        
        @Override
        protected Void doInBackground(String... params) {
            return loadStream(params);
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
            notifyProgress(values);
        }
        
        /**
         * Reports nothing when the controller is gone, no listener is set, or stopRequested is
         * true. That includes the resume branch, which also needs a listener before it restarts
         * playback.
         */
        protected void notifyProgress(Void... values) {
            MediaPlayerController player = playerRef.get();
            if (player != null && player.listener != null && !player.stopRequested) {
                 try {
                     if (hasError) {
                          player.listener.onError(errorMessage, player.currentSong);
                     } else if (resume) {
                          player.updateVolumeForFocus();
                     } else {
                          player.listener.onStateChanged(player.state);
                     }
                 } catch (Throwable ignore) {}
            }
        }     
    }
}
