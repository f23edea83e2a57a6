/*
 * Drives the library screens against the PlaylistDatabase singleton and the PlayQueue, checking
 * each action both on screen and in the stored data. UI tests open a screen with open(), which
 * waits for its media controller, find a populated list with list(), and make a row's view exist
 * with row(). Sheets and dialogs are worked through ShadowDialog's latest dialog. song() puts the
 * id in setTitle, the shown name in setArtist and a fixed album, and titles() reads the ids back.
 * The last two tests call PlaylistDatabase directly to check its flag, membership, recent and
 * page-cache rules.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.MainActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NonstopPlayerActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.PlaylistActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.RecentActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.FavoriteTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.MyPlaylistTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SongsTabView;

import java.util.ArrayList;
import java.util.List;

import host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Playlist;
import unnamed.PlayQueue;
import unnamed.PlaylistDatabase;
import unnamed.TrackRecord;

/**
 * The song sheet, the favourites tab, playlists, recent, and the PlaylistDatabase rules they
 * rest on.
 */
public class LibraryTest extends AppTest {

    /** The song sheet: play now, add to queue only while playing, play video, add to a new playlist, remove from it. */
    @Test
    public void songSheetPlaysQueuesOpensVideoAndFilesIntoPlaylists() {
        // Added oldest first, so the recent list shows "The River Remembers" at row 0.
        PlaylistDatabase.getInstance(app).addRecent(song("song0000005", "Moonlight over the Harbour"));
        PlaylistDatabase.getInstance(app).addRecent(song("song0000003", "The River Remembers"));
        RecentActivity recent = open(RecentActivity.class, null);
        RecyclerView list = list(recent.getWindow().getDecorView());

        View sheet = openSongSheet(list, 0);
        // The sheet lists the song name, its album and then its actions; "Add to queue" is absent
        // while nothing is playing.
        assertEquals(asList("The River Remembers", "Golden Voices", "Play now", "Play video", "Add to playlist",
                "Add to favorites"), texts(sheet));
        clickRow(sheet, "Play now");
        waitFor("playback", () -> state(recent) == PlaybackStateCompat.STATE_PLAYING);
        // Play now replaces the queue with just this song.
        assertEquals(asList("song0000003"), queueTitles());

        // With playback running, the second row's sheet offers "Add to queue", which appends its
        // song after the playing one.
        clickRow(openSongSheet(list, 1), "Add to queue");
        assertEquals(asList("song0000003", "song0000005"), queueTitles());

        clickRow(openSongSheet(list, 0), "Play video");
        Intent video = shadowOf(recent).getNextStartedActivity();
        assertEquals(NonstopPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video screen receives the song's id, not its display name.
        assertEquals("song0000003", video.getStringExtra(Intent.EXTRA_UID));

        clickRow(openSongSheet(list, 0), "Add to playlist");
        // The first positive button leads to the name prompt, and the second confirms "Road trip"
        // and brings up the list of playlists to choose from.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type("Road trip");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView choices = alert().getListView();
        assertEquals("Road trip", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        // It is the only playlist, so index 0 is "Road trip"; the filing is awaited because the
        // write is not immediate.
        final Playlist roadTrip = PlaylistDatabase.getInstance(app).getPlaylists().get(0);
        waitFor("song filed", () -> PlaylistDatabase.getInstance(app).getPlaylistSongs(roadTrip.getId()).size() == 1);

        // The playlist itself travels in the intent under EXTRA_STREAM.
        PlaylistActivity opened = open(PlaylistActivity.class,
                new Intent(app, PlaylistActivity.class).putExtra(Intent.EXTRA_STREAM, roadTrip));
        View playlistSheet = openSongSheet(list(opened.getWindow().getDecorView()), 0);
        assertTrue(texts(playlistSheet).contains("Remove from playlist"));
        clickRow(playlistSheet, "Remove from playlist");
        // Removal asks for confirmation before anything changes.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PlaylistDatabase.getInstance(app).getPlaylistSongs(roadTrip.getId()).isEmpty());
        // The open screen must update to its empty message without being reopened.
        waitFor("emptied playlist screen", () -> texts(opened.findViewById(R.id.container)).equals(asList("No songs")));
    }

    /** The favourites tab (and the song sheet's favourite row): a favourite added from a song sheet shows in the tab; removing it empties the tab. */
    @Test
    public void favouritesTabFollowsTheSheetsFavouriteRow() {
        MainActivity main = open(MainActivity.class, null);
        View decor = main.getWindow().getDecorView();
        final FavoriteTabView favourites = find(decor, FavoriteTabView.class);
        // The tab starts empty, showing only its "No songs" text.
        waitFor("empty favourites", () -> texts(favourites).equals(asList("No songs")));

        RecyclerView songs = list(find(decor, SongsTabView.class));
        // The name is read from the row before the sheet covers it.
        String first = titleAt(songs, 0);
        clickRow(openSongSheet(songs, 0), "Add to favorites");
        waitFor("favourite listed", () -> texts(favourites).contains(first));
        // A single stored favourite backs the tab's row.
        assertEquals(1, PlaylistDatabase.getInstance(app).getFavoriteSongs().size());

        View sheet = openSongSheet(list(favourites), 0);
        // Once the song is a favourite, the same sheet offers removal instead.
        assertTrue(texts(sheet).contains("Remove from favorites"));
        clickRow(sheet, "Remove from favorites");
        waitFor("favourites emptied", () -> texts(favourites).equals(asList("No songs")));
    }

    /** The playlists tab lists, creates (button), opens, plays all, renames and deletes playlists. */
    @Test
    public void playlistsTabCreatesOpensPlaysRenamesAndDeletes() {
        PlaylistDatabase db = PlaylistDatabase.getInstance(app);
        db.insertPlaylist(new Playlist("p1", "Evening mix"));
        TrackRecord stored = song("song0000001", "Golden Autumn Evening");
        // setGenre carries the playlist id, so the song is stored into "p1".
        stored.setGenre("p1");
        db.addSong(stored);

        MainActivity main = open(MainActivity.class, null);
        final MyPlaylistTabView tab = find(main.getWindow().getDecorView(), MyPlaylistTabView.class);
        waitFor("playlist listed", () -> texts(tab).equals(asList("Evening mix")));

        // The button prompts for a name, and confirming appends "Road trip" after the existing
        // playlist.
        tab.findViewById(R.id.fab).performClick();
        idle();
        type("Road trip");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("created playlist listed", () -> texts(tab).equals(asList("Evening mix", "Road trip")));

        row(list(tab), 0).performClick();
        Intent playlist = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), playlist.getComponent().getClassName());
        PlaylistActivity opened = open(PlaylistActivity.class, playlist);
        waitFor("playlist songs", () -> texts(opened.findViewById(R.id.container)).contains("Golden Autumn Evening"));

        // Play now from a playlist's sheet queues that playlist's songs and opens
        // NowPlayingActivity.
        clickRow(openPlaylistSheet(tab, 0), "Play now");
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor("playback", () -> state(main) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(asList("song0000001"), queueTitles());

        View sheet = openPlaylistSheet(tab, 1);
        // "Road trip" was just created and has no songs; its sheet lists only its name, rename and
        // delete.
        assertEquals(asList("Road trip", "Rename playlist", "Delete playlist"), texts(sheet));
        clickRow(sheet, "Rename playlist");
        type("Long road");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // The renamed playlist keeps its place, so "Long road" stays second.
        waitFor("renamed", () -> texts(tab).equals(asList("Evening mix", "Long road")));

        clickRow(openPlaylistSheet(tab, 0), "Delete playlist");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> texts(tab).equals(asList("Long road")));
        // Deleting "Evening mix" after confirmation also empties "p1" of its songs.
        assertTrue(db.getPlaylistSongs("p1").isEmpty());
    }

