/*
 * Runs the main and now-playing activities against the playback service under Robolectric, with
 * songs and audio URLs served through CatalogueServer. Each test opens home, taps a row, and
 * waitForPlaying polls until four things agree: the PlayQueue singleton, the last-created
 * ShadowMediaPlayer, the session state seen by the quick controls and the quick bar's text. The
 * Choreographer is paused and waitFor is overridden to move the clock 16 ms per poll, so time
 * moves only through waitFor, advance and playToEnd. openHome sets main, quick and homeRows, and
 * every other helper needs it to have run first.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.MainActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.BasePlaybackFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.FullPlaybackControlsFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.QuickPlaybackControlsFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.HomepageTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SongsTabView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import catalogue.CatalogueServer;
import unnamed.AdItem;
import unnamed.BaseRecord;
import unnamed.ItemAdapter;
import unnamed.PlaybackModes;
import unnamed.PlayQueue;
import unnamed.TrackRecord;

/**
 * Play and transport: taps queue a list and the service plays it; the controls, the
 * modes, completion and player errors move through the queue as the rules say. The home tab's
 * last section holds the four "Duets" songs of the catalogue stand-in.
 */
@SuppressWarnings("unchecked")
public class PlaybackTest extends AppTest {

    /**
     * Replaced by the create listener whenever a MediaPlayer is built, so it always refers to the
     * last one created; the tests treat that one as the service's playing player.
     */
    private ShadowMediaPlayer player;
    private MainActivity main;
    private QuickPlaybackControlsFragment quick;
    private RecyclerView homeRows;

    @Before
    public void watchPlayers() {
        // The listener fires for every MediaPlayer created during the test, including ones the
        // service makes after an error or a skip.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        // The disc's endless rotation would otherwise run 36 s of frames on an idle; here the
        // clock moves one frame per poll of waitFor, or with advance(), so songs end only when a
        // test lets them.
        ShadowChoreographer.setPaused(true);
    }

    @Override
    protected void waitFor(String what, BooleanSupplier condition) {
        super.waitFor(what, () -> {
            advance(16);
            return condition.getAsBoolean();
        });
    }

    @Test
    public void homeSongRowPlaysAndBothScreensShowIt() {
        // Tapping the second "Duets" row queues all four songs in home-tab order and starts at
        // index 1.
        List<TrackRecord> duets = playDuet(1);

        assertEquals(titles(duets), titles(PlayQueue.getInstance().getSongs()));
        assertEquals(1, PlayQueue.getInstance().getIndex());
        assertEquals(View.VISIBLE, quick.getView().getVisibility());
        waitFor("pause icon on the bar", () -> level(quick.getView()) == 1);
        // The tap also started the now-playing screen; building it from that Intent shows the same
        // song in its action bar.
        final NowPlayingActivity nowPlaying = openNowPlaying();
        waitFor("song on the now-playing screen",
                () -> "Duet by the Lake".equals(String.valueOf(nowPlaying.getSupportActionBar().getTitle())));
    }

    @Test
    public void sliderAlbumRowSongsTabAndSheetEachStartTheirList() {
        openHome();
        // The slider's second page: the first tile's songs, from the second.
        ViewPager slider = find(row(homeRows, 0), ViewPager.class);
        // Jumping without smooth scroll puts page 1 in view at once; row is called again so the
        // pager lays that page out.
        slider.setCurrentItem(1, false);
        row(homeRows, 0);
        // The visible page is the child whose left edge equals the pager's scroll offset; tapping
        // it starts that tile's eight songs at index 1.
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (slider.getChildAt(i).getLeft() == slider.getScrollX()) {
                slider.getChildAt(i).performClick();
            }
        }
        waitForPlaying("Rain on the Old Street", 1, 8);

        // A song of the "Evening ballads" album row queues that row.
        row(find(row(homeRows, 2), RecyclerView.class), 2).performClick();
        waitForPlaying("Spring Returns Again", 2, 5);

        // A row of the songs tab (the default playlist) queues the tab's list.
        SongsTabView songsTab = find(main.getWindow().getDecorView(), SongsTabView.class);
        RecyclerView songRows = find(songsTab, RecyclerView.class);
        // The fourth song is read from the adapter before the tap, because waitForPlaying needs
        // its artist and expects index 3 of the tab's eight songs.
        TrackRecord fourth = ((ItemAdapter<TrackRecord>) songRows.getAdapter()).getItem(3);
        row(songRows, 3).performClick();
        waitForPlaying(fourth.getArtist(), 3, 8);
        // The tab hears the playback state: no spinning list, and the buffering bar goes.
        assertNull(songsTab.getAnimation());
        waitFor("buffering bar gone", () -> !texts(main.getWindow().getDecorView())
                .contains(app.getString(R.string.label_media_buffering)));

