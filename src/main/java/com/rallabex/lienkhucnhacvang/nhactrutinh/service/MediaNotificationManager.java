/*
 * Keeps the foreground notification of a PlaybackService in step with its media session and turns
 * notification button taps back into transport commands. The constructor loads default artwork,
 * connects a MediaControllerCompat to the service's session token and creates one broadcast
 * PendingIntent per button action. start() snapshots metadata and playback state, registers the
 * controller callback and this object as a receiver, then puts the service in the foreground;
 * stop() undoes those registrations, leaves the foreground and recycles the artwork. In between,
 * the controller callback stores new metadata and state, reposts the notification under one fixed
 * id, and calls stop() when playback stops.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.MainActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;

import unnamed.MediaSessionController;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

public class MediaNotificationManager extends BroadcastReceiver {
    /**
     * One id is used for startForeground, notify and cancel, so every post replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 911;

    private final PlaybackService service;
    /**
     * Token, controller and transport controls are replaced together by updateSessionToken when
     * the service's session changes.
     */
    private MediaSessionCompat.Token mediaSessionToken;
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Latest state and metadata, first read in start() and then updated by the callback;
     * buildNotification needs both non-null.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final NotificationManager notificationManager;
    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent stopIntent;

    private Bitmap artwork;
    /**
     * True between start() and stop(); guards against registering the receiver and callback twice
     * and tells updateSessionToken whether a new controller needs the callback.
     */
    private boolean started = false;

    private static final String ACTION_PAUSE = "com.rallabex.lienkhucnhacvang.nhactrutinh.pause";
    private static final String ACTION_PLAY = "com.rallabex.lienkhucnhacvang.nhactrutinh.play";
    private static final String ACTION_PREV = "com.rallabex.lienkhucnhacvang.nhactrutinh.prev";
    private static final String ACTION_NEXT = "com.rallabex.lienkhucnhacvang.nhactrutinh.next";
    private static final String ACTION_STOP = "com.rallabex.lienkhucnhacvang.nhactrutinh.stop";

    public MediaNotificationManager(PlaybackService service) {
        this.service = service;
        loadDefaultArtwork();
        // controllerCallback is already assigned here because field initializers run before the
        // constructor body; started is still false, so the new controller gets no callback yet.
        updateSessionToken();
        notificationManager = (NotificationManager) this.service
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = this.service.getPackageName();
        // All five broadcasts share request code 100 but carry different actions, so the system
        // keeps them as separate PendingIntents; FLAG_CANCEL_CURRENT replaces any left from an
        // earlier instance, and setPackage limits delivery to this app.
        pauseIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        previousIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        stopIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Called when we start making a notification.
     */
    public void start() {
        // The default artwork that stop() recycled is loaded again.
        loadDefaultArtwork();
        // On a repeated start() registration is skipped and only the notification is rebuilt and
        // posted again.
        if (!started) {
            // Without a controller, metadata and state stay as they were, so buildNotification may
            // return null, which leads to the placeholder below.
            if (mediaController != null) {
                metadata = mediaController.getMetadata();
                playbackState = mediaController.getPlaybackState();
                mediaController.registerCallback(controllerCallback);
            }

            // The notification must be updated after setting started to true
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_STOP);
            service.registerReceiver(this, filter);

            started = true;
        }
        Notification notification = buildNotification();
        if (null == notification) {
            // The placeholder keeps the service in the foreground even when no track data is known
            // yet.
            notification = buildDefaultNotification();
        }
        service.startForegroundNotification(NOTIFICATION_ID, notification);
    }

    /**
     * Called when we stop making a notification
     */
    public void stop() {
        if (started) {
            // Cleared first so a controller swap during teardown does not register the callback
            // again.
            started = false;
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered; that exception is swallowed here.
            try {
                service.unregisterReceiver(this);
                if (notificationManager != null) {
                    notificationManager.cancel(NOTIFICATION_ID);
                }

            } catch (IllegalArgumentException ignore) {
            }
        }
        // Leaves the foreground on every call, whether or not start() ran before.
        service.stopForegroundNotification(true);
        // Default artwork is recycled here and loaded again by the next start().
        if (artwork != null && !artwork.isRecycled()) {
            artwork.recycle();
            artwork = null;
        }
    }

    // Receive action from Notification

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) return;
        // Actions map one to one to the PendingIntents built in the constructor; commands go
        // through the current session's transport controls.
        switch (action) {
            case ACTION_PAUSE:
                transportControls.pause();
                break;
            case ACTION_PLAY:
                transportControls.play();
                break;
            case ACTION_NEXT:
                transportControls.skipToNext();
                break;
            case ACTION_PREV:
                transportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // The cancel button only calls the service's stopForegroundNotification; it sends
                // no transport command and unregisters nothing.
                service.stopForegroundNotification(true);
                break;
            default:
                break;
        }
    }

    /**
     * Update the state based on a change on the session token. Called when we are running
     * for the first time and from the controller callback.
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        // Acts only when the token changed: null to non-null, or non-null to a different or null
        // one. An unchanged token keeps the existing controller and its callback.
        if ((mediaSessionToken == null && freshToken != null) ||
                (mediaSessionToken != null && !mediaSessionToken.equals(freshToken))) {
            if (mediaController != null) {
                // The old controller's callback is removed first so callbacks from the replaced
                // session stop arriving.
                mediaController.unregisterCallback(controllerCallback);
            }
            mediaSessionToken = freshToken;
            if (mediaSessionToken != null) {
                try {
                    mediaController = new MediaControllerCompat(service, mediaSessionToken);
                    transportControls = mediaController.getTransportControls();
                    // Only while started; otherwise start() registers the callback itself.
                    if (started) {
                        mediaController.registerCallback(controllerCallback);
                    }
                } catch (Exception e) {
                    mediaController = null;
                }
            }
        }
    }

    /**
     * Build a placeholder notification used while no media data is available.
     */
    private Notification buildDefaultNotification() {
        // Uses the same channel id as the media notification, so the placeholder and the real
        // notification share one channel.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service,
                "default_notification_channel_id")
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_default_song)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent())
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText("Media Player is starting");
        // The channel is ensured before the notification is posted; on Android O and later a
        // notification naming a missing channel is not shown.
        createChannel("default_notification_channel_id", "Media Player");
        return builder.build();
    }

    /**
     * Create a Notification Channel for Android Oreo and higher.
     *
     * @param channelId   The id of the NotificationChannel
     * @param channelName The name of the NotificationChannel
     */
    private void createChannel(String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set the Notification Channel for the Notification Manager.
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                // IMPORTANCE_LOW with no sound or vibration keeps track changes silent; the
                // channel is created once and later calls find it already there.
                NotificationChannel mChannel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW);

                // Configure the Notification Channel
                mChannel.setSound(null, null);
                mChannel.enableVibration(false);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    private Notification buildNotification() {
        // Null tells callers to fall back: start() shows the placeholder and the callback skips
        // the update.
        if (metadata == null || playbackState == null || mediaSessionToken == null) {
            return null;
        }
        try {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(service,
                    "default_notification_channel_id");
            // Buffering counts as playing here, so the cancel button is hidden while loading;
            // setOngoing below uses STATE_PLAYING alone.
            boolean playing = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                    || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING;

            // Action order matters: previous, play or pause, and next get indices 0, 1 and 2,
            // which the compact view below shows.
            builder.addAction(
                    R.drawable.ic_skip_previous_white_36dp,
                    service.getString(R.string.label_previous),
                    previousIntent);

            addPlayPauseAction(builder);

            builder.addAction(
                    R.drawable.ic_skip_next_white_36dp,
                    service.getString(R.string.label_next),
                    nextIntent);

            // Take advantage of MediaStyle features
            builder.setStyle(new MediaStyle()
                    .setMediaSession(mediaSessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setShowCancelButton(!playing)
                    .setCancelButtonIntent(stopIntent))
                    .setShowWhen(false)

                    // Set the small icon
                    .setSmallIcon(R.drawable.ic_default_song)

                    // Set Notification content information
                    .setLargeIcon(loadArtwork(metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(createContentIntent())
                    .setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE));

            // The notification is ongoing only while playing
            builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);

            // Set the Notification Channel for the notification manager
            createChannel("default_notification_channel_id", "Media Player");

            return builder.build();

        } catch (Throwable e) {
            // Drop notification, never throw outside
            return null;
        }
    }

    /**
     * Create the pending intent that opens the now playing screen.
     */
    private PendingIntent createContentIntent() {
        final Intent openUI = new Intent(service, NowPlayingActivity.class);
        // SINGLE_TOP reuses a NowPlayingActivity already on top instead of stacking a new one; the
        // extra marks the launch as coming from the notification.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra("from_notification", true);
        // Request code 100 does not clash with the broadcast intents, because activity and
        // broadcast PendingIntents are kept apart by the system.
        return PendingIntent.getActivity(service, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Add the pause or the play action depending on the playback state
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        // Same playing test as buildNotification, so the middle button shows pause while playing
        // or buffering and play otherwise.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            builder.addAction(R.drawable.ic_pause_white_36dp,
                    service.getString(R.string.label_pause),
                    pauseIntent);
        } else {
            builder.addAction(R.drawable.ic_play_arrow_white_36dp,
                    service.getString(R.string.label_play),
                    playIntent);
        }
    }

    /**
     * Load the artwork {@link Bitmap}, falling back to the default artwork
     */
    private Bitmap loadArtwork(final String artUri) {
        // Album art for the track URI wins; null from loadAlbumArt falls back to the default
        // bitmap.
        final Bitmap artworkBitmap = MediaSessionController.loadAlbumArt(artUri);
        if (artworkBitmap == null) {
            // Default artwork is used only while not recycled; between stop() and start() this
            // returns null.
            return artwork != null && !artwork.isRecycled() ? artwork : null;
        } else {
            return artworkBitmap;
        }
    }

    private void loadDefaultArtwork() {
        // Decodes only when no bitmap is held, so repeated start() calls reuse one bitmap; a
        // failed decode leaves artwork null, and then only loaded album art gives a large icon.
        if (artwork == null) {
            try {
                artwork = BitmapFactory.decodeResource(service.getResources(),
                        R.drawable.ic_launcher);
            } catch (Throwable ignored) {

            }
        }
    }

    // Placeholder notification shown while the player is starting
    protected static Notification createStartingNotification(Context context) {
        // Static, so it can be built from a Context before any manager exists; it opens
        // MainActivity rather than the now playing screen and has no media controls.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "default_notification_channel_id")
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_default_song)
                .setContentIntent(createMainActivityIntent(context))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Media Player is starting");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ensureChannel(notificationManager, "default_notification_channel_id", "Media Player");
        return builder.build();
    }

    private static PendingIntent createMainActivityIntent(Context context) {
        final Intent openUI = new Intent(context, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra("from_notification", true);
        return PendingIntent.getActivity(context, 1001, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Static counterpart of createChannel with the same id, importance and settings, so whichever
     * runs first creates the channel and the other finds it.
     */
    private static void ensureChannel(NotificationManager notificationManager,
                                      String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set the Notification Channel for the Notification Manager.
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel mChannel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW);

                // Configure the Notification Channel
                mChannel.setSound(null, null);
                mChannel.enableVibration(false);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Callback that receives session, metadata and playback state changes
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    // A destroyed session makes updateSessionToken fetch the service's current
                    // token and rebuild the controller if it changed.
                    updateSessionToken();
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
                    // Only stored; the notification shows it on the next playback state change or
                    // start().
                    metadata = mediaMetadata;
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    try {
                        playbackState = state;
                        // A null state throws here and is caught below, leaving playbackState null
                        // so later builds return null.
                        int currentState = state.getState();

                        // stop() unregisters this callback, so no further updates arrive until
                        // start() runs again.
                        if (currentState == PlaybackStateCompat.STATE_STOPPED
                                || currentState == PlaybackStateCompat.STATE_NONE) {
                            // Remove the notification
                            stop();
                        } else if (currentState == PlaybackStateCompat.STATE_PLAYING
                                || currentState == PlaybackStateCompat.STATE_PAUSED
                                || currentState == PlaybackStateCompat.STATE_BUFFERING
                                || currentState == PlaybackStateCompat.STATE_ERROR) {
                            // States not listed, such as connecting or skipping, leave the
                            // notification unchanged; notify with the fixed id replaces the
                            // foreground notification in place.
                            Notification notification = buildNotification();
                            if (notification != null && notificationManager != null) {
                                // Update notification again
                                notificationManager.notify(NOTIFICATION_ID, notification);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            };
}
