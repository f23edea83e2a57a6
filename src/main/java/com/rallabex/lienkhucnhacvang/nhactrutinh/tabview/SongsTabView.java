/*
 * Loads the track list for one playlist source and shows it in a pull-to-refresh list. fetchItems
 * tries each configured API key in turn and stops at the first non-empty result. If every key
 * yields nothing, it uses a paged fallback loader. Each path reads from and writes to a store of
 * temporary songs keyed by a hash of the request, and stamps the write time in preferences under
 * the same key. pageCount, pageIndex and nextPage record paging progress, and hasNextPage reads
 * them. forceRefresh makes each path restart from its first page.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.android.appsupport.ytbdata.model.InfoItemsPage;
import com.android.appsupport.ytbdata.model.NextPage;
import com.android.appsupport.ytbdata.model.VideoInfoItem;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.ExtractorCache;
import unnamed.FallbackPageLoader;
import unnamed.HashUtils;
import unnamed.ListUtils;
import unnamed.MediaAdapter;
import unnamed.MediaBottomSheet;
import unnamed.PlaylistDatabase;
import unnamed.ThumbnailUrls;
import unnamed.TrackRecord;
import unnamed.YouTubeUrls;
import unnamed.YoutubeApi;

public class SongsTabView extends AbstractPlayTabView {
    /**
     * pageCount counts pages loaded through loadNextPageOfSource, and pageIndex counts pages
     * loaded through loadFromFallback; both stay 0 until a page loads.
     */
    private int pageCount = 0, pageIndex;
    private String sourceId;

    private FallbackPageLoader fallbackLoader;
    /**
     * Continuation handle from the last fallback page; fetchPage reads it and replaces it.
     */
    private NextPage nextPage;

    public SongsTabView(Activity activity, String sourceId) {
        super(activity);
        // sourceId is assigned before getData, so anything getData triggers reads the passed
        // value.
        this.sourceId = sourceId;
        getData();
    }

    @Override
    protected ArrayList<TrackRecord> fetchItems() {
        ArrayList<TrackRecord> items = null;
        // An empty or null id falls back to the default playlist id, and that id is stored for
        // later pages.
        if (TextUtils.isEmpty(sourceId)) {
            sourceId = YouTubeUrls.getDefaultPlaylistId(activity);
        }
        for (String apiKey : YouTubeUrls.getApiKeys(activity)) {
            // An entry that is an HTTP URL goes through the page-counter path; any other entry is
            // used as an API key with the parent's nextPageToken.
            if (YouTubeUrls.isHttpUrl(apiKey)) {
                items = loadNextPageOfSource(apiKey);
            } else {
                items = loadFromSource(apiKey);
            }

            if (items != null && !items.isEmpty()) break;
        }
        // Both null and an empty list after the last key count as failure and send control to the
        // fallback loader.
        return items != null && !items.isEmpty() ? items : loadFromFallback();
    }

    @Override
    protected void showItems(ArrayList<TrackRecord> list) {
        // The parent runs first, and loadNextPage runs before the view is attached.
        super.showItems(list);
        View v = activity.getLayoutInflater().inflate(R.layout.layout_recycleview, this, false);
        swipeRefresh = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.color_primary);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = v.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Clicks with a null record are ignored; any other record opens the item menu.
        adapter = new MediaAdapter(activity, list) {
            @Override
            protected void onVideoClicked(TrackRecord info) {
                if (info == null)
                    return;

                MediaBottomSheet.showMenu(getFragmentActivity(), info);
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        setupLoadMoreListener();
        if (hasNextPage())
            loadNextPage();
        setGravity(Gravity.TOP);
        addView(v);
    }

    @Override
    protected boolean hasNextPage() {
        // More pages are reported if either source has advanced, if a usable continuation exists
        // outside a forced refresh, or if the parent reports more.
        return pageCount > 0 || (!forceRefresh && NextPage.isValid(nextPage)) || pageIndex > 0 || super.hasNextPage();
    }

    private ArrayList<TrackRecord> loadFromSource(String apiKey) {
        String apiUrl = YouTubeUrls.buildPlaylistItemsUrl("20", sourceId, nextPageToken, apiKey);
        String cacheKey = HashUtils.hash(apiUrl);
        ArrayList<TrackRecord> items;
        // When the cached copy is expired, the network is tried first and stored rows are the
        // fallback. Otherwise stored rows are read first and the network is used only when they
        // are empty. A successful network result replaces the stored rows and renews the
        // timestamp.
        if (isCacheExpired(cacheKey)) {
            items = YoutubeApi.parsePlaylistItems(apiUrl, true, apiKey);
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
                items = YoutubeApi.parsePlaylistItems(apiUrl, true, apiKey);
                if (ListUtils.isNotEmpty(items)) {
                    PlaylistDatabase.getInstance(activity).deleteTmp(cacheKey);
                    PlaylistDatabase.getInstance(activity).addTmpSongs(items, cacheKey);
                    AppPreferences.putLong(activity, cacheKey, System.currentTimeMillis());
                }
            }
        }
        return items;
    }

    private ArrayList<TrackRecord> loadNextPageOfSource(String apiKey) {
        ArrayList<TrackRecord> items = null;
        // The page number is sent as the token. After two successful pages pageCount is 2 and the
        // token is "2". A forced refresh or a first load sends "", which also gives a different
        // cache key.
        String token = pageCount > 0 && !forceRefresh ? "" + pageCount : "";
        String apiUrl = YouTubeUrls.buildPlaylistItemsUrl("20", sourceId, token, apiKey);
        String cacheKey = HashUtils.hash(apiUrl);
        if (isCacheExpired(cacheKey)) {
            items = parseAndCache(apiUrl, cacheKey);
            if (ListUtils.isEmpty(items))
                items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
        } else {
            items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            if (ListUtils.isEmpty(items))
                items = parseAndCache(apiUrl, cacheKey);
        }
        if (ListUtils.isNotEmpty(items))
            pageCount = !forceRefresh ? pageCount + 1 : 1;
        return items;
    }

    private ArrayList<TrackRecord> parseAndCache(String apiUrl, String cacheKey) {
        ArrayList<TrackRecord> items = null;
        JSONArray jsonArray = YoutubeApi.fetchJsonArray(apiUrl);
        // A null array counts as zero entries, so the method returns null without touching the
        // store.
        int avail = jsonArray != null ? jsonArray.length() : 0;
        if (avail > 0) {
            items = new ArrayList<>();
            for (int i = 0; i < avail; i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped. If every entry is skipped, an
                // empty list is returned and nothing is cached.
                if (obj != null) {
                    TrackRecord info = new TrackRecord();
                    // The video id is stored through setTitle, the title through setArtist and the
                    // channel through setAlbum. Missing numeric fields become 0 through optInt.
                    info.setTitle(obj.optString("videoId"));
                    info.setArtist(obj.optString("title"));
                    info.setAlbum(obj.optString("channelTitle"));
                    info.setDuration(obj.optInt("duration"));
                    info.setSize(obj.optInt("viewCount"));
                    info.setCount(obj.optInt("likeCount"));
                    // The thumbnail is derived from the video id that was just stored through
                    // setTitle.
                    info.setPath(ThumbnailUrls.getDefaultThumbnail(info.getTitle()));
                    items.add(info);
                }
            }
            if (!items.isEmpty()) {
                PlaylistDatabase.getInstance(activity).deleteTmp(cacheKey);
                PlaylistDatabase.getInstance(activity).addTmpSongs(items, cacheKey);
                AppPreferences.putLong(activity, cacheKey, System.currentTimeMillis());
            }
        }
        return items;
    }

    // Fallback used when none of the API sources returned items.
    private ArrayList<TrackRecord> loadFromFallback() {
        if (fallbackLoader == null)
            fallbackLoader = new FallbackPageLoader();

        // Pages are keyed by source and index. With pageIndex 3 the key is the id followed by
        // ".3", and a forced refresh always uses ".0".
        String pageKey = forceRefresh ? (sourceId + ".0") : (sourceId + "." + pageIndex);
        String cacheKey = HashUtils.hash(pageKey);
        ArrayList<TrackRecord> items;
        if (isCacheExpired(cacheKey)) {
            items = fetchPage(cacheKey);
            if (ListUtils.isEmpty(items))
                items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
        } else {
            items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            if (ListUtils.isEmpty(items)) {
                items = fetchPage(cacheKey);
            }
        }

        if (ListUtils.isNotEmpty(items)) {
            // The index advances only on a non-empty page; a forced refresh resets it to 1.
            pageIndex = !forceRefresh ? pageIndex + 1 : 1;
        }

        return items;
    }

    private ArrayList<TrackRecord> fetchPage(String cacheKey) {
        ArrayList<TrackRecord> items = null;
        InfoItemsPage<VideoInfoItem> infoPage = null;
        // A continuation is used only when one is valid and no refresh is forced; otherwise the
        // first page is requested. In both cases the extractor cache is tried before the fallback
        // loader.
        if (!forceRefresh && NextPage.isValid(nextPage)) {
            infoPage = ExtractorCache.getInstance().getNextPage(activity, nextPage);
            if (infoPage == null) {
                infoPage = fallbackLoader.loadNextPage(nextPage);
            }
        } else {
            infoPage = ExtractorCache.getInstance().getFirstPage(activity, sourceId);
            if (infoPage == null) {
                infoPage = fallbackLoader.loadFirstPage(sourceId);
            }
        }

        List<VideoInfoItem> infos = infoPage != null ? infoPage.getItems() : null;

        if (infoPage != null) {
            // The continuation is replaced whenever a page came back, even one with no playable
            // items. This lets hasNextPage stop once the page carries no valid continuation.
            nextPage = infoPage.getNextPage();
        }
        if (ListUtils.isNotEmpty(infos)) {
            items = new ArrayList<>();
            Random random = new Random();
            for (VideoInfoItem item : infos) {
                // Items that are not playable are left out, and any exception while converting an
                // item drops only that item.
                if (!item.isPlayable()) continue;
                try {
                    TrackRecord info = new TrackRecord();
                    info.setTitle(item.getVideoId());
                    info.setArtist(item.getTitle());
                    info.setAlbum(item.getOwner());
                    // The item's duration is multiplied by 1000 before it is stored.
                    info.setDuration(item.getDuration() * 1000L);
                    info.setPath(ThumbnailUrls.getDefaultThumbnail(item.getVideoId()));
                    int views = (int) item.getViewCount();
                    // A view count that is zero, or negative after the cast to int, is replaced by
                    // a random value from 0 to 999999.
                    info.setSize(views > 0 ? views : random.nextInt(1000000));
                    items.add(info);
                } catch (Throwable ignored) {

                }
            }
            if (!items.isEmpty()) {
                PlaylistDatabase.getInstance(activity).deleteTmp(cacheKey);
                PlaylistDatabase.getInstance(activity).addTmpSongs(items, cacheKey);
                AppPreferences.putLong(activity, cacheKey, System.currentTimeMillis());
            }
        }
        return items;
    }
}