        // The song sheet's "play now" makes the queue that one song.
        row(homeRows, duetRows().get(2)).findViewById(R.id.icon).performClick();
        idle();
        // The row's icon opens a dialog fragment tagged "bottom_dialog"; the first child of its
        // content panel is the "play now" entry.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bottom_dialog");
        ((ViewGroup) sheet.getDialog().findViewById(R.id.contentPanel)).getChildAt(0).performClick();
        // Play now replaces the queue with just that song: index 0, size 1.
        waitForPlaying("Promise of the Golden Bridge", 0, 1);
    }

    @Test
    public void controlsPauseResumeSeekSkipAndGoBack() {
        playDuet(0);
        final View full = openNowPlaying().findViewById(R.id.fragment_full_playback_controler);
        // The pause is checked in four places at once: session state, player state and the icon
        // level on both control sets.
        full.findViewById(R.id.btnPlayPause).performClick();
        waitFor("paused with play icons", () -> quickState() == PlaybackStateCompat.STATE_PAUSED
                && player.getState() == ShadowMediaPlayer.State.PAUSED && level(full) == 0 && level(quick.getView()) == 0);
        full.findViewById(R.id.btnPlayPause).performClick();
        waitForPlaying("Two Hearts, One Song", 0, 4);
        waitFor("pause icon", () -> level(full) == 1);

        SeekBar seekBar = full.findViewById(R.id.seekBar);
        // The seek bar listener is called around setProgress as a user drag would be; progress is
        // in milliseconds, so 30000 asks for the 30 s mark and playback must stay started.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        seeking.onStopTrackingTouch(seekBar);
        waitFor("seeked", () -> player.getCurrentPositionRaw() >= 30000
                && quickState() == PlaybackStateCompat.STATE_PLAYING && player.getState() == ShadowMediaPlayer.State.STARTED);

        // Next and previous from either control set move one step through the four songs: 0 → 1 →
        // 2 → 1 → 0.
        full.findViewById(R.id.btnNext).performClick();
        waitForPlaying("Duet by the Lake", 1, 4);
        quick.getView().findViewById(R.id.btnNext).performClick();
        waitForPlaying("Promise of the Golden Bridge", 2, 4);
        full.findViewById(R.id.btnPrev).performClick();
        waitForPlaying("Duet by the Lake", 1, 4);
        quick.getView().findViewById(R.id.btnPrev).performClick();
        waitForPlaying("Two Hearts, One Song", 0, 4);
        // Back from the first song wraps to the last.
        quick.getView().findViewById(R.id.btnPrev).performClick();
        waitForPlaying("The River Remembers", 3, 4);
        quick.getView().findViewById(R.id.btnPlayPause).performClick();
        waitFor("paused from the bar", () -> quickState() == PlaybackStateCompat.STATE_PAUSED
                && player.getState() == ShadowMediaPlayer.State.PAUSED);
    }

    @Test
    public void completionFollowsRepeatAndShuffleModes() {
        playDuet(2);
        View full = openNowPlaying().findViewById(R.id.fragment_full_playback_controler);
        // Repeat and shuffle are TextViews whose labels show the current mode; the test starts
        // from repeat none.
        TextView repeat = full.findViewById(R.id.btnRepeat);
        TextView shuffle = full.findViewById(R.id.btnShuffle);
        assertEquals(app.getString(R.string.label_repeat_none), repeat.getText().toString());

        // Repeat none: the end of a song plays the next; the end of the last song stops.
        playToEnd();
        waitForPlaying("The River Remembers", 3, 4);
        playToEnd();
        waitFor("stopped at the end", () -> quickState() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(3, PlayQueue.getInstance().getIndex());

        // Repeat all wraps to the first song.
        repeat.performClick();
        assertEquals(app.getString(R.string.label_repeat_all), repeat.getText().toString());
        assertEquals(PlaybackModes.RepeatMode.REPEAT_ALL, PlaybackModes.getRepeatMode(app));
        // After the stop, play restarts the last song, so its end then wraps to index 0.
        full.findViewById(R.id.btnPlayPause).performClick();
        waitForPlaying("The River Remembers", 3, 4);
        playToEnd();
        waitForPlaying("Two Hearts, One Song", 0, 4);

        // Repeat one plays the same song again; a skip by the user still moves on.
        repeat.performClick();
        assertEquals(PlaybackModes.RepeatMode.REPEAT_ONE, PlaybackModes.getRepeatMode(app));
        playToEnd();
        waitForPlaying("Two Hearts, One Song", 0, 4);
        full.findViewById(R.id.btnNext).performClick();
        waitForPlaying("Duet by the Lake", 1, 4);

        // Shuffle on: a skip picks another song at random, not just the following one.
        shuffle.performClick();
        assertEquals(app.getString(R.string.label_shuffle_on), shuffle.getText().toString());
        assertEquals(PlaybackModes.ShuffleMode.ON, PlaybackModes.getShuffleMode(app));
        // Ten shuffled skips each wait for the index to change before checking playback. jumped
        // records any skip that did not land on (before + 1) mod 4, for example 1 → 3 instead of 1
        // → 2.
        boolean jumped = false;
        for (int i = 0; i < 10; i++) {
            final int before = PlayQueue.getInstance().getIndex();
            quick.getView().findViewById(R.id.btnNext).performClick();
            waitFor("a shuffled song", () -> PlayQueue.getInstance().getIndex() != before);
            int index = PlayQueue.getInstance().getIndex();
            waitForPlaying(PlayQueue.getInstance().getCurrentSong().getArtist(), index, 4);
            jumped |= index != (before + 1) % 4;
        }
        assertTrue(jumped);
        // Repeat goes from one back to none, so the modes cycle none → all → one → none, and
        // shuffle is turned off, leaving the stored modes as the test found them.
        repeat.performClick();
        shuffle.performClick();
        assertEquals(app.getString(R.string.label_repeat_none), repeat.getText().toString());
        assertEquals(app.getString(R.string.label_shuffle_off), shuffle.getText().toString());
    }

    @Test
    public void playerErrorMovesOnOrStopsAsTheSettingSays() {
        // Auto-next off (the default): the failed song stays, shown with an error.
        playDuet(1);
        // An unknown/IO error reaches the service through the player's error listener; 1.5 s of
        // clock lets it handle the error.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        advance(1500);
        // The failed player is released (END), the session reports ERROR, and the queue and title
        // stay on the failed song.
        waitFor("player released", () -> player.getState() == ShadowMediaPlayer.State.END);
        assertEquals(PlaybackStateCompat.STATE_ERROR, quickState());
        assertEquals(1, PlayQueue.getInstance().getIndex());
        assertEquals("Duet by the Lake", quick.getMediaController().getMetadata()
                .getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // Auto-next on: the next song plays; on the last song nothing more plays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_next_error", true).commit();
        quick.getView().findViewById(R.id.btnNext).performClick();
        waitForPlaying("Promise of the Golden Bridge", 2, 4);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        advance(1500);
        waitForPlaying("The River Remembers", 3, 4);
        // An error on the last song with auto-next on gives ERROR and keeps index 3, so the queue
        // does not wrap.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        advance(1500);
        assertEquals(PlaybackStateCompat.STATE_ERROR, quickState());
        assertEquals(3, PlayQueue.getInstance().getIndex());

        // Auto-next off on the last song: playback stops.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_next_error", false).commit();
        quick.getView().findViewById(R.id.btnPlayPause).performClick();
        waitForPlaying("The River Remembers", 3, 4);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        advance(1500);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, quickState());
    }

    /** Opens the main screen and taps the n-th "Duets" row of the home tab; returns those songs. */
    private List<TrackRecord> playDuet(int n) {
        openHome();
        List<TrackRecord> duets = new ArrayList<>();
        for (int position : duetRows()) {
            duets.add((TrackRecord) ((ItemAdapter<BaseRecord>) homeRows.getAdapter()).getItem(position));
        }
        row(homeRows, duetRows().get(n)).performClick();
        waitForPlaying(duets.get(n).getArtist(), n, 4);
        return duets;
    }

    private void openHome() {
        // Each call builds a new MainActivity; the wait needs both tabs' lists filled and the
        // quick controls connected to a media controller.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final View screen = main.getWindow().getDecorView();
        quick = (QuickPlaybackControlsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_quick_playback_controler);
        waitFor("home and songs rows", () -> loaded(find(screen, HomepageTabView.class))
                && loaded(find(screen, SongsTabView.class)) && quick.getMediaController() != null);
        // homeRows is looked up only after the wait, because until then the home tab's list may be
        // missing or empty.
        homeRows = find(find(screen, HomepageTabView.class), RecyclerView.class);
    }

    private static boolean loaded(View tab) {
        // Returns false for a missing tab, a missing list or an empty adapter, so the wait can
        // poll before the tabs exist.
        RecyclerView list = tab == null ? null : find(tab, RecyclerView.class);
        return list != null && list.getAdapter().getItemCount() > 0;
    }

    /** Adapter positions of the home tab's song rows (the last section). */
    private List<Integer> duetRows() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < homeRows.getAdapter().getItemCount(); i++) {
            BaseRecord item = ((ItemAdapter<BaseRecord>) homeRows.getAdapter()).getItem(i);
            // Ad rows are TrackRecords too, so they are excluded by type; the positions come back
            // in adapter order.
            if (item instanceof TrackRecord && !(item instanceof AdItem)) {
                positions.add(i);
            }
        }
        return positions;
    }

    /** The now-playing screen that the tap started, connected to the service. */
    private NowPlayingActivity openNowPlaying() {
        // The Intent comes from the tap that started playback; building the activity with it gives
        // the screen the same extras the app sent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), started.getComponent().getClassName());
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, started).setup().visible().get();
        final BasePlaybackFragment full = (FullPlaybackControlsFragment) nowPlaying.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_full_playback_controler);
        // The screen is returned only once the full controls hold a media controller, so later
        // clicks reach the session.
        waitFor("now playing connected", () -> full.getMediaController() != null);
        return nowPlaying;
    }

    /** The row at position, scrolled into view and laid out (a few frames). */
    private View row(RecyclerView list, int position) {
        // Scrolling and then 50 ms of frames make the holder exist; the assertion names the
        // position if it still does not.
        list.scrollToPosition(position);
        advance(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * Waits until the service's player runs the stream of the queue's current song, the session
     * plays it and the quick bar shows it; then checks the queue's index and size.
     */
    private void waitForPlaying(final String name, int index, int size) {
        // The name is matched against the current song's artist and the quick bar's title view.
        // getTitle is the media ID, and it also builds the expected stream URL: a title T must
        // give CatalogueServer.baseUrl() + "audio/T.wav".
        waitFor("playing " + name, () -> {
            TrackRecord current = PlayQueue.getInstance().getCurrentSong();
            MediaMetadataCompat metadata = quick.getMediaController().getMetadata();
            return current != null && name.equals(current.getArtist()) && player != null
                    && DataSource.toDataSource(CatalogueServer.baseUrl() + "audio/" + current.getTitle() + ".wav")
                    .equals(player.getDataSource())
                    && player.getState() == ShadowMediaPlayer.State.STARTED
                    && quickState() == PlaybackStateCompat.STATE_PLAYING
                    && metadata != null && current.getTitle().equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    && name.equals(((TextView) quick.getView().findViewById(R.id.title)).getText().toString());
        });
        // Index and size are checked only after the wait, when the queue has settled.
        assertEquals(index, PlayQueue.getInstance().getIndex());
        assertEquals(size, PlayQueue.getInstance().getSongs().size());
    }

    /** Lets the playing song run to its end (the stand-in's 120 s) on the Robolectric clock. */
    private void playToEnd() {
        // From position 30000 this advances 90100 ms; the extra 100 ms carries past the end so
        // completion fires.
        advance(120000 - player.getCurrentPositionRaw() + 100);
    }

    private void advance(long millis) {
        // idleFor runs every task due within the span on the main looper; idle() then runs
        // whatever work remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** The play/pause button's level: 0 shows play, 1 shows pause. */
    private static int level(View controls) {
        // Reads the level of the button's drawable rather than the image itself.
        return ((ImageView) controls.findViewById(R.id.btnPlayPause)).getDrawable().getLevel();
    }

    private int quickState() {
        // -1 stands for "no state yet", which no PlaybackStateCompat state uses, so a comparison
        // with any real state fails.
        PlaybackStateCompat state = quick.getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    private static List<String> titles(List<TrackRecord> songs) {
        // Queues are compared by title so the check does not depend on how TrackRecord defines
        // equality.
        List<String> titles = new ArrayList<>();
        for (TrackRecord song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
