/*
 * Drives three screens against the PlaybackService that AppTest creates: the equalizer item on the
 * now-playing screen, the four rows of the settings list, and the video screen. Each test starts
 * playback through playAndOpen or builds the activity directly. It then clicks, lets the main
 * looper run and checks toasts, started intents, preferences or views. The install helper
 * registers another app's activity with the shadow package manager, so an intent that could not
 * resolve earlier resolves afterwards. With checkActivities(true), this lets one test cover both
 * the failing path and the working path.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NonstopPlayerActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.SettingsActivity;

import java.io.File;

import catalogue.CatalogueServer;
import host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.SearchSuggestStore;

/** The equalizer, the settings and the video screen. */
public class ScreensTest extends AppTest {

    /** Installs an activity that handles the filter, as another app would. */
    private void install(String name, IntentFilter filter) throws Exception {
        // The package and class are arbitrary; the component only has to exist so that the filter
        // below can be attached to it.
        ComponentName component = new ComponentName("other.app", "other.app." + name);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // Implicit intents passed to startActivity carry the default category, so without it the
        // filter would not match and the intent would stay unresolvable.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void equalizerOpensEffectPanelWithPlayersSession() throws Exception {
        // Unresolvable intents fail as on a device.
        shadowOf(app).checkActivities(true);
        // Plays song0000001 with no art path and waits for STATE_PLAYING, so the player already
        // has an audio session when the menu item is clicked.
        NowPlayingActivity activity = playAndOpen(null);
        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        // With no handler installed, nothing is started and the screen reports the failure with a
        // toast.
        assertEquals(app.getString(R.string.label_equalizer_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("Equalizer", new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL));
        shadowOf(activity).clickMenuItem(R.id.action_equalizer);
        Intent panel = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        // The session id is read from the preferences with 0 as the default. It must be nonzero
        // and equal to the extra, which ties the panel to the player that is actually playing.
        int session = AppPreferences.getAudioSessionId(app, 0);
        assertNotEquals(0, session);
        assertEquals(session, panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
    }

    @Test
    public void settingsClearHistorySendFeedbackShowVersionAndStoreAutoNext() throws Exception {
        shadowOf(app).checkActivities(true);
        // Seeds one suggestion so the clear-history row has something to remove, both from memory
        // and from the cache file.
        SearchSuggestStore.getInstance().save(app, "old query");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        // Lets the queued layout run so the RecyclerView has bound holders for positions 0 to 3;
        // findViewHolderForAdapterPosition returns null for rows that are not bound.
        idle();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Rows are addressed by position below: 0 clears history, 1 sends feedback, 2 shows the
        // about dialog and 3 toggles auto-next on error.
        assertEquals(4, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(SearchSuggestStore.getInstance().getSuggestions().isEmpty());
        // Clearing must also delete the file, not only empty the in-memory list.
        assertFalse(new File(app.getCacheDir(), "searchsuggest.dat").exists());
        assertEquals(app.getString(R.string.toast_cleared_cache), ShadowToast.getTextOfLatestToast());

        // No mail app: every way fails and a toast says so; with one, the mail goes to it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(app.getString(R.string.toast_error_email), ShadowToast.getTextOfLatestToast());
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addDataType("message/rfc822");
        install("Mail", mail);
        // The same row is clicked again now that a matching mail activity exists.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the start of the subject is fixed: the app name, directly followed by the version
        // and an opening bracket. What comes after is not checked.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(app.getString(R.string.app_name) + "1.5.0(1): ["));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(texts(about.getWindow().getDecorView()).contains(app.getString(R.string.app_name)));

        // Auto-next is off in fresh preferences, so one click must switch it on.
        assertFalse(AppPreferences.isAutoNextOnError(app));
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(AppPreferences.isAutoNextOnError(app));
    }

    @Test
    public void videoScreenPlaysSongsVideoAndPausesAudio() throws Exception {
        NowPlayingActivity activity = playAndOpen(null);
        shadowOf(activity).clickMenuItem(R.id.action_video);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NonstopPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the id of the playing song, which is the first song of the queue built
        // by playAndOpen.
        assertEquals("song0000001", intent.getStringExtra(Intent.EXTRA_UID));

        // Building the video screen pauses the audio session. Both the pause and the address
        // lookup can finish only after several looper passes, hence the waitFor calls.
        NonstopPlayerActivity player = Robolectric.buildActivity(NonstopPlayerActivity.class, intent).setup().get();
        waitFor("audio paused", () -> state() == PlaybackStateCompat.STATE_PAUSED);
        final VideoView video = player.findViewById(R.id.video_view);
        waitFor("video address", () -> shadowOf(video).getVideoURIString() != null);
        // The video address is the same URL the catalogue server serves for the song's audio,
        // built from its base URL and the song id.
        assertEquals(CatalogueServer.baseUrl() + "audio/song0000001.wav", shadowOf(video).getVideoURIString());

        // A video the stream server does not know ends in a toast.
        intent.putExtra(Intent.EXTRA_UID, "unknown0001");
        // The same intent object is reused with a new id, and a second activity is built from it.
        final NonstopPlayerActivity missing = Robolectric.buildActivity(NonstopPlayerActivity.class, intent).setup().get();
        // The progress view going to GONE marks that the lookup has finished, whatever its
        // outcome.
        waitFor("not found", () -> missing.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.toast_video_not_found), ShadowToast.getTextOfLatestToast());
        // No address was ever set on this activity's video view.
        assertNull(shadowOf((VideoView) missing.findViewById(R.id.video_view)).getVideoURIString());
    }
}
