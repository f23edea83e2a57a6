/*
 * Builds the home tab, a list of sections made from the stored playlist tiles, each filled with
 * YouTube playlist songs read through a time-based cache. fetchItems tries each API key until
 * loadSection yields a usable result, and loadSection fills featuredSongs and songsByKey, which
 * the HomeAdapter reads back through its callbacks when it binds rows. Tapping a section header
 * opens the search screen, and tapping a song builds a play queue and starts playback, possibly
 * after an ad, with a buffering snackbar driven by playback state. A swipe sets forceRefresh so
 * every cache counts as expired, reruns fetchItems on a worker thread and posts the new rows to
 * the UI thread.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.appsupport.internal.ads.AdCallback;
import com.android.appsupport.internal.ads.NativeAdListener;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.SearchActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.SuperActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.BasePlaybackFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.QuickPlaybackControlsFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.TileStore;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActivityWindowUtils;
import unnamed.AdItem;
import unnamed.AdOptions;
import unnamed.AppPreferences;
import unnamed.BaseRecord;
import unnamed.DimensionUtils;
import unnamed.HashUtils;
import unnamed.HomeAdapter;
import unnamed.ImageConfig;
import unnamed.ItemAdapter;
import unnamed.ListUtils;
import unnamed.MediaBottomSheet;
import unnamed.NamePair;
import unnamed.NameTriple;
import unnamed.NetworkUtils;
import unnamed.PlaylistDatabase;
import unnamed.PlayQueue;
import unnamed.Preferences;
import unnamed.SimpleRecord;
import unnamed.TextItem;
import unnamed.ThumbnailUrls;
import unnamed.TrackRecord;
import unnamed.YouTubeUrls;
import unnamed.YoutubeApi;

public class HomepageTabView extends AbstractTabView<BaseRecord>
        implements SwipeRefreshLayout.OnRefreshListener,
        BasePlaybackFragment.PlaybackListener, ItemAdapter.OnItemClickListener {

    /**
     * Null until showItems runs, hence the null checks in onItemClick and onMessageEvent.
     */
    private HomeAdapter adapter;
    /**
     * Looked up in showItems. While it is null, playSongAt does nothing after its network check.
     */
    private QuickPlaybackControlsFragment playbackControls;
    /**
     * Set by onRefresh and read by isCacheExpired. It is cleared only when loadSection runs to its
     * end, so an early null return leaves it set for the next API key.
     */
    private boolean forceRefresh = false;
    /**
     * The 52 default is replaced in the constructor by a dimension in pixels, and it is used as
     * the native ad icon size.
     */
    private int iconSize = 52;

    private SwipeRefreshLayout refreshLayout;

    /**
     * One instance is added to every loaded list, so all lists share the same ad row and its
     * headerBound flag.
     */
    private final AdHeaderItem adHeaderItem = new AdHeaderItem();
    private final AdSongItem adSongItem = new AdSongItem();
    private Snackbar snackbar;

    /**
     * Keyed by playlist id. It is written on the loading thread and read on the UI thread by
     * getListItems, and each load overwrites the entry for the same id.
     */
    private Map<String, ArrayList<TrackRecord>> songsByKey = new ConcurrentHashMap<String, ArrayList<TrackRecord>>();
    /**
     * Replaced as a whole by loadSection, never changed in place, and returned as is to the
     * adapter's slider.
     */
    private ArrayList<TrackRecord> featuredSongs = new ArrayList<TrackRecord>();

    public HomepageTabView(Activity activity) {
        super(activity);
        // Read before loading so that the ad options built during binding get the real size.
        iconSize = DimensionUtils.getDimensionPixelSize(activity,  R.dimen.design_icon_size_normal);
        registerEventBus();
        getData();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterEventBus();
    }

    /**
     * Stops at the first key whose records are non-empty while featuredSongs and songsByKey are
     * also non-empty. Otherwise it returns the last key's result, which may be null. For example,
     * with keys A and B, if A's slider fetch is empty, loadSection returns null and B is tried.
     * With no keys at all, the result is null. Both shared fields keep values from earlier
     * successful loads, so they can pass the check on their own.
     */
    @Override
    protected ArrayList<BaseRecord> fetchItems() {
        String[] apiKeys = YouTubeUrls.getApiKeys(activity);
        ArrayList<BaseRecord> records = null;
        for (String key : apiKeys) {
            records = loadSection(key);
            if (records != null && !records.isEmpty() && featuredSongs != null && !featuredSongs.isEmpty()
                    && songsByKey != null && !songsByKey.isEmpty()) {
                break;
            }
        }

        return records;
    }

    /**
     * Turns the tile list into rows by position. Tile 0 gives a slider placeholder backed by
     * featuredSongs, each middle tile gives a header plus a TextItem keyed to its songs in
     * songsByKey, and the last tile gives the ad row, a header and its songs inline. With 4 tiles
     * the rows are slider, header1, text1, header2, text2, ad, header3, then song rows. No tiles
     * gives an empty list, and an empty slider or middle section gives null.
     */
    protected ArrayList<BaseRecord> loadSection(String apiKey) {
        final ArrayList<BaseRecord> results = new ArrayList<BaseRecord>();
        final ArrayList<NameTriple> listPlaylist = TileStore.loadTiles(activity);
        if (listPlaylist != null && !listPlaylist.isEmpty()) {
            for (int i = 0; i < listPlaylist.size(); i++) {
                NameTriple playlist = listPlaylist.get(i);
                if (i == 0) {
                    ArrayList<TrackRecord> songItems;
                    // HTTP keys go through the JSON path with an int limit and are trimmed to that
                    // limit. Other keys go through the playlist-items parser with a string limit.
                    if (YouTubeUrls.isHttpUrl(apiKey)) {
                        songItems = fetchSongsLimited(playlist.getFirst(), 20, apiKey);
                    } else {
                        songItems = fetchSongs(playlist.getFirst(), "20", apiKey);
                    }
                    // Assigned after the emptiness check, so a key without slider songs keeps the
                    // slider that the shown rows use.
                    if (songItems == null || songItems.isEmpty()) return null;
                    this.featuredSongs = songItems;
                    results.add(new SimpleRecord());
                } else if (i < listPlaylist.size() - 1) {
                    ArrayList<TrackRecord> songItems;
                    if (YouTubeUrls.isHttpUrl(apiKey)) {
                        songItems = fetchSongsLimited(playlist.getFirst(), 10, apiKey);
                    } else {
                        songItems = fetchSongs(playlist.getFirst(), "10", apiKey);
                    }
                    // The header is added before the emptiness check, but an empty section returns
                    // null and the whole list is dropped. Songs stored for earlier sections in
                    // this call stay in songsByKey.
                    results.add(new NamePair(playlist.getSecond(), playlist.getFirst()));
                    if (songItems == null || songItems.isEmpty()) return null;
                    songsByKey.put(playlist.getFirst(), songItems);
                    TextItem textItem = new TextItem();
                    // The text is the playlist id, the same key songsByKey uses, so the adapter
                    // can find this section's songs.
                    textItem.setText(playlist.getFirst());
                    results.add(textItem);
                } else {
                    results.add(adHeaderItem);

                    results.add(new NamePair(playlist.getSecond(), playlist.getFirst()));

                    ArrayList<TrackRecord> songItems;
                    if (YouTubeUrls.isHttpUrl(apiKey)) {
                        songItems = fetchSongsLimited(playlist.getFirst(), 20, apiKey);
                    } else {
                        // This path asks for 10 songs, while the HTTP path above asks for 20.
                        songItems = fetchSongs(playlist.getFirst(), "10", apiKey);
                    }
                    // An empty last section still keeps its ad row and header.
                    if (songItems != null && !songItems.isEmpty()) {
                        results.addAll(songItems);
                    }
                }
            }
        }

        forceRefresh = false;
        return results;
    }

    /**
     * The adapter callbacks read featuredSongs and songsByKey each time they are called, so they
     * return the newest load's songs. The fragment lookup ends by registering this view for
     * playback state changes.
     */
    @Override
    protected void showItems(ArrayList<BaseRecord> items) {
        super.showItems(items);

        final LayoutInflater inflater = activity.getLayoutInflater();
        View rootView = inflater.inflate(R.layout.layout_recycleview, this, false);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_primary);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        adapter = new HomeAdapter(activity, items) {

            @Override
            protected void onSongClick(TrackRecord songItem) {
                if (songItem == null) {
                    return;
                }
                MediaBottomSheet.showMenu(getFragmentActivity(), songItem);
            }

            @Override
            protected ArrayList<TrackRecord> getSliderItems() {
                return featuredSongs;
            }

            @Override
            protected ArrayList<TrackRecord> getListItems(String key) {
                if (songsByKey != null && songsByKey.containsKey(key)) {
                    return songsByKey.get(key);
                }
                return null;
            }

            @Override
            protected void onListItemClick(ArrayList<TrackRecord> items, int position) {
                playSongAt(items, position);
            }
        };

        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        setGravity(Gravity.TOP);
        addView(rootView);

        // If the fragment is missing, playbackControls is null; if it is of another type, the cast
        // throws and the field keeps its old value.
        try {
            playbackControls = (QuickPlaybackControlsFragment) getFragmentActivity()
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_quick_playback_controler);
            if (playbackControls != null) {
                playbackControls.addPlaybackListener(this);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRefresh() {
        forceRefresh = true;
        reloadSongs();
    }

    /**
     * For a header row, EXTRA_TITLE gets the tile's second value and EXTRA_TEXT the playlist id,
     * because NamePair was built with the two in swapped order, and the request code is 10. A song
     * row starts playback, and other rows are ignored.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (adapter != null) {
            BaseRecord item = adapter.getItem(position);
            if (item instanceof NamePair) {
                NamePair card = (NamePair) item;
                activity.startActivityForResult(new Intent(activity, SearchActivity.class)
                                .putExtra(Intent.EXTRA_TITLE, card.getFirst())
                                .putExtra(Intent.EXTRA_TEXT, card.getSecond())
                                .putExtra("android.intent.extra.TYPE", 4)
                        , 10);
            } else if (item instanceof TrackRecord) {
                TrackRecord song = (TrackRecord) adapter.getItem(position);
                playItem(song);
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }


    /**
     * Other states leave the snackbar as it is, and any failure in showing or dismissing it is
     * ignored.
     */
    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        ensureBufferingSnackbar();
        if (snackbar != null) {
            try {
                // The buffering message is hidden once playback starts or fails
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_ERROR) {
                    snackbar.dismiss();
                } else if (state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    if (!snackbar.isShown()) {
                        snackbar.show();
                    }
                }
            } catch (Throwable ex) {
            }
        }
    }

    @Override
    public void onSongChanged(TrackRecord song) {

    }

    /**
     * Only TrackRecord rows count, so the queue is the inline songs in display order and the index
     * is taken within that list. For rows slider, header, text, ad, header, s1, s2, s3, a tap on
     * s2 gives the queue [s1, s2, s3] and position 1.
     */
    private void playItem(BaseRecord item) {
        if (item != null) {
            ArrayList<TrackRecord> items = new ArrayList<TrackRecord>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                BaseRecord record = adapter.getItem(i);
                if (record instanceof TrackRecord) {
                    items.add((TrackRecord) record);
                }
            }

            playSongAt(items, PlayQueue.getInstance().indexOf(items, (TrackRecord) item));
        }
    }

    /**
     * Steps run in order: network check, mini-player display, controller and transport checks,
     * queue replacement, then play. The display updates even when no controller exists, in which
     * case nothing plays. The queue is replaced before play() is called on either path, and the
     * recent-song record is saved after play.
     */
    private void playSongAt(final ArrayList<TrackRecord> items, final int position) {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        final TrackRecord song = items.get(position);
        if (playbackControls != null) {
            playbackControls.updateDisplay(song.getArtist(), song.getAlbum(), song.getPath());
            if (playbackControls.getMediaController() == null) {
                return;
            }

            final MediaControllerCompat.TransportControls controls
                    = playbackControls.getMediaController().getTransportControls();
            if (controls == null) {
                return;
            }

            PlayQueue.getInstance().clear();
            PlayQueue.getInstance().setQueue(items, position);
            ensureBufferingSnackbar();
            // Only a SuperActivity host delays playback until its ad flow finishes. Other hosts
            // play at once.
            if (activity instanceof SuperActivity) {
                ((SuperActivity) activity).runAfterAd(new AdCallback() {
                    @Override
                    public void onAdFinished() {
                        NowPlayingActivity.start(activity, false);
                        controls.play();

                        saveSong(song);
                    }
                });
            } else {
                NowPlayingActivity.start(activity, false);
                controls.play();

                saveSong(song);
            }
        }
    }

    /**
     * The database write runs on a new thread, off the UI thread.
     */
    private void saveSong(final TrackRecord song) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlaylistDatabase.getInstance(activity).addRecent(song);
            }
        }).start();
    }

    /**
     * Created once with indefinite length, so it stays until onPlaybackStateChanged dismisses it.
     * If creation fails, it stays null and the next call tries again.
     */
    private void ensureBufferingSnackbar() {
        if (snackbar == null) {
            try {
                snackbar = Snackbar.make(activity.getWindow().getDecorView(), R.string.label_media_buffering, Snackbar.LENGTH_INDEFINITE);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * The timeout preference defaults to one day, and a zero or negative value also falls back to
     * one day. A missing timestamp reads as 0, which always counts as expired. With a one-day
     * timeout, a cache written 23 hours ago is fresh unless forceRefresh is set.
     */
    private boolean isCacheExpired(String cacheKey) {
        long expireTimeout = Preferences.getLong(activity, "CACHE_TIMEOUT", DateUtils.DAY_IN_MILLIS);
        expireTimeout = expireTimeout > 0 ? expireTimeout : DateUtils.DAY_IN_MILLIS;
        long oldCacheTime = AppPreferences.getLong(activity, cacheKey, 0L);
        return forceRefresh || (System.currentTimeMillis() - oldCacheTime) >= expireTimeout;
    }

    /**
     * The cache key hashes the full URL, so a different limit, playlist or API key has its own
     * entry. When the cache has expired, the network is tried first with stored songs as fallback.
     * When it is fresh, stored songs are used and the network only if none are stored. A
     * successful network result replaces the stored songs and updates their timestamp.
     */
    private ArrayList<TrackRecord> fetchSongs(String playlistId, String limit, String apiKey) {
        // A null playlist id falls back to the default playlist.
        String url = YouTubeUrls.buildPlaylistItemsUrl(limit, playlistId == null ? YouTubeUrls.getDefaultPlaylistId(activity) : playlistId,
                "", apiKey);
        String cacheKey = HashUtils.hash(url);
        ArrayList<TrackRecord> items;
        if (isCacheExpired(cacheKey)) {
            items = YoutubeApi.parsePlaylistItems(url, true, apiKey);
            if (ListUtils.isEmpty(items)) {
                items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            } else {
                PlaylistDatabase.getInstance(activity).deleteTmp(cacheKey);
                PlaylistDatabase.getInstance(activity).addTmpSongs(items, cacheKey);
                AppPreferences.putLong(activity, cacheKey, System.currentTimeMillis());
            }
        } else {
            items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            if (ListUtils.isEmpty(items)) {
                items = YoutubeApi.parsePlaylistItems(url, true, apiKey);
                if (ListUtils.isNotEmpty(items)) {
                    PlaylistDatabase.getInstance(activity).deleteTmp(cacheKey);
                    PlaylistDatabase.getInstance(activity).addTmpSongs(items, cacheKey);
                    AppPreferences.putLong(activity, cacheKey, System.currentTimeMillis());
                }
            }
        }

        return items;
    }

    /**
     * Follows the same cache order as fetchSongs, but parseSongs does the storing. The result is
     * cut to limit: with limit 10 and 25 songs, the first 10 are returned in a new list.
     */
    private ArrayList<TrackRecord> fetchSongsLimited(String playlistId, int limit, String apiKey) {
        String url = YouTubeUrls.buildPlaylistItemsUrl("" + limit,
                playlistId, "", apiKey);
        Log.e("debug", url);
        String cacheKey = HashUtils.hash(url);

        ArrayList<TrackRecord> items;
        if (isCacheExpired(cacheKey)) {
            items = parseSongs(url, cacheKey);
            if (ListUtils.isEmpty(items)) {
                items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            }
        } else {
            items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            if (ListUtils.isEmpty(items)) {
                items = parseSongs(url, cacheKey);
            }
        }

        // Trim the result to the requested number of songs
        if ((ListUtils.isNotEmpty(items) ? items.size() : 0) > limit) {
            final ArrayList<TrackRecord> temps = new ArrayList<TrackRecord>();
            for (int i = 0; i < limit; i++) {
                temps.add(items.get(i));
            }
            items.clear();
            return temps;
        }

        return items;
    }

    /**
     * Returns null when no array or an empty array comes back. Entries that are not objects are
     * skipped, and if all are skipped an empty list is returned and nothing is stored. The fields
     * are stored under other names: title holds the video id, artist the title, album the channel
     * title, size the view count and count the like count.
     */
    private ArrayList<TrackRecord> parseSongs(String url, String cacheKey) {
        final JSONArray results = YoutubeApi.fetchJsonArray(url);
        final int size = results != null ? results.length() : 0;
        if (size > 0) {
            final ArrayList<TrackRecord> records = new ArrayList<TrackRecord>();

            for (int i = 0; i < size; i++) {
                JSONObject object = results.optJSONObject(i);
                if (object != null) {
                    TrackRecord item = new TrackRecord();
                    item.setTitle(object.optString("videoId"));
                    item.setArtist(object.optString("title"));
                    item.setAlbum(object.optString("channelTitle"));
                    item.setDuration(object.optInt("duration"));
                    item.setSize(object.optInt("viewCount"));
                    item.setCount(object.optInt("likeCount"));
                    item.setPath(ThumbnailUrls.getDefaultThumbnail(item.getTitle()));

                    records.add(item);
                }
            }

            if (!records.isEmpty()) {
                PlaylistDatabase.getInstance(activity).deleteTmp(cacheKey);
                PlaylistDatabase.getInstance(activity).addTmpSongs(records, cacheKey);
                AppPreferences.putLong(activity, cacheKey, System.currentTimeMillis());
            }

            return records;
        }

        return null;
    }

    /**
     * A failed fetch leaves songs null. Only a non-empty result replaces the rows, and the spinner
     * stops either way. If the activity has finished, nothing is posted and the spinner is left as
     * is.
     */
    private void reloadSongs() {
        new Thread(new Runnable() {

            // Carries the result from the worker thread to the UI runnable below.
            ArrayList<BaseRecord> songs;

            @Override
            public void run() {
                try {
                    this.songs = fetchItems();
                } catch (Throwable ex) {
                }

                if (!ActivityWindowUtils.isFinishedOrDestroyed(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (songs != null && !songs.isEmpty()) {
                                try {
                                    adapter.clearItems();
                                    adapter.addItems(songs);
                                    adapter.notifyDataSetChanged();
                                } catch (Throwable ex) {
                                }
                            }

                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Any posted event triggers a redraw, but only while the inherited windowFocused flag is set.
     * Bus registration is in the constructor and removal on detach.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object eventObject) {
        if (adapter != null) {
            if (windowFocused) {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * Loads a native ad into an empty container only once. headerBound blocks new loads while one
     * is pending or shown and is reset on failure, so a later bind retries. Only a SuperActivity
     * host loads ads.
     */
    private class AdHeaderItem extends BaseRecord implements AdItem {

        private boolean headerBound;

        @Override
        public void bindAd(ViewGroup viewGroup, int position) {
            if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) return;
            if (!headerBound && viewGroup != null && viewGroup.getChildCount() == 0) {
                if (activity instanceof SuperActivity) {
                    headerBound = true;
                    ((SuperActivity) activity).loadNativeAd(viewGroup,
                            new AdOptions().setIconSize(iconSize).setBlurRadius(ImageConfig.defaultBlurRadius),
                            new NativeAdListener() {

                                @Override
                                public void onAdFailed(ViewGroup viewGroup, String error) {
                                    headerBound = false;
                                }

                                @Override
                                public void onAdLoaded(ViewGroup viewGroup, Object ad) {

                                }
                            });
                }
            }
        }
    }

    /**
     * Delegates to the shared header item, so both ad rows use one headerBound flag.
     */
    private class AdSongItem extends TrackRecord implements AdItem {

        @Override
        public void bindAd(ViewGroup viewGroup, int position) {
            adHeaderItem.bindAd(viewGroup, position);
        }
    }
}
