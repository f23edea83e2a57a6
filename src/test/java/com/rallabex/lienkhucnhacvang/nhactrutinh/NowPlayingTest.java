/*
 * Exercises the now-playing activity under Robolectric. Each test starts a queue with playAndOpen,
 * then drives taps, menu items, dialogs and synthetic touches. It checks the PlayQueue singleton,
 * the media controller's metadata and state, PlaylistDatabase and AppPreferences. The touch
 * helpers share eventTime so the events of a gesture carry rising timestamps. row and gesture run
 * main-looper time so layout, item animations and removals settle before a view is read. Timed
 * behaviour such as the sleep timer is driven by moving the main looper clock with idleFor and
 * then polling with waitFor.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NonstopPlayerActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.NowPlayingTabView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.Playlist;
import unnamed.PlayQueue;
import unnamed.PlaylistDatabase;
import unnamed.TrackRecord;

/**
 * The now-playing screen (disc view and queue) and the sleep timer. A tall screen lays
 * out every queue row; the fragment package is instrumented so that its timer reads the
 * Robolectric clock.
 */
@Config(qualifiers = "w360dp-h1200dp", instrumentedPackages = "com.rallabex.lienkhucnhacvang.nhactrutinh.fragment")
public class NowPlayingTest extends AppTest {

    /**
     * Start time for synthetic touches; touch adds 50 ms per event, so one gesture's down, five
     * moves and up run from 1050 to 1350 in a fresh test instance.
     */
    private long eventTime = 1000;

    /**
     * The assertions compare this media ID with strings like "song0000003", the same values that
     * queue() reads from TrackRecord.getTitle.
     */
    private String playingId() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    /**
     * Copies the queue's titles in order into a new list, so the result can be compared with
     * Arrays.asList and is not changed by later queue edits.
     */
    private List<String> queue() {
        List<String> ids = new ArrayList<>();
        for (TrackRecord song : PlayQueue.getInstance().getSongs()) {
            ids.add(song.getTitle());
        }
        return ids;
    }

    /**
     * Tab index 1 is the queue page; idling lets the tab change and page layout finish before the
     * NowPlayingTabView's RecyclerView is looked up.
     */
    private RecyclerView openQueuePage(NowPlayingActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        return find(find(activity.getWindow().getDecorView(), NowPlayingTabView.class), RecyclerView.class);
    }

