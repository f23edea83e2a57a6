/*
 * Drives PlaybackService through a MediaControllerCompat connected to its session token. The tests
 * cover the foreground notification, the media browser root, audio focus and noisy-audio handling,
 * pausing while a stream loads, stopping, the idle self-stop and the play report to the catalogue
 * server. queue fills the shared PlayQueue and creates the controller, play then starts playback
 * through the transport controls, and waitForPlaying blocks until the MediaPlayer, the session
 * state and the metadata agree on one song. The service's Player and its MediaPlayer are reached
 * by reflection through the playbackManager field, so the tests can check player state that the
 * session does not expose.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.rallabex.lienkhucnhacvang.nhactrutinh.service.PlaybackService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import catalogue.CatalogueServer;
import host.AppTest;
import unnamed.MediaSessionController;
import unnamed.Player;
import unnamed.PlayQueue;
import unnamed.TrackRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The playback service's own jobs: the media notification, the media browser, audio
 * focus, unplugged headphones and the idle stop, and the play report.
 */
public class ServiceTest extends AppTest {

    /**
     * Each id serves as a track title and becomes the stream path audio/<id>.wav on the catalogue
     * server.
     */
    private static final String ONE = "song0000001", TWO = "song0000002", THREE = "song0000003";


    /** Queues the catalogue songs at index and connects a session controller. */
    private void queue(int index, String... ids) throws Exception {
        // Only title, artist and album are set. The title doubles as the media id the session
        // reports, which waitForPlaying checks.
        List<TrackRecord> songs = new ArrayList<>();
        for (String id : ids) {
            TrackRecord song = new TrackRecord();
            song.setTitle(id);
            song.setArtist("Song " + id);
            song.setAlbum("Golden Voices");
            songs.add(song);
        }
        PlayQueue.getInstance().setQueue(songs, index);
        // Each call replaces the controller field inherited from AppTest, which state() reads.
        controller = new MediaControllerCompat(app, service.getSessionToken());
    }

    /** Queues the catalogue songs and plays the one at index through a session controller. */
    private void play(int index, String... ids) throws Exception {
        queue(index, ids);
        controller.getTransportControls().play();
        // ids[index] names the song expected to play.
        waitForPlaying(ids[index]);
    }

    /** The song's stream is playing and the session says so. */
    private void waitForPlaying(final String id) {
        // DataSource equality lets the source recorded by the shadow be compared with the URL the
        // song should stream from.
        final DataSource stream = DataSource.toDataSource(CatalogueServer.baseUrl() + "audio/" + id + ".wav");
        // All four must hold at once: a MediaPlayer exists and plays, it plays this song's URL,
        // the session is STATE_PLAYING and the metadata names the same id. Checking only one could
        // pass while the service is still switching songs.
        waitFor(id + " playing", () -> mediaPlayer() != null && mediaPlayer().isPlaying()
                && stream.equals(shadowOf(mediaPlayer()).getDataSource())
                && state() == PlaybackStateCompat.STATE_PLAYING
                && id.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 911, the id the first test expects the service to
        // pass to startForeground.
        return shadowOf(manager).getNotification(911);
    }

    private void start(String action) {
        app.startService(new Intent(app, PlaybackService.class).setAction(action));
        idle();
    }

    @Test
    public void notificationInForegroundWithWorkingActions() throws Exception {
        play(0, ONE, TWO, THREE);
        assertEquals(911, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification shown = notification();
        // Index 1 toggles play and pause, 2 moves on to TWO and 0 goes back to ONE, as the sends
        // below show.
        assertEquals(3, shown.actions.length);
        assertEquals(app.getString(R.string.label_pause), shown.actions[1].title.toString());

        // Sends the pending intent as the system would on a tap; the result comes back through the
        // service, hence the waitFor.
        shown.actions[1].actionIntent.send();
        waitFor("paused", () -> state() == PlaybackStateCompat.STATE_PAUSED);
        // The notification is read again because after the pause it carries the play label.
        assertEquals(app.getString(R.string.label_play), notification().actions[1].title.toString());

        notification().actions[1].actionIntent.send();
        waitForPlaying(ONE);
        notification().actions[2].actionIntent.send();
        waitForPlaying(TWO);
        notification().actions[0].actionIntent.send();
        waitForPlaying(ONE);
    }

    @Test
    public void browserGetsRootOwnPackageOnlyAndNoChildren() {
        // A plain connection callback and null root hints are enough; the browser binds through
        // the binder that AppTest registered for PlaybackService.
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor("browser connected", browser::isConnected);
        assertEquals("__ROOT__", browser.getRoot());

        final List<List<MediaBrowserCompat.MediaItem>> loaded = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                loaded.add(children);
            }
        });
        waitFor("children", () -> !loaded.isEmpty());
        // The root exists but lists no children.
        assertTrue(loaded.get(0).isEmpty());
        browser.disconnect();

