/*
 * Base class of the app tests. Before each test it clears static state, starts the catalogue
 * server once per JVM and points the app's settings at it. It also gives every MediaPlayer source
 * a 120000 ms duration, creates PlaybackService and registers its binder so that bindService and
 * media browsers reach that instance. The shadow application only records startService intents, so
 * idle hands each recorded intent to onStartCommand between looper passes. waitFor repeats idle
 * with short sleeps until a condition holds. find and texts walk view trees for assertions, and
 * after each test the service is destroyed and static state cleared again.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.service.PlaybackService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import catalogue.CatalogueServer;

import unnamed.PlayQueue;
import unnamed.TrackRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test host: starts the catalogue stand-in and points the settings at it, creates PlaybackService
 * and hands its binder to bindService, passes started-service intents on, and gives every media
 * source a short duration. The app's own code is unaware of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RoutedMediaSession.class, RoutedMediaController.class, RoutedTransportControls.class})
public abstract class AppTest {

    protected Application app;
    protected ServiceController<PlaybackService> serviceController;
    protected PlaybackService service;
    // Subclasses or playAndOpen set it; state() reads it, so it must be set before state() is
    // called.
    protected MediaControllerCompat controller;

    @Before
    public void startHost() throws Exception {
        // Cleared first so that no queue, database or store from an earlier test carries over.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The server is started once and kept for later tests; port 0 lets the system pick a free
        // port.
        if (CatalogueServer.baseUrl() == null) {
            CatalogueServer.start(0);
        }
        CatalogueServer.pointSettingsAt(app, CatalogueServer.apiUrl());
        // Every source reports a 120000 ms duration and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The service is only created; started intents reach it later through idle.
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        service = serviceController.get();
        // The binder from a browse-service intent is the one MediaBrowserCompat expects.
        // Registering it makes every bindService to PlaybackService in the test return this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent("android.media.browse.MediaBrowserService")));
    }

    @After
    public void stopHost() throws Exception {
        // Runs what is still queued while the service is alive, before it is destroyed.
        idle();
        serviceController.destroy();
        resetSingletons();
    }

    /** Runs what is due on the main looper and passes started-service intents to the service. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Looping after each intent also catches intents that the service starts while handling
        // one.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and dropped.
            if (started.getComponent() != null && PlaybackService.class.getName().equals(started.getComponent().getClassName())) {
                // Every intent gets flags 0 and start id 1.
                service.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until the condition holds (background threads reach the stand-in server), at most 30 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock time, not looper time, because the background threads need real time to
        // finish.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The 20 ms sleeps give background threads time to run between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Queues song0000001..4 (the stand-in's ids), plays the first and opens the now-playing screen. */
    protected NowPlayingActivity playAndOpen(String artPath) throws Exception {
        List<TrackRecord> songs = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            TrackRecord song = new TrackRecord();
            // This gives ids song0000001 to song0000004; the format only holds while i is a single
            // digit.
            song.setTitle("song000000" + i);
            song.setArtist("Song " + i);
            song.setAlbum("Golden Voices");
            // Only the first song gets artPath; null leaves the others without one.
            song.setPath(i == 1 ? artPath : null);
            songs.add(song);
        }
        PlayQueue.getInstance().setQueue(songs, 0);
        controller = new MediaControllerCompat(app, service.getSessionToken());
        controller.getTransportControls().play();
        // Waits only on the session state, not on which song plays.
        waitFor("playing", () -> state() == PlaybackStateCompat.STATE_PLAYING);
        NowPlayingActivity activity = Robolectric.buildActivity(NowPlayingActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    /** The session's state as the controller sees it, -1 for none. */
    protected int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    /** The first view of the type in the tree, breadth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Breadth-first, so among several matches the one nearest the root wins; null if none
        // matches.
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views in the tree, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing under it is collected, even a visible
        // child.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void resetSingletons() throws Exception {
        RoutedMediaSession.clear();
        RoutedMediaController.live.clear();
        // In each class, every static field that is neither final, primitive nor a String is set
        // to null, which drops the instances these classes keep in static fields.
        for (String name : new String[]{"unnamed.PlayQueue", "unnamed.PlaylistDatabase", "unnamed.SearchSuggestStore",
                "unnamed.YouTubeUrls", "org.greenrobot.eventbus.EventBus"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
