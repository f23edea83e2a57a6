/*
 * Searches videos for a query and shows them as a paged list with pull-to-refresh. fetchItems
 * tries each configured key in turn, sending URL keys to a numbered-page JSON endpoint and the
 * rest to the web search API, and falls back to SearchPager when no key yields rows. Every source
 * runs results through filterBlacklist and stores them in PlaylistDatabase under a hash of the
 * request, with the fetch time in AppPreferences under that same key. videoPageCount, pageIndex
 * and nextPage carry paging state between calls, and forceRefresh makes each source start again
 * from its first page.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.ExtractorCache;
import unnamed.HashUtils;
import unnamed.ListUtils;
import unnamed.MediaAdapter;
import unnamed.MediaBottomSheet;
import unnamed.Preferences;
import unnamed.PlaylistDatabase;
import unnamed.SearchPager;
import unnamed.ThumbnailUrls;
import unnamed.TrackRecord;
import unnamed.YouTubeUrls;
import unnamed.YoutubeApi;

public class SearchTabView extends AbstractPlayTabView {
    private SearchPager pager;
    /**
     * Default substrings for filterBlacklist; replaced when the KEYWORD_BLACKLIST preference holds
     * a comma-separated list.
     */
    protected String[] blacklist = new String[]{
            "uKP5x8M8MfA",
            "9_ip54w6RgU",
            "son tung",
            "songtung",
            "mtp",
            "m-tp",
            "lactroi",
            "lac troi",
            "dap mo",
            "dapmo"
    };
    private String query;
    /**
     * Number of pages fetched through searchWithPager; it is part of that path's cache key.
     */
    private int pageIndex;
    /**
     * Continuation token from the last page loaded by loadPageItems; followed for the next page
     * unless forceRefresh is set.
     */
    private NextPage nextPage;
    /**
     * Number of pages fetched through searchWithPaging; 0 means the next request asks for the
     * first page.
     */
    private int videoPageCount = 0;

    public SearchTabView(Activity activity, String query) {
        super(activity);
        this.query = query;
        // getData runs after query is set, since every fetch path builds its request from query.
        getData();
    }

    @Override
    protected ArrayList<TrackRecord> fetchItems() {
        // Keys are tried in order until one returns rows; an empty key list goes straight to the
        // SearchPager fallback.
        ArrayList<TrackRecord> items = null;
        for (String apiKey : YouTubeUrls.getApiKeys(activity)) {
            items = YouTubeUrls.isHttpUrl(apiKey) ? searchWithPaging(apiKey) : searchWeb(apiKey);
            if (items != null && !items.isEmpty())
                break;
        }
        return items == null || items.isEmpty() ? searchWithPager() : items;
    }

    @Override
    protected void showItems(ArrayList<TrackRecord> items) {
        super.showItems(items);
        View view = activity.getLayoutInflater().inflate(R.layout.layout_recycleview, this, false);
        // swipeRefresh, recyclerView and adapter are inherited fields, set here so the base class
        // can use them for refresh and load-more.
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.color_primary);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        adapter = new MediaAdapter(activity, items) {
            @Override
            protected void onVideoClicked(TrackRecord media) {
                if(media == null)
                    return;
                MediaBottomSheet.showMenu(SearchTabView.this.getFragmentActivity(), media);
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        setupLoadMoreListener();
        // When enabled, the next page is requested right after the first one is bound, before the
        // view is added.
        if(isAutoLoadEnabled())
            loadNextPage();
        setGravity(Gravity.TOP);
        addView(view);
    }

    @Override
    protected boolean hasNextPage(){
        // Because && binds tighter than ||, a valid nextPage counts only without forceRefresh,
        // while any page already fetched by either counter keeps paging on.
        return videoPageCount > 0 || !forceRefresh && NextPage.isValid(nextPage) || pageIndex > 0 || super.hasNextPage();
    }

    protected boolean isAutoLoadEnabled(){
        return com.android.appsupport.internal.ads.AdsSettings.autoLoadEnabled;
    }

    protected void filterBlacklist(ArrayList<TrackRecord> items){
        // An error on a single term skips only that term; any other error ends filtering and keeps
        // the removals made so far.
        try {
            if (items == null || items.isEmpty())
                return;
            String keywordBlackList = Preferences.getString(activity, "KEYWORD_BLACKLIST", null);
            long minDuration = Preferences.getLong(activity, "YTB_MIN_DURATION", 0);
            if(!TextUtils.isEmpty(keywordBlackList)) {
                // The stored list overwrites the field, so later calls keep using it.
                blacklist = keywordBlackList.split(",");
            }
            // With one term or none, no row is removed at all, and the minimum-duration rule is
            // skipped too.
            if(blacklist != null && blacklist.length > 1) {
                Iterator<TrackRecord> iterator = items.iterator();
                while (iterator.hasNext()) {
                    TrackRecord streamInfo = iterator.next();
                    if (streamInfo == null)
                        continue;
                    // Durations are divided by 1000 before being compared with YTB_MIN_DURATION;
                    // with a minimum of 120, a duration of 90000 gives 90 and the row is dropped.
                    // A zero duration or a zero minimum skips the rule.
                    if(streamInfo.getDuration() > 0 && minDuration > 0 && (streamInfo.getDuration() / 1000) < minDuration){
                        iterator.remove();
                        continue;
                    }
                    boolean entryChecked = false;
                    for (String s : blacklist) {
                        try {
                            // Titles are matched as stored, while artist and album are stripped of
                            // diacritics and lower-cased first; rows built by parseVideos and
                            // loadPageItems hold the video id in the title field.
                            if (!TextUtils.isEmpty(s) && ((!TextUtils.isEmpty(streamInfo.getTitle()) && streamInfo.getTitle().contains(s))
                                    || (!TextUtils.isEmpty(streamInfo.getArtist()) && HashUtils.removeDiacritics(streamInfo.getArtist()).toLowerCase(Locale.getDefault()).contains(s))
                                    || (!TextUtils.isEmpty(streamInfo.getAlbum()) && HashUtils.removeDiacritics(streamInfo.getAlbum()).toLowerCase(Locale.getDefault()).contains(s)))) {
                                entryChecked = true;
                            }
                        } catch (Throwable error) {
                        }
                        if(entryChecked){
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }catch (Throwable ignored){
        }
    }

    /**
     * When isCacheExpired(key) is true it fetches first and falls back to stored rows if the fetch
     * comes back empty; otherwise it reads stored rows and fetches only if none exist. A non-empty
     * fetch replaces the stored rows and refreshes the timestamp.
     */
    private ArrayList<TrackRecord> searchWeb(String apiKey){
        ArrayList<TrackRecord> items = null;
        // The request includes the inherited nextPageToken, so each page gets its own cache key.
        String apiUrl = YouTubeUrls.buildSearchUrl(encodeParam(query), nextPageToken, apiKey);
        final String key = HashUtils.hash(apiUrl);
        if(isCacheExpired(key)) {
            items = YoutubeApi.parsePlaylistItems(apiUrl, false, apiKey);
            filterBlacklist(items);
            if(ListUtils.isEmpty(items)){
                items = PlaylistDatabase.getInstance(activity).getTmpSongs(key);
            } else {
                PlaylistDatabase.getInstance(activity).deleteTmp(key);
                PlaylistDatabase.getInstance(activity).addTmpSongs(items, key);
                AppPreferences.putLong(activity, key, System.currentTimeMillis());
            }
        }else{
            items = PlaylistDatabase.getInstance(activity).getTmpSongs(key);
            if(ListUtils.isEmpty(items)) {
                items = YoutubeApi.parsePlaylistItems(apiUrl, false, apiKey);
                filterBlacklist(items);
                if(ListUtils.isNotEmpty(items)) {
                    PlaylistDatabase.getInstance(activity).deleteTmp(key);
                    PlaylistDatabase.getInstance(activity).addTmpSongs(items, key);
                    AppPreferences.putLong(activity, key, System.currentTimeMillis());
                }
            }
        }
        return items;
    }

    private ArrayList<TrackRecord> searchWithPaging(String apiKey){
        ArrayList<TrackRecord> items = null;
        // The page number is empty for the first page or a forced refresh and is otherwise the
        // count so far; a count of 2 requests page "2".
        String pageNumber = "";
        if(videoPageCount > 0 && !forceRefresh)
            pageNumber = videoPageCount + "";
        String apiUrl = YouTubeUrls.buildSearchUrl(encodeParam(query), pageNumber, apiKey);
        final String key = HashUtils.hash(apiUrl);
        if(isCacheExpired(key)){
            items = parseVideos(apiUrl, key);
            if(ListUtils.isEmpty(items))
                items = PlaylistDatabase.getInstance(activity).getTmpSongs(key);
        }else{
            items = PlaylistDatabase.getInstance(activity).getTmpSongs(key);
            if(ListUtils.isEmpty(items)){
                items = parseVideos(apiUrl, key);
            }
        }
        if(ListUtils.isNotEmpty(items)){
            // A non-empty result advances the counter, or sets it to 1 after a forced refresh, so
            // the next call asks for page "1".
            videoPageCount = !forceRefresh ? videoPageCount + 1 : 1;
        }
        return items;
    }

    /**
     * Maps each JSON object to a TrackRecord: videoId into title, the video title into artist,
     * channelTitle into album, viewCount into size and likeCount into count, with the thumbnail
     * derived from the id. Non-object entries are skipped, and a missing or empty array yields
     * null.
     */
    private ArrayList<TrackRecord> parseVideos(String url, String key){
        ArrayList<TrackRecord> items = null;
        JSONArray jVideos = YoutubeApi.fetchJsonArray(url);
        int size = jVideos != null? jVideos.length() : 0;
        if (size > 0) {
            items = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                JSONObject jObject = jVideos.optJSONObject(i);
                if (jObject != null) {
                    TrackRecord video = new TrackRecord();
                    video.setTitle(jObject.optString("videoId"));
                    video.setArtist(jObject.optString("title"));
                    video.setAlbum(jObject.optString("channelTitle"));
                    video.setDuration(jObject.optInt("duration"));
                    video.setSize(jObject.optInt("viewCount"));
                    video.setCount(jObject.optInt("likeCount"));
                    video.setPath(ThumbnailUrls.getDefaultThumbnail(video.getTitle()));
                    items.add(video);
                }
            }
        }
        filterBlacklist(items);
        // Cached rows for this key are replaced, and the time stamped, only when something was
        // left after filtering.
        if(items != null && !items.isEmpty()){
            PlaylistDatabase.getInstance(activity).deleteTmp(key);
            PlaylistDatabase.getInstance(activity).addTmpSongs(items, key);
            AppPreferences.putLong(activity, key, System.currentTimeMillis());
        }
        return items;
    }

    /**
     * The cache key hashes the query plus the page, for example "rain.0" for the first page or any
     * forced refresh; a non-empty result moves pageIndex on by one, or to 1 after a refresh.
     */
    private ArrayList<TrackRecord> searchWithPager() {
        ArrayList<TrackRecord> items = null;
        if(pager == null) {
            pager = new SearchPager();
        }

        final String paramsKey = forceRefresh ? query + ".0" : query + "." + pageIndex;
        final String cacheKey = HashUtils.hash(paramsKey);
        if(isCacheExpired(cacheKey)) {
            items = loadPageItems(cacheKey);
            if (ListUtils.isEmpty(items)) {
                items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            }
        }else{
            items = PlaylistDatabase.getInstance(activity).getTmpSongs(cacheKey);
            if(ListUtils.isEmpty(items)) {
                items = loadPageItems(cacheKey);
            }
        }
        if(ListUtils.isNotEmpty(items)) {
            pageIndex = !forceRefresh ? pageIndex + 1 : 1;
        }
        return items;
    }

    /**
     * ExtractorCache is tried before the network pager for both first and next pages; a null page
     * leaves nextPage unchanged, and otherwise the page's token replaces it.
     */
    private ArrayList<TrackRecord> loadPageItems(final String cacheKey){
        ArrayList<TrackRecord> items = null;
        List<VideoInfoItem> videoItems = null;
        InfoItemsPage<VideoInfoItem> page = null;
        if (!forceRefresh && NextPage.isValid(nextPage)) {
            page = ExtractorCache.getInstance().getNextPage(activity, nextPage);
            if(page == null)
                page = pager.getNextPage(nextPage);
        } else {
            page = ExtractorCache.getInstance().getFirstPage(activity, encodeParam(query));
            if(page == null)
                page = pager.getFirstPage(encodeParam(query));
        }
        if(page != null) {
            videoItems = page.getItems();
            nextPage = page.getNextPage();
        }
        if (ListUtils.isNotEmpty(videoItems)) {
            items = new ArrayList<>();
            Random random = new Random();
            for (VideoInfoItem videoItem : videoItems) {
                // Unplayable items are skipped, and an item that throws while being mapped is
                // dropped on its own.
                if(videoItem.isPlayable()){
                    try {
                        TrackRecord video = new TrackRecord();
                        video.setTitle(videoItem.getVideoId());
                        video.setArtist(videoItem.getTitle());
                        video.setAlbum(videoItem.getOwner());
                        // The duration is multiplied by 1000, the inverse of the division in
                        // filterBlacklist.
                        video.setDuration(videoItem.getDuration() * 1000L);
                        video.setPath(ThumbnailUrls.getDefaultThumbnail(videoItem.getVideoId()));
                        int count = (int)videoItem.getViewCount();
                        // A view count of zero or less is replaced by a random value below
                        // 1,000,000, so size is never negative for these rows.
                        if(count <= 0)
                            count = random.nextInt(1000000);
                        video.setSize(count);
                        items.add(video);
                    } catch (Throwable ignored) {}
                }
            }
            filterBlacklist(items);
            if(items != null && !items.isEmpty()) {
                PlaylistDatabase.getInstance(activity).deleteTmp(cacheKey);
                PlaylistDatabase.getInstance(activity).addTmpSongs(items, cacheKey);
                AppPreferences.putLong(activity, cacheKey, System.currentTimeMillis());
            }
        }
        return items;
    }
}
