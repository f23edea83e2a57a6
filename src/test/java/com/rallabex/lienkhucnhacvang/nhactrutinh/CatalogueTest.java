/*
 * Runs the main and search screens against the local CatalogueServer, whose per-path request
 * counters show how many pages each action fetched. The tests begin with an http catalogue key,
 * and pointSettingsAt switches the saved settings to a Data API key. The helpers wait for
 * asynchronous loads, force a layout so that view holders exist, and read rows straight from
 * ItemAdapter. A TrackRecord row carries its video title in getArtist, and ExtendedRecord rows are
 * left out of titles. checkHome is the shared check of the three-tile home layout, used after the
 * first load, after a refresh and when the server is down.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.MainActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.SearchActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.HomepageTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SearchTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SongsTabView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import catalogue.CatalogueServer;
import host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.ExtendedRecord;
import unnamed.ItemAdapter;
import unnamed.NamePair;
import unnamed.TrackRecord;

/**
 * The home tab (http key, Data API key, pull to refresh, server down → cached page) and search
 * (paging by scrolling, suggestions, blacklist), a home header opening its playlist, and the Songs
 * tab listing the default playlist.
 */
public class CatalogueTest extends AppTest {

    /**
     * Titles of the default playlist, in the order the Songs tab must list them, with no repeats.
     */
    private static final List<String> GOLDEN_OLDIES = Arrays.asList("Golden Autumn Evening", "Rain on the Old Street",
            "The River Remembers", "Letters from the Village", "Moonlight over the Harbour", "Golden Fields at Dusk",
            "Last Train Home", "Golden Memories Medley");
    /**
     * Titles of the "Evening ballads" tile, shown in its album row and in the playlist its header
     * opens.
     */
    private static final List<String> BALLADS = Arrays.asList("Quiet Night Ballad", "Faded Photograph",
            "Spring Returns Again", "Rain on the Old Street", "Moonlight over the Harbour");
    /**
     * Titles of the last home tile, "Duets", whose songs are the home list's own song rows.
     */
    private static final List<String> DUETS = Arrays.asList("Two Hearts, One Song", "Duet by the Lake",
            "Promise of the Golden Bridge", "The River Remembers");

    @Test
    public void homeTabWithHttpKeyShowsSliderRowsAndLastTileAndRefreshes() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = screen.get();
        HomepageTabView home = find(main.getWindow().getDecorView(), HomepageTabView.class);
        RecyclerView list = homeList(home);
        checkHome(list);
        // Slider from the row at adapter position 0; its listener count is the baseline that the
        // refresh must not raise.
        ViewPager slider = find(list.findViewHolderForAdapterPosition(0).itemView, ViewPager.class);
        int sliderListeners = pageListeners(slider);

        // The Songs tab lists the default playlist once, also after its next-page load.
        assertEquals(GOLDEN_OLDIES, titles(songsList(find(main.getWindow().getDecorView(), SongsTabView.class))));

        // Pull to refresh fetches the three tiles again despite the fresh cache, and stops the spinner.
        int before = CatalogueServer.requests("/api/playlist");
        SwipeRefreshLayout refresh = find(home, SwipeRefreshLayout.class);
        // The spinner is set on first and the listener is called as a pull would call it, so the
        // wait below ends only when the refresh code turns the spinner off.
        refresh.setRefreshing(true);
        refreshListener(refresh).onRefresh();
        waitFor("refresh", () -> !refresh.isRefreshing());
        // The count was taken just before the refresh, and one playlist request per tile gives
        // exactly three more.
        assertEquals(before + 3, CatalogueServer.requests("/api/playlist"));
        // After the refresh the home must look the same, and the slider must not have gained a
        // page listener from the rebind.
        checkHome(list);