    private View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Down time and event time are both the current eventTime. The event is recycled after
     * dispatch because MotionEvent.obtain takes it from a shared pool.
     */
    private void touch(View target, int action, float x, float y) {
        eventTime += 50;
        MotionEvent event = MotionEvent.obtain(eventTime, eventTime, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger moved in steps from (x, y) by (dx, dy) on the list, then lifted; animations run out. */
    private void gesture(RecyclerView list, float x, float y, float dx, float dy) {
        // Moves go in fifths of the offset: from x = 100 with dx = 200 they land at 140, 180, 220,
        // 260 and 300, and the up is at 300.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y + dy);
        // Three seconds covers the swipe-away or settle animation, so the queue is read only after
        // the adapter has applied the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void discViewShowsArtAndItsButtonsWork() throws Exception {
        // A 7×5 PNG in the cache directory is passed by file URI to playAndOpen; its width of 7
        // later shows that this file, not a default image, was decoded.
        File png = new File(app.getCacheDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With only this playlist stored, item 0 of the playlist chooser is "Road trip".
        PlaylistDatabase.getInstance(app).insertPlaylist(new Playlist("p1", "Road trip"));
        NowPlayingActivity activity = playAndOpen(Uri.fromFile(png).toString());
        assertEquals("Song 1", activity.getSupportActionBar().getTitle());
        final ImageView art = activity.findViewById(R.id.album_art);
        // Art loads asynchronously, so the test polls until the drawable is a bitmap of the
        // written width.
        waitFor("cover art", () -> art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 7);

        ImageView favourite = activity.findViewById(R.id.iconFav);
        // The first tap adds the song: a toast and a colour filter on the icon appear at once,
        // while the database flag is written later, hence the waitFor.
        favourite.performClick();
        assertEquals(app.getString(R.string.toast_action_added_to_favorite), ShadowToast.getTextOfLatestToast());
        assertNotNull(favourite.getColorFilter());
        waitFor("favourite stored", () -> PlaylistDatabase.getInstance(app).getFavoriteFlag("song0000001") == 1);
        favourite.performClick();
        assertEquals(app.getString(R.string.toast_action_removed_favorite), ShadowToast.getTextOfLatestToast());
        waitFor("favourite cleared", () -> PlaylistDatabase.getInstance(app).getFavoriteFlag("song0000001") == 0);

        // The playlist icon opens an AlertDialog; clicking list item 0 adds the playing song to
        // "p1", which then holds one song.
        activity.findViewById(R.id.iconplaylist).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        waitFor("song in playlist", () -> PlaylistDatabase.getInstance(app).getPlaylistSongs("p1").size() == 1);

        activity.findViewById(R.id.iconShare).performClick();
        // Share starts an ACTION_SEND whose stream points at a non-empty screenshot file and whose
        // text ends with the app's package name.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File shot = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shot.length() > 0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getPackageName()));

        activity.findViewById(R.id.iconVideo).performClick();
        // The video icon opens NonstopPlayerActivity with EXTRA_UID set to the playing song's ID.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(NonstopPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("song0000001", video.getStringExtra(Intent.EXTRA_UID));

        // The next song has no art: the disc shows its default image again.
        controller.getTransportControls().skipToNext();
        // getCreatedFromResId from the Robolectric drawable shadow shows the art was reset from
        // the default resource rather than left on the old bitmap.
        waitFor("default disc", () -> art.getDrawable() != null
                && shadowOf(art.getDrawable()).getCreatedFromResId() == R.drawable.default_discview_play_bar);
    }

    @Test
    public void queueTapPlaysAndSelectedRowsAreRemoved() throws Exception {
        // A null art URI still gives a four-song queue, as the adapter count shows.
        NowPlayingActivity activity = playAndOpen(null);
        RecyclerView list = openQueuePage(activity);
        assertEquals(4, list.getAdapter().getItemCount());

        // Tapping row 2 plays that song and moves the queue index to 2.
        row(list, 2).performClick();
        waitFor("third song playing", () -> "song0000003".equals(playingId()) && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(2, PlayQueue.getInstance().getIndex());

        // A long press starts selecting; select all toggles every row on and then off again.
        row(list, 0).performLongClick();
        // In selection mode the action bar title is the count of selected rows as text.
        assertEquals("1", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgDragHandle).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_selectall);
        assertEquals("4", activity.getSupportActionBar().getTitle());
        shadowOf(activity).clickMenuItem(R.id.action_selectall);
        assertEquals("0", activity.getSupportActionBar().getTitle());

        // After select-all cleared every row, plain taps toggle single rows, so rows 0 and 1 give
        // a count of 2.
        row(list, 0).performClick();
        row(list, 1).performClick();
        assertEquals("2", activity.getSupportActionBar().getTitle());
        // Removing the two rows before the playing song shifts its index from 2 down to 0 without
        // interrupting playback.
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        assertEquals(Arrays.asList("song0000003", "song0000004"), queue());
        assertEquals(0, PlayQueue.getInstance().getIndex());
        assertEquals(2, list.getAdapter().getItemCount());
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // Removing everything keeps the playing row, and it plays on.
        shadowOf(activity).clickMenuItem(R.id.action_selectall);
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        assertEquals(Arrays.asList("song0000003"), queue());
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Even with every row selected, the activity stays open because the playing song remains.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void queueRowsMoveByDragAndLeaveBySwipe() throws Exception {
        NowPlayingActivity activity = playAndOpen(null);
        RecyclerView list = openQueuePage(activity);
        // Swipes start at 30% of the width and move 80% further, so they end past the right edge
        // of the list.
        float width = list.getWidth();

        // Outside selection mode a swipe removes nothing.
        View third = row(list, 2);
        gesture(list, width * 0.3f, third.getTop() + third.getHeight() / 2f, width * 0.8f, 0);
        assertEquals(4, queue().size());

        // The long press enters selection mode, which shows the drag handles the next gesture
        // grabs.
        row(list, 3).performLongClick();
        // The playing row is dragged down by its handle below the next one; the index follows it.
        View first = row(list, 0);
        View handle = first.findViewById(R.id.imgDragHandle);
        // Touches are dispatched to the list in its own coordinates, so the handle's window
        // position is made relative by subtracting the list's window position.
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // A drag of 1.6 row heights passes the middle of the next row, so exactly one swap
        // happens: song 1 and song 2 change places and the playing index goes from 0 to 1.
        gesture(list, at[0] - origin[0] + handle.getWidth() / 2f, at[1] - origin[1] + handle.getHeight() / 2f,
                0, first.getHeight() * 1.6f);
        assertEquals(Arrays.asList("song0000002", "song0000001", "song0000003", "song0000004"), queue());
        assertEquals(1, PlayQueue.getInstance().getIndex());

        // After the swap, position 2 holds song 3; the swipe removes it, and the index stays 1
        // because the removed row was after the playing one.
        third = row(list, 2);
        gesture(list, width * 0.3f, third.getTop() + third.getHeight() / 2f, width * 0.8f, 0);
        assertEquals(Arrays.asList("song0000002", "song0000001", "song0000004"), queue());
        assertEquals(1, PlayQueue.getInstance().getIndex());

        // The playing row cannot be swiped away.
        View playing = row(list, 1);
        gesture(list, width * 0.3f, playing.getTop() + playing.getHeight() / 2f, width * 0.8f, 0);
        assertEquals(3, queue().size());
        assertEquals("song0000001", PlayQueue.getInstance().getCurrentSong().getTitle());
    }

    @Test
    public void sleepTimerCountsDownAndPausesPlayback() throws Exception {
        // Every source reports a two-hour duration, so the song cannot end during the 30-minute
        // timer and any pause must come from the timer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7200000, 0));
        NowPlayingActivity activity = playAndOpen(null);
        shadowOf(activity).clickMenuItem(R.id.action_timer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView time = dialog.findViewById(R.id.time);

        // The second radio choice sets 30 minutes, shown as "30:00'", and turns on the stored
        // off-timer.
        dialog.findViewById(R.id.radio2).performClick();
        assertEquals("30:00'", time.getText().toString());
        assertTrue(AppPreferences.isOffTimerEnabled(app));
        assertEquals(30, AppPreferences.getOffTimer(app));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // The display updates on its own ticks, so the test polls for the text after moving the
        // clock.
        waitFor("ten minutes counted", () -> "20:00'".equals(time.getText().toString()));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        waitFor("paused by the timer", () -> state() == PlaybackStateCompat.STATE_PAUSED);
        // When the timer fires, the text shows "00:00" without the trailing mark, the dialog
        // closes and the preference is cleared.
        assertEquals("00:00", time.getText().toString());
        assertFalse(dialog.isShowing());
        assertFalse(AppPreferences.isOffTimerEnabled(app));
    }

    @Test
    public void playerPausesByItselfWhenSliderTimerRunsOutWithDialogClosed() throws Exception {
        NowPlayingActivity activity = playAndOpen(null);
        shadowOf(activity).clickMenuItem(R.id.action_timer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A radio choice is made first so the test can check that moving the slider unchecks it.
        dialog.findViewById(R.id.radio1).performClick();

        SeekBar slider = dialog.findViewById(R.id.seekBar);
        // The dialog's listener is called around setProgress as a user drag would call it; the
        // stored value of 2 minutes and the "02:00'" text follow from stopping the drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(2);
        listener.onStopTrackingTouch(slider);
        assertEquals("02:00'", ((TextView) dialog.findViewById(R.id.time)).getText().toString());
        assertEquals(2, AppPreferences.getOffTimer(app));
        assertFalse(((RadioButton) dialog.findViewById(R.id.radio1)).isChecked());

        // The dialog is dismissed before the countdown ends, so the pause after the second minute
        // cannot come from the dialog; one minute in, playback is still running.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor("paused by the player's check", () -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(AppPreferences.isOffTimerEnabled(app));
    }
}