    /** Songs played from a list land in recent, newest first, a replayed song on top. */
    @Test
    public void recentListsPlayedSongsNewestFirst() {
        MainActivity main = open(MainActivity.class, null);
        RecyclerView songs = list(find(main.getWindow().getDecorView(), SongsTabView.class));
        List<String> names = new ArrayList<>();
        // Plays row 0, then row 1, then row 0 again, so the first song is replayed.
        for (int position : new int[]{0, 1, 0}) {
            final String name = titleAt(songs, position);
            names.add(name);
            row(songs, position).performClick();
            // Each wait ends when recent's newest entry is this name, which keeps the three plays
            // in order.
            waitFor("played " + name, () -> !PlaylistDatabase.getInstance(app).getRecentSongs(1).isEmpty()
                    && name.equals(PlaylistDatabase.getInstance(app).getRecentSongs(1).get(0).getArtist()));
        }

        shadowOf(main).clickMenuItem(R.id.action_recent);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Intents started before RecentActivity's are skipped until its intent is found.
        while (!RecentActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        RecentActivity recent = open(RecentActivity.class, intent);
        RecyclerView list = list(recent.getWindow().getDecorView());
        // Two entries for three plays: the replay moved the first song to the top instead of
        // adding it again.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(names.get(0), titleAt(list, 0));
        assertEquals(names.get(1), titleAt(list, 1));
    }

    /** Recent's error path: MediaSessionController takes a song that fails to stream out of recent. */
    @Test
    public void songThatFailsToStreamLeavesRecent() {
        // This song must fail to stream, which drives the session to STATE_ERROR.
        PlaylistDatabase.getInstance(app).addRecent(song("missing0001", "Lost Song"));
        RecentActivity recent = open(RecentActivity.class, null);
        clickRow(openSongSheet(list(recent.getWindow().getDecorView()), 0), "Play now");
        waitFor("stream error", () -> state(recent) == PlaybackStateCompat.STATE_ERROR);
        // After the error, recent drops the song, so the list ends empty.
        waitFor("failed song out of recent", () -> PlaylistDatabase.getInstance(app).getRecentSongs(10).isEmpty());
    }

    /** The favourite flag (1/0/-1) and playlist membership rules, deleting a playlist freeing its songs. */
    @Test
    public void storedSongRules() {
        PlaylistDatabase db = PlaylistDatabase.getInstance(app);
        // -1 means the song is not stored at all.
        assertEquals(-1, db.getFavoriteFlag("song0000001"));
        TrackRecord a = song("song0000001", "A");
        a.setGenre("p1");
        db.addSong(a);
        // A stored song that is not a favourite gives 0.
        assertEquals(0, db.getFavoriteFlag("song0000001"));
        db.setFavorite("song0000001", true);
        assertEquals(1, db.getFavoriteFlag("song0000001"));
        assertEquals(asList("song0000001"), titles(db.getFavoriteSongs()));
        db.setFavorite("song0000001", false);
        assertTrue(db.getFavoriteSongs().isEmpty());

        TrackRecord b = song("song0000002", "B");
        b.setGenre("p2");
        // setEnabled(true) makes b a favourite from the start, as the last check shows.
        b.setEnabled(true);
        db.addSong(b);
        db.insertPlaylist(new Playlist("p1", "One"));
        db.insertPlaylist(new Playlist("p2", "Two"));
        // false, because song0000001 belongs to p1, not p2.
        assertFalse(db.removeSongFromPlaylist("song0000001", "p2"));
        assertTrue(db.deletePlaylist("p1"));
        assertTrue(db.getPlaylistSongs("p1").isEmpty());
        // Deleting p1 keeps song0000001 stored, so its flag stays 0 rather than -1.
        assertEquals(0, db.getFavoriteFlag("song0000001"));
        assertEquals(asList("song0000002"), titles(db.getPlaylistSongs("p2")));
        // Only p2 remains.
        assertEquals(1, db.getPlaylists().size());
        db.moveSongToPlaylist("song0000001", "p2");
        // The move puts song0000001 into p2 next to song0000002.
        assertEquals(asList("song0000001", "song0000002"), titles(db.getPlaylistSongs("p2")));
        assertTrue(db.removeSongFromPlaylist("song0000002", "p2"));
        // Once removed from p2, song0000002 is still stored as a favourite.
        assertEquals(asList("song0000002"), titles(db.getFavoriteSongs()));
    }

    /** Recent moves a replayed song to the top and honours the limit; the page cache is kept per key. */
    @Test
    public void recentAndPageCacheRules() {
        PlaylistDatabase db = PlaylistDatabase.getInstance(app);
        for (String id : new String[]{"s1", "s2", "s3", "s1"}) {
            db.addRecent(song(id, id));
        }
        // Four adds of three ids: the second s1 moves to the top instead of adding a row, giving
        // s1, s3, s2.
        assertEquals(asList("s1", "s3", "s2"), titles(db.getRecentSongs(100)));
        // The limit keeps the newest entries.
        assertEquals(asList("s1", "s3"), titles(db.getRecentSongs(2)));
        db.removeRecent("s3");
        // Removing s3 leaves the others in their order.
        assertEquals(asList("s1", "s2"), titles(db.getRecentSongs(100)));

        TrackRecord four = song("s4", "four");
        four.setUrl("NEXT");
        // Cached songs are stored per key and keep fields such as url.
        db.addTmpSongs(new ArrayList<>(asList(four, song("s5", "five"))), "page-a");
        db.addTmpSongs(new ArrayList<>(asList(song("s6", "six"))), "page-b");
        ArrayList<TrackRecord> pageA = db.getTmpSongs("page-a");
        assertEquals(asList("s4", "s5"), titles(pageA));
        assertEquals("NEXT", pageA.get(0).getUrl());
        db.deleteTmp("page-a");
        // Deleting one key's page leaves the other key's page intact.
        assertTrue(db.getTmpSongs("page-a").isEmpty());
        assertEquals(asList("s6"), titles(db.getTmpSongs("page-b")));
    }

    private static TrackRecord song(String id, String name) {
        TrackRecord song = new TrackRecord();
        song.setTitle(id);
        song.setArtist(name);
        // This fixed album is the second text the song sheet shows, under the name.
        song.setAlbum("Golden Voices");
        return song;
    }

    private static List<String> titles(List<TrackRecord> songs) {
        List<String> titles = new ArrayList<>();
        for (TrackRecord song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    private static List<String> queueTitles() {
        return titles(PlayQueue.getInstance().getSongs());
    }

    private static int state(Activity activity) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // Gives -1 when the screen has no controller yet or no playback state.
        PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    /** The screen, once its quick bar has connected to the service. */
    private <A extends Activity> A open(Class<A> type, Intent intent) {
        // Built with the given intent, or with none when it is null.
        A activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        waitFor("media controller", () -> MediaControllerCompat.getMediaController(activity) != null);
        return activity;
    }

    /** The list under root once it has rows. */
    private RecyclerView list(View root) {
        waitFor("list rows", () -> find(root, RecyclerView.class) != null
                && find(root, RecyclerView.class).getAdapter().getItemCount() > 0);
        return find(root, RecyclerView.class);
    }

    private View row(RecyclerView list, int position) {
        // Scrolls first so the position is among the laid-out rows; an exact 480 by 800 layout
        // then creates its view holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String titleAt(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }

    /** Taps the row's more icon and returns the song sheet once its favourite row is there. */
    private View openSongSheet(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.icon).performClick();
        // The sheet counts as ready only once its favourite row, whose text contains "favorites",
        // has appeared.
        waitFor("song sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("favorites"));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private View openPlaylistSheet(MyPlaylistTabView tab, int position) {
        row(list(tab), position).findViewById(R.id.icon).performClick();
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void clickRow(View sheet, String label) {
        View row = null;
        // The last touchable whose texts contain the label is the one clicked.
        for (View view : sheet.getTouchables()) {
            if (texts(view).contains(label)) {
                row = view;
            }
        }
        row.performClick();
        idle();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View button(int which) {
        return alert().getButton(which);
    }

    private void type(String text) {
        // The first EditText in the alert takes the typed name.
        EditText input = find(alert().getWindow().getDecorView(), EditText.class);
        input.setText(text);
    }
}