        // The rebound slider keeps one timer: a page every 3 s, and none once the screen is gone.
        assertEquals(sliderListeners, pageListeners(slider));
        int page = slider.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of main-looper time move the slider one page on, wrapping after the fifth
        // page: page 4 becomes 0.
        assertEquals((page + 1) % 5, slider.getCurrentItem());
        // Destroying the screen must stop the timer: seven more seconds, enough for two ticks,
        // leave the page where it was.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals((page + 1) % 5, slider.getCurrentItem());
    }

    @Test
    public void homeTabWithDataApiKeyReadsPlaylistItemsAndStatistics() throws Exception {
        // Switches the saved settings to a Data API key before the screen reads them.
        CatalogueServer.pointSettingsAt(app, CatalogueServer.DATA_API_KEY);
        int videos = CatalogueServer.requests("/youtube/v3/videos");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = homeList(find(main.getWindow().getDecorView(), HomepageTabView.class));
        checkHome(list);
        // A rise in videos requests shows that statistics were fetched for the playlist items.
        assertTrue(CatalogueServer.requests("/youtube/v3/videos") > videos);

        // Statistics and ISO-8601 durations reach the rows: "Two Hearts, One Song" is 256 s, 1,204,500 views.
        TrackRecord first = item(list, "Two Hearts, One Song");
        // Durations are kept in milliseconds: the 256 s read from the ISO-8601 value become
        // 256000.
        assertEquals(256000L, first.getDuration());
        // The view count lands in getSize.
        assertEquals(1204500, first.getSize());
        assertEquals(10980, first.getCount());

        // The Songs tab's next-page load does not add the first page again.
        assertEquals(GOLDEN_OLDIES, titles(songsList(find(main.getWindow().getDecorView(), SongsTabView.class))));
    }

    @Test
    public void serverDownShowsCachedPages() throws Exception {
        // The port is kept so the server can return at the address the settings point to.
        int port = CatalogueServer.port();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        checkHome(homeList(find(first.getWindow().getDecorView(), HomepageTabView.class)));
        // Visiting both tabs while the server is up fills the cache with their pages.
        songsList(find(first.getWindow().getDecorView(), SongsTabView.class));

        CatalogueServer.stop();
        try {
            // Every cached page has expired, so the network is tried first and fails.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("CACHE_TIMEOUT", 1).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // The same checks as with the server up must pass from cached pages alone.
            checkHome(homeList(find(main.getWindow().getDecorView(), HomepageTabView.class)));
            assertEquals(GOLDEN_OLDIES, titles(songsList(find(main.getWindow().getDecorView(), SongsTabView.class))));
        } finally {
            // Restarted in finally, so a failed assertion does not leave later tests without a
            // server.
            CatalogueServer.start(port);
        }
    }

    @Test
    public void searchListsResultsPagesOnScrollAndSavesTheQuery() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        int searches = CatalogueServer.requests("/api/search");
        // search() types the query, sends the search action and waits for the results list.
        RecyclerView list = search(search, "golden");
        // "golden" matches 11 songs; the JSON API gives 10 a page.
        assertEquals(10, list.getAdapter().getItemCount());
        // The rows that the adapter reports as inserted and removed add up to its count.
        final int[] reported = {10};
        // Counting starts from the 10 rows already shown; after the second page, the insert and
        // remove notices must net to 11, so a row added and later removed cancels out.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                reported[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                reported[0] -= count;
            }
        });
        // The query cost exactly one search request.
        assertEquals(searches + 1, CatalogueServer.requests("/api/search"));
        // The submitted query is saved and offered first by the suggestion adapter.
        assertEquals("golden", ((AutoCompleteTextView) search.findViewById(R.id.query)).getAdapter().getItem(0));

        // Scrolling to the end is what loads the next page.
        scrollToEnd(list);
        // The wait ends only when there are 11 rows and the last one is a song, not an
        // ExtendedRecord.
        waitFor("second page", () -> list.getAdapter().getItemCount() == 11 && !(last(list) instanceof ExtendedRecord));
        assertEquals(searches + 2, CatalogueServer.requests("/api/search"));
        assertEquals("Promise of the Golden Bridge", titles(list).get(10));
        // 11 means the adapter's change notices match its real count.
        assertEquals(11, reported[0]);
        scrollToEnd(list);
        // Scrolling again must bring the new row on screen, so it was bound and not only stored.
        assertTrue(texts(list).contains("Promise of the Golden Bridge"));
    }

    @Test
    public void searchFiltersTheBlacklistWithEitherApiAndDataApiPagesByToken() throws Exception {
        // The lower-case words must remove titles containing "Medley" and "Duet", so matching
        // ignores case.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEYWORD_BLACKLIST", "medley,duet").commit();
        List<String> json = titles(search(Robolectric.buildActivity(SearchActivity.class).setup().visible().get(), "golden"));
        assertEquals(8, json.size());
        assertFalse(json.contains("Golden Memories Medley") || json.contains("Duet by the Lake"));

        // Same blacklist, now with the Data API, whose pages hold 10 results and move on by page
        // token.
        CatalogueServer.pointSettingsAt(app, CatalogueServer.DATA_API_KEY);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        RecyclerView list = search(search, "golden");
        // Of the first 10 results, "Golden Memories Medley" and "Duet by the Lake" are left out.
        assertEquals(Arrays.asList("Golden Autumn Evening", "Rain on the Old Street", "The River Remembers",
                "Letters from the Village", "Moonlight over the Harbour", "Golden Fields at Dusk", "Last Train Home",
                "Two Hearts, One Song"), titles(list));

        scrollToEnd(list);
        // The second page adds one song after the 8 kept from the first, giving 9 rows.
        waitFor("second page", () -> list.getAdapter().getItemCount() == 9 && !(last(list) instanceof ExtendedRecord));
        assertEquals("Promise of the Golden Bridge", titles(list).get(8));
    }

    @Test
    public void homeHeaderOpensTheSongsOfItsPlaylist() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = homeList(find(main.getWindow().getDecorView(), HomepageTabView.class));
        // Position 1 is the "Evening ballads" header, as checkHome asserts.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the started intent, so it gets the header's extras.
        SearchActivity songs = Robolectric.buildActivity(SearchActivity.class, next).setup().visible().get();
        assertEquals("Evening ballads", songs.getSupportActionBar().getTitle());
        // Opened for a playlist, the screen hides its query box and lists the songs in a
        // SongsTabView.
        assertEquals(View.GONE, songs.findViewById(R.id.query).getVisibility());
        assertEquals(BALLADS, titles(songsList(find(songs.getWindow().getDecorView(), SongsTabView.class))));
    }

    /** Slider of the first tile, header and album row of the middle one, header and songs of the last. */
    private void checkHome(RecyclerView list) {
        ItemAdapter<?> adapter = (ItemAdapter<?>) list.getAdapter();
        // The items at positions 1 and 4 are NamePair headers whose getFirst is the tile title.
        assertEquals("Evening ballads", ((NamePair) adapter.getItem(1)).getFirst());
        assertEquals("Duets", ((NamePair) adapter.getItem(4)).getFirst());
        // Only the last tile's songs are song rows of the home list itself; the middle tile's
        // songs sit inside its album row.
        assertEquals(DUETS, titles(list));

        ViewPager slider = find(list.findViewHolderForAdapterPosition(0).itemView, ViewPager.class);
        // At most five pages.
        assertEquals(5, slider.getAdapter().getCount());
        RecyclerView albums = find(list.findViewHolderForAdapterPosition(2).itemView, RecyclerView.class);
        assertEquals(BALLADS, titles(albums));
        // texts() confirms that the album row drew its first song and does not merely hold it.
        assertTrue(texts(albums).contains(BALLADS.get(0)));
    }

    private RecyclerView homeList(HomepageTabView home) {
        waitFor("home rows", () -> find(home, RecyclerView.class) != null);
        RecyclerView list = find(home, RecyclerView.class);
        // Lays out after idling, so rows that were just loaded get view holders.
        layout(list);
        return list;
    }

    /** Waits for the tab's list and its next-page load after the first page. */
    private RecyclerView songsList(View tab) {
        // Waits until the list exists and its last row is no longer an ExtendedRecord.
        waitFor("songs", () -> find(tab, RecyclerView.class) != null && !(last(find(tab, RecyclerView.class)) instanceof ExtendedRecord));
        RecyclerView list = find(tab, RecyclerView.class);
        layout(list);
        return list;
    }

    private RecyclerView search(SearchActivity search, String query) {
        AutoCompleteTextView queryView = search.findViewById(R.id.query);
        queryView.setText(query);
        queryView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchTabView results = find(search.getWindow().getDecorView(), SearchTabView.class);
        waitFor("results", () -> find(results, RecyclerView.class) != null);
        RecyclerView list = find(results, RecyclerView.class);
        layout(list);
        return list;
    }

    /** Drags the list up, slowly so that it does not fling, until it cannot scroll further. */
    private void scrollToEnd(RecyclerView list) {
        // Each pass presses 5 px above the bottom and moves up in 10 steps of (height − 10)/10,
        // 200 ms apart, which ends 5 px from the top.
        float x = list.getWidth() / 2f;
        while (list.canScrollVertically(1)) {
            long t = SystemClock.uptimeMillis();
            float y = list.getHeight() - 5;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                y -= (list.getHeight() - 10) / 10f;
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            // A move at the same spot 5 s later brings the velocity to zero, so the up event
            // starts no fling.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, y, 0));
            // Lets any load started by the drag run before the list is asked again whether it can
            // scroll.
            idle();
        }
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
    }

    private void layout(RecyclerView list) {
        idle();
        // Re-measures at the current size and lays out at the current bounds, so RecyclerView
        // binds rows for data that arrived since the last layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private static Object last(RecyclerView list) {
        return ((ItemAdapter<?>) list.getAdapter()).getItem(list.getAdapter().getItemCount() - 1);
    }

    /**
     * Returns the first TrackRecord whose getArtist equals title, and fails the test if there is
     * none.
     */
    private static TrackRecord item(RecyclerView list, String title) {
        for (Object item : ((ItemAdapter<?>) list.getAdapter()).getItems()) {
            if (item instanceof TrackRecord && title.equals(((TrackRecord) item).getArtist())) {
                return (TrackRecord) item;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The video titles of the list's song rows, in order. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (Object item : ((ItemAdapter<?>) list.getAdapter()).getItems()) {
            // An ExtendedRecord is also a TrackRecord, so it has to be excluded explicitly.
            if (item instanceof TrackRecord && !(item instanceof ExtendedRecord)) {
                titles.add(((TrackRecord) item).getArtist());
            }
        }
        return titles;
    }

    private static int pageListeners(ViewPager pager) throws Exception {
        // Reads ViewPager's private listener list by reflection, so the field name must match the
        // support library in use.
        Field field = ViewPager.class.getDeclaredField("mOnPageChangeListeners");
        field.setAccessible(true);
        return ((List<?>) field.get(pager)).size();
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        // Reads the private listener that a pull would call, so a refresh can start without a
        // drag.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(layout);
    }
}