        // A package that is not among the caller's packages gets the empty root.
        assertEquals("__EMPTY_ROOT__", service.onGetRoot("com.example.other", Process.myUid(), null).getRootId());
        // So does a caller whose uid has no packages.
        assertEquals("__EMPTY_ROOT__", service.onGetRoot(app.getPackageName(), 99999, null).getRootId());
    }

    @Test
    public void focusAndUnpluggedHeadphonesPauseDuckOrResume() throws Exception {
        play(0, ONE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // This is the listener the service passed with its last focus request; calling it plays
        // the part of the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // The same MediaPlayer instance is held for the whole test, so the checks below show it is
        // paused and resumed, not replaced.
        MediaPlayer player = mediaPlayer();

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idle();
        // Ducking lowers the volume to 0.2 but keeps playing; only the left channel is checked.
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.001f);

        // A transient loss pauses playback, and the following gain resumes it without any play
        // command.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertTrue(player.isPlaying());

        // Unplugged headphones pause playback with no later resume, so the test has to press play
        // again below.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertFalse(player.isPlaying());

        // A permanent loss pauses, and the player no longer counts as playing.
        controller.getTransportControls().play();
        waitForPlaying(ONE);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // player() is the service's Player here, not the MediaPlayer held above.
        assertFalse(player().isPlaying());
    }

    @Test
    public void pauseWhileLoadingHoldsAndTheSameSongResumesWhereItStopped() throws Exception {
        // A pause before the stream is ready keeps it from starting.
        queue(0, ONE, TWO);
        controller.getTransportControls().play();
        controller.getTransportControls().pause();
        // Either state means preparation finished. STARTED is accepted here so that a wrong start
        // fails the assertion below rather than timing out.
        waitFor("stream prepared", () -> mediaPlayer() != null && (shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.PREPARED
                || shadowOf(mediaPlayer()).getState() == ShadowMediaPlayer.State.STARTED));
        // One more pass, so a start scheduled after preparation would already have run before the
        // state is checked.
        idle();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(mediaPlayer()).getState());
        assertFalse(player().isPlaying());

        controller.getTransportControls().play();
        waitForPlaying(ONE);
        // 30000 ms lies inside the 120000 ms duration that AppTest gives every source, so the seek
        // stays within the track.
        controller.getTransportControls().seekTo(30000);
        waitFor("seeked", () -> mediaPlayer().getCurrentPosition() >= 30000 && mediaPlayer().isPlaying());
        controller.getTransportControls().pause();
        waitFor("paused", () -> state() == PlaybackStateCompat.STATE_PAUSED);

        // Asking for the current song leaves it paused.
        assertEquals(ONE, player().getCurrentSong().getTitle());
        assertFalse(player().isPlaying());

        // The same song, queued again from another list, resumes where it stopped.
        queue(0, new String(ONE), TWO);
        controller.getTransportControls().play();
        waitForPlaying(ONE);
        // A position at or past 30000 shows the player kept its place instead of preparing the
        // stream from the start.
        assertTrue(mediaPlayer().getCurrentPosition() >= 30000);
    }

    @Test
    public void stopEndsPlaybackForGoodUntilTheNextPlay() throws Exception {
        // An error's replay of the next song, due in a second, is dropped by a stop.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_next_error", true).commit();
        play(0, ONE, TWO, THREE);
        // The I/O error schedules the skip, and stop is sent before the one-second delay has
        // passed.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        controller.getTransportControls().stop();
        idle();
        // Two seconds of looper time passes the delay, so a skip still pending would have run by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertFalse(player().isPlaying());

        // A stop back to idle, as when the service goes, still lets a later song play.
        playbackManager().stopPlayback(true, null);
        controller.getTransportControls().skipToNext();
        waitForPlaying(THREE);
    }

    @Test
    public void idleServiceStopsItselfAfterTenSecondsPausedOneStays() throws Exception {
        play(0, ONE);
        controller.getTransportControls().pause();
        waitFor("paused", () -> state() == PlaybackStateCompat.STATE_PAUSED);
        // start goes through idle, which hands the intent to onStartCommand. Pausing an already
        // paused service does not make it stop: eleven seconds pass without a self-stop.
        start("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_PAUSE_CMD");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(shadowOf(service).isStoppedBySelf());

        start("com.rallabex.lienkhucnhacvang.nhactrutinh.ACTION_STOP_CMD");
        // The stop command arms a ten-second timer: at nine seconds the service still runs, and
        // one second later it has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startedSongIsReportedOnceNotAgainOnReplay() throws Exception {
        // Counts are read first because the catalogue server outlives single tests and keeps
        // counting; only the increase is checked.
        int one = CatalogueServer.reports(ONE), two = CatalogueServer.reports(TWO);
        play(0, ONE, TWO);
        // The report arrives in the background, so the count is polled.
        waitFor("report of the first song", () -> CatalogueServer.reports(ONE) == one + 1);

        controller.getTransportControls().pause();
        waitFor("paused", () -> state() == PlaybackStateCompat.STATE_PAUSED);
        controller.getTransportControls().play();
        waitForPlaying(ONE);
        controller.getTransportControls().skipToNext();
        waitForPlaying(TWO);
        waitFor("report of the second song", () -> CatalogueServer.reports(TWO) == two + 1);
        // Pausing and playing the same song again did not report it a second time.
        assertEquals(one + 1, CatalogueServer.reports(ONE));
    }

    private MediaSessionController playbackManager() {
        try {
            // playbackManager is a private field read by name; any lookup failure becomes an
            // AssertionError and fails the test.
            Field manager = PlaybackService.class.getDeclaredField("playbackManager");
            manager.setAccessible(true);
            return (MediaSessionController) manager.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Player player() {
        return playbackManager().getPlayer();
    }

    /** The MediaPlayer the service's player plays through, or null before the first song. */
    private MediaPlayer mediaPlayer() {
        try {
            Object player = player();
            // The field is looked up on the player's runtime class, so it must be declared on that
            // exact class, not inherited from a superclass. Its value is null before the first
            // song.
            Field media = player.getClass().getDeclaredField("mediaPlayer");
            media.setAccessible(true);
            return (MediaPlayer) media.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
