/*
 * Drives the real screens under Robolectric and checks ad behaviour only through messages logged
 * under the "AdLog" tag. The first test sets all three interstitial units, taps a song, and checks
 * that playback starts while each network is asked in turn and answers no fill. It then clears the
 * units and checks that a skip still plays another song without asking any network again. The
 * second test queues one song and checks the disc page after its cover ad fails. unsetAdUnits also
 * runs after every test, so the static AdConfig units never carry into the next test.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.appsupport.internal.ads.AdConfig;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.MainActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SongsTabView;

import java.util.ArrayList;
import java.util.List;

import catalogue.CatalogueServer;
import host.AppTest;
import unnamed.PlayQueue;
import unnamed.TrackRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * An interstitial is tried before play and skip and the action still runs, walking the
 * AdMob / Audience Network / DFP chain when ad units are set; the disc view keeps the disc when its
 * cover ad fails.
 */
public class AdsTest extends AppTest {

    @After
    public void unsetAdUnits() {
        AdConfig.admInterstitialId = null;
        AdConfig.fanInterstitialPlacement = null;
        AdConfig.dfpInterstitialId = null;
    }

    /**
     * Collects the messages under the "AdLog" tag in the order ShadowLog holds them.
     */
    private static List<String> adLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdLog")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The stand-in interstitials' answers, in order. */
    private static List<String> noFills() {
        // Keeps only the interstitial no-fill answers, so a repeated or skipped network would
        // change this list.
        List<String> messages = new ArrayList<>();
        for (String message : adLog()) {
            if (message.endsWith("Interstitial: no fill")) messages.add(message);
        }
        return messages;
    }

    @Test
    public void tapPlaysAndSkipRunsAfterTheInterstitialFallsBack() throws Exception {
        AdConfig.admInterstitialId = "adm-unit";
        AdConfig.fanInterstitialPlacement = "fan-placement";
        AdConfig.dfpInterstitialId = "dfp-unit";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The pager was switched to page 1 just before, and the Songs tab is then found under the
        // decor view.
        final SongsTabView songs = find(main.getWindow().getDecorView(), SongsTabView.class);
        // Waits until the adapter has more than one row, not just one.
        waitFor("song rows", () -> find(songs, RecyclerView.class) != null
                && find(songs, RecyclerView.class).getAdapter().getItemCount() > 1);
        RecyclerView list = find(songs, RecyclerView.class);
        // An exact 480 by 800 measure and layout make the list bind its first rows, so
        // getChildAt(0) returns a row to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        row.performClick();
        idle();

        // The tap must both open NowPlayingActivity and start playback through the service's
        // session.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), next.getComponent().getClassName());
        final MediaControllerCompat controller = new MediaControllerCompat(app, service.getSessionToken());
        waitFor("the tapped song playing", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        String first = controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        // The playing title must be one of the texts on the tapped row, which ties playback to
        // this tap.
        assertTrue(texts(row).contains(first));
        // Each network of the chain was asked in turn and had no fill.
        waitFor("the DFP failure", () -> adLog().contains("DFP interstitial failed: No fill"));
        List<String> chain = List.of("AdmInterstitial: no fill", "FanInterstitial: no fill", "DfpInterstitial: no fill");
        // Waiting first for the last network's failure means the chain has finished; one no-fill
        // per network, in this order, shows the fallback ran once from first to last.
        assertEquals(chain, noFills());

        // Without ad units no network is asked, and the skip runs at once.
        unsetAdUnits();
        // All units are now null, so the skip must run without any network being asked.
        main.findViewById(R.id.btnNext).performClick();
        waitFor("the skip", () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && !first.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        // The log records that the placement was not configured, and the unchanged no-fill list
        // below shows no network was asked again.
        assertTrue(adLog().contains("FAN interstitial failed: Ad placement is not configured"));
        assertEquals(chain, noFills());
    }

    @Test
    public void discStaysVisibleAfterItsCoverAdFails() {
        TrackRecord song = new TrackRecord();
        song.setTitle("song0000001");
        song.setArtist("Golden Autumn Evening");
        song.setPath(CatalogueServer.baseUrl() + "art/song0000001.jpg");
        // The queue is set before the screen is built, so NowPlayingActivity shows this song when
        // it is created.
        PlayQueue.getInstance().setQueue(new ArrayList<>(List.of(song)), 0);

        NowPlayingActivity screen = Robolectric.buildActivity(NowPlayingActivity.class).setup().visible().get();
        // On the disc page the cover ad is the only view ad asked for.
        waitFor("the cover ad's failure", () -> adLog().contains("Ad failed: no fill"));
        // A failed cover ad must leave the page as it was: the disc shown and the ad container
        // gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.parentDiscview).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.parentAdview).getVisibility());
    }
}
