/*
 * Runs playback in a browsable media service. A MediaSessionController drives the player and
 * reports back through the SessionListener callbacks, which this service turns into media-session
 * state, foreground status and a notification. Commands arrive either as intent actions or as
 * ValueHolder events on EventBus, and both reach onMessageEvent, which maps the pause, stop and
 * start actions onto the controller. A ServiceHandler message posted 10 seconds after a start
 * command or a stop of updates decides whether the service ends itself, and a playing state
 * cancels that pending message. While playing, requestSongStatus reports the cached video id once
 * per title on worker threads, which share pendingIds with the service under its own lock.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.BaseMusicActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.FadeInMusicActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import unnamed.HashUtils;
import unnamed.HttpUtils;
import unnamed.YouTubeUrls;
import unnamed.ValueHolder;
import unnamed.SessionState;
import unnamed.MediaPlayerController;
import unnamed.Player;
import unnamed.MediaSessionController;

/**
 * Browser service that owns the media session and the playback controller. After a start or a stop
 * it checks again in 10 seconds and stops itself unless the player is paused.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements MediaSessionController.SessionListener {

    /**
     * Static, so it outlives one service instance; stopForegroundNotification and
     * startForegroundNotification keep it in step with the startForeground and stopForeground
     * calls.
     */
    private static boolean isForeground = false;
    /**
     * Static guard read by registerEventBus, so a second register call from onStartCommand is
     * skipped.
     */
    private static boolean eventBusRegistered = false;

    /**
     * Set in onCreate and read from listener callbacks and the handler; volatile, so a thread
     * reading these fields sees the values written in onCreate.
     */
    private volatile MediaSessionCompat mediaSession;
    private volatile MediaSessionController playbackManager;
    private volatile MediaNotificationManager notificationManager;

    /**
     * Carries the 10-second self-stop check; every send is preceded by removing all pending
     * messages, so at most one check is queued.
     */
    private final ServiceHandler handler = new ServiceHandler(this);

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Reused for each intent action in onStartCommand so the action goes through the same
     * onMessageEvent path as EventBus events.
     */
    private final ValueHolder commandEvent = new ValueHolder();
    /**
     * Video ids whose status request is running or has succeeded; access is synchronized on the
     * list itself because StatusChecker threads remove from it.
     */
    private final List<String> pendingIds = new ArrayList<>();
    private StatusChecker statusChecker;

    @Override
    public void onCreate() {

        super.onCreate();
        // ImageLoader is a process-wide singleton, so it is initialised only if nothing has done
        // so yet.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The controller gets this service as its SessionListener, so the callbacks below run
        // against this instance.
        playbackManager = new MediaSessionController(getApplicationContext(), this, new MediaPlayerController(this));

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The session must exist before setSessionToken, which browser clients need to connect;
        // the controller's callback receives transport controls and media buttons through the
        // flags set next.
        mediaSession = new MediaSessionCompat(this, "bolero_music",
                mediaButtonReceiver, null);
        mediaSession.setCallback(playbackManager.getSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Media button presses are routed to MediaButtonReceiver through a broadcast PendingIntent
        // with request code 0.
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);

        setSessionToken(mediaSession.getSessionToken());

        // Pushes an initial playback state to the session before anything plays.
        playbackManager.updatePlaybackState(null);

        notificationManager = new MediaNotificationManager(this);

        // The receiver stays registered for the whole service lifetime; onDestroy unregisters the
        // same instance.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        // The static flag in registerEventBus makes the later call in onStartCommand a no-op while
        // registered.
        registerEventBus();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        super.onStartCommand(startIntent, flags, startId);
        // An action string is handled as if it came over EventBus, for example ACTION_PAUSE_CMD
        // pauses the controller; an intent without an action goes to
        // MediaButtonReceiver.handleIntent for the session.
        if (startIntent != null) {
            String actionCMD = startIntent.getAction();
            if (null != actionCMD) {
                commandEvent.setValue(actionCMD);
                onMessageEvent(commandEvent);
                // Cleared so the reused holder does not keep the last action.
                commandEvent.setValue(null);
            } else {
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }
        // Each start command restarts the 10-second self-stop check, replacing any one already
        // queued.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(10));
        registerEventBus();
        // START_STICKY lets the system recreate the service after it is killed and deliver a null
        // intent, which the null check above covers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Reset first, because the flag is static and would otherwise carry into a new instance in
        // the same process.
        isForeground = false;
        playbackManager.stopPlayback(true, null);
        notificationManager.stop();

        // Released only after playback and the notification have been stopped through it.
        mediaSession.release();
        synchronized (pendingIds) {
            pendingIds.clear();
        }
        // Drops any queued self-stop check so the handler does not act after destruction.
        handler.removeCallbacksAndMessages(null);

        unregisterReceiver(headsetReceiver);

        unregisterEventBus();
        BaseMusicActivity.setRotateDegrees(getBaseContext(), 0f);

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // If the task is removed while not playing, the service leaves the foreground and drops
        // the notification; while playing it stays in the foreground.
        if (!playbackManager.getPlayer().isPlaying()) {
            stopForegroundNotification(true);
        }
        // Below Lollipop an alarm relaunches FadeInMusicActivity 500 ms later through a one-shot
        // PendingIntent with request code 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent launchIntent = new Intent(getApplicationContext(), FadeInMusicActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, launchIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 500,
                        pendingIntent);
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        // Only a client whose claimed package belongs to its uid gets the real root; any other
        // client gets the empty root id.
        if (!CallerPackageChecker.isCallerPackage(this, clientPackageName, clientUid)) {
            return new MediaBrowserServiceCompat.BrowserRoot("__EMPTY_ROOT__", null);
        }
        return new MediaBrowserServiceCompat.BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

        // Every parent id is answered with an empty list, and a failure while sending is ignored.
        try {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            result.sendResult(mediaItems);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPlayed() {

        // Activates the session on first play, then sends ACTION_START_CMD back to this service;
        // that goes through onStartCommand, which starts the notification through onMessageEvent
        // if not yet foreground and also requeues the 10-second check.
        if ((null != mediaSession) && (!mediaSession.isActive())) {
            mediaSession.setActive(true);
        }
        Intent in = new Intent(getApplicationContext(), PlaybackService.class);
        in.setAction("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_START_CMD");
        PlaybackService.startForegroundService(getApplicationContext(), in);
    }

    @Override
    public void onStopUpdates() {

        // Deactivates the session, queues the 10-second check and leaves the foreground with the
        // notification removed.
        if (null != mediaSession) {
            mediaSession.setActive(false);
        }
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(10));
        stopForegroundNotification(true);
    }

    @Override
    public void onPaused() {

        // Cancels the pending self-stop check and leaves the foreground but keeps the notification
        // showing.
        handler.removeCallbacksAndMessages(null);
        stopForegroundNotification(false);
    }

    @Override
    public void onStartUpdates() {

        try {
            // notificationManager is set in onCreate, so the fallback with a starting notification
            // under id 911 runs only while it is still null; any exception is printed rather than
            // passed to the caller.
            if (notificationManager != null) {
                notificationManager.start();
            } else {
                Notification startNotification = MediaNotificationManager.createStartingNotification(getApplicationContext());
                if (startNotification != null) {
                    startForegroundNotification(911, startNotification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat newState) {

        try {
            if (mediaSession != null) {
                mediaSession.setPlaybackState(newState);
            }
            // Playing cancels the pending self-stop check and starts the status report for the
            // cached song; a null newState throws inside the try and is only printed.
            if (newState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                handler.removeCallbacksAndMessages(null);
                requestSongStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat newMetadata) {

        try {
            if (mediaSession != null) {
                mediaSession.setMetadata(newMetadata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one background status request per title taken from the cached state, and only when
     * both the video id and the stream address are non-empty.
     */
    private void requestSongStatus() {

        SessionState state = YouTubeUrls.getCacheState();
        if ((state != null) && state.isFound()) {

            // title holds the video id and artist the stream address; StatusChecker builds its
            // request from both.
            String title = state.getVideoId();
            String artist = state.getStreamUrl();

            if (!HashUtils.isEmpty(title) && !HashUtils.isEmpty(artist)) {

                // Each title is reported only once while a request for it is pending or succeeded
                synchronized (pendingIds) {
                    if (!pendingIds.contains(title)) {
                        pendingIds.add(title);
                        statusChecker = new StatusChecker();
                        statusChecker.title = title;
                        statusChecker.artist = artist;
                        new Thread(statusChecker).start();
                    }
                }
            }
        }
    }

    public static void sendPauseCommand(Context context) {

        // Posts the pause action to EventBus for a registered service instance to handle; only if
        // posting throws is the action sent to the service as an intent instead.
        try {
            EventBus.getDefault().post(new ValueHolder("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_PAUSE_CMD"));
        } catch (Throwable e) {
            if (context != null) {
                Intent in = new Intent(context, PlaybackService.class);
                in.setAction("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_PAUSE_CMD");
                PlaybackService.startForegroundService(context, in);
            }
        }
    }

    public static void startForegroundService(Context context, Intent in) {
        try {
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before, and any throwable from the start is swallowed.
            ContextCompat.startForegroundService(context, in);
        } catch (Throwable ignored) {
        }
    }

    /**
     * true also removes the notification, false leaves it showing; either way the flag is reset so
     * the next startForegroundNotification calls startForeground again.
     */
    protected void stopForegroundNotification(boolean removeNotification) {

        stopForeground(removeNotification);
        isForeground = false;
    }

    protected void startForegroundNotification(int id, Notification notification) {

        // Guarded by the static flag, so repeated start calls do nothing until a stop resets it.
        if (!isForeground) {
            startForeground(id, notification);
            isForeground = true;
        }
    }

    /**
     * Runs on the main thread for EventBus posts and directly from onStartCommand; null events,
     * null values and unknown actions are ignored, and any throwable from the controller is
     * swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ValueHolder event) {

        if (null != event) {
            if (event.getValue() != null) {

                String actionCmd = event.getValue();
                try {

                    if ("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_PAUSE_CMD".equals(actionCmd)) {
                        if (null != playbackManager) {
                            playbackManager.pausePlayback();
                        }
                    } else if ("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_STOP_CMD".equals(actionCmd)) {
                        if (null != playbackManager) {
                            playbackManager.stopWithMessage(null);
                        }
                    } else if ("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_START_CMD".equals(actionCmd)) {
                        // Starts the notification only when not already foreground, so repeated
                        // start commands add nothing.
                        if (!isForeground) {
                            onStartUpdates();
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void registerEventBus() {

        try {
            // A register call that throws leaves the flag false, so a later call tries again.
            if (!eventBusRegistered) {
                EventBus.getDefault().register(this);
                eventBusRegistered = true;
            }
        } catch (Throwable e) {
            eventBusRegistered = false;
        }
    }

    private void unregisterEventBus() {

        try {
            // Cleared before unregistering, so the flag ends false even if unregister throws.
            eventBusRegistered = false;
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            eventBusRegistered = false;
        }
    }

    /**
     * Static with a weak reference, so a queued delayed message does not keep a destroyed service
     * reachable.
     */
    private static class ServiceHandler extends Handler {

        private final WeakReference<PlaybackService> serviceRef;

        private ServiceHandler(PlaybackService service) {

            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            PlaybackService service = serviceRef.get();
            if (service != null) {
                Player player = service.playbackManager.getPlayer();
                // A null player or a paused player leaves the service running. Any other state stops
                // it.
                if (player != null && Player.STATE_PAUSED != player.getState()) {
                    service.stopForegroundNotification(true);
                    service.stopSelf();
                }
            }
        }
    }

    /**
     * A new instance for each title, so each thread reports the title it was started for.
     */
    private class StatusChecker implements Runnable {
        private String title;
        private String artist;

        // Returns -1 for an empty response, otherwise the "status" value of the JSON reply
        private int parseStatus(String json) {

            // A non-empty reply that is not valid JSON, or that has no status field, gives 0.
            int status = 0;
            if (HashUtils.isEmpty(json)) {
                status = -1;
            } else {
                try {
                    JSONObject object = new JSONObject(json);
                    status = object.optInt("status", 0);
                } catch (Throwable ex) {
                }
            }
            return status;
        }

        @Override
        public synchronized void run() {

            // Combines both values, for example title abc and artist xyz give abc@xyz, and passes
            // it to HttpUtils.request together with the URL.
            String id = title + "@" + artist;
            String url = YouTubeUrls.cacheUrl + "/?v=" + title + "&pkg=com.rallabex.lienkhucnhacvang.nhactrutinh";
            int status = parseStatus(HttpUtils.request(url, id));
            // An empty reply is retried once after one second; an empty retry, or an interrupted
            // sleep, leaves status at -1.
            if (status == -1) {
                try {
                    Thread.sleep(1000);
                    status = parseStatus(HttpUtils.request(url, id));
                } catch (Throwable ex) {
                }
            }
            // A status of 0 or less frees the title so a later playing state can report it again;
            // a positive status keeps it in pendingIds until onDestroy clears the list.
            if (status <= 0) {
                synchronized (pendingIds) {
                    try {
                        pendingIds.remove(title);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
