/*
 * Builds the request addresses for the catalogue and asks the stream server for a song's playable
 * address. getApiKeys also loads the Data API base that the Data API forms of the builders append
 * to, so it must run before any of those URLs is built. Each builder uses the catalogue's JSON API
 * form when the key is an http(s) URL and the Data API form otherwise. getStreamUrl leaves its
 * outcome in the static cacheUrl and cacheState for other code to read.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import org.json.JSONObject;

/**
 * Addresses of the catalogue and of the stream server. A catalogue key that is an http(s) URL is
 * the base of the catalogue's own JSON API, any other key is a Data API key. Every address comes
 * from a setting read through Preferences, with its default in res/values/settings.xml.
 */
public class YouTubeUrls {

    private static final String SEARCH_PAGE_SIZE = "10";

    /** The stream server's status address that a started song is reported to; set by getStreamUrl. */
    public static volatile String cacheUrl;

    /**
     * Replaced on every getStreamUrl call, whether or not it succeeds, and volatile so readers on
     * other threads see the latest lookup.
     */
    private static volatile SessionState cacheState;

    /** Read with the keys, so the builders below need no context. */
    private static volatile String dataApiUrl = "";

    /**
     * The comma-separated setting API_KEYS, each key trimmed; an empty setting gives none.
     */
    public static String[] getApiKeys(Context context) {
        // Stored first, so every builder call after this one uses the current setting.
        dataApiUrl = Preferences.getString(context, "YTB_API_URL", context.getString(R.string.YTB_API_URL));
        String keys = Preferences.getString(context, "API_KEYS", context.getString(R.string.API_KEYS));
        // Spaces around separators are dropped: " a , b " trims to "a , b" and splits into ["a",
        // "b"].
        return TextUtils.isEmpty(keys) ? new String[0] : keys.trim().split("\\s*,\\s*");
    }

    public static boolean isHttpUrl(String key) {
        return key != null && (key.startsWith("http://") || key.startsWith("https://"));
    }

    public static String getDefaultPlaylistId(Context context) {
        return Preferences.getString(context, "PLAYLIST_ID", context.getString(R.string.PLAYLIST_ID));
    }

    public static String getBaseUrl(Context context) {
        return Preferences.getString(context, "BASE_URL", context.getString(R.string.BASE_URL));
    }

    /**
     * One page of a playlist. For an http key the token is the page number ("" for the first).
     */
    public static String buildPlaylistItemsUrl(String limit, String playlistId, String token, String key) {
        if (isHttpUrl(key)) {
            // With key K, limit "20", id P and token "", this gives K +
            // "playlist?id=P&limit=20&page=", so K must end where a path segment can follow.
            return key + "playlist?id=" + playlistId + "&limit=" + limit + "&page=" + token;
        }
        // Here the token is the Data API's own page token, passed through unchanged.
        return dataApiUrl + "playlistItems?part=snippet&maxResults=" + limit + "&playlistId=" + playlistId
                + "&pageToken=" + token + "&key=" + key;
    }

    /**
     * The query comes URL-encoded. For an http key the token is the page number ("" for the first).
     */
    public static String buildSearchUrl(String query, String token, String key) {
        if (isHttpUrl(key)) {
            // The page size is fixed for both forms, while a playlist's limit comes from the
            // caller.
            return key + "search?q=" + query + "&limit=" + SEARCH_PAGE_SIZE + "&page=" + token;
        }
        return dataApiUrl + "search?part=snippet&type=video&maxResults=" + SEARCH_PAGE_SIZE + "&q=" + query
                + "&pageToken=" + token + "&key=" + key;
    }

    /** Statistics and durations of comma-separated video ids, answered in the order asked. */
    public static String buildVideosUrl(String ids, String key) {
        // There is no http-key branch here: the key is always sent as a Data API key.
        return dataApiUrl + "videos?part=statistics,contentDetails&id=" + ids + "&key=" + key;
    }

    /**
     * Asks the stream server (base, e.g. the setting BASE_URL) for the song's stream address:
     * base + "stream?v=ID" answers {"url": address}. Returns null when there is none. The answer is
     * kept as the state that getCacheState returns, and base + "status" becomes cacheUrl.
     */
    public static String getStreamUrl(Context context, String base, String id) {
        // Set before the request, so cacheUrl follows base even when the lookup fails.
        cacheUrl = base + "status";
        String streamUrl = null;
        try {
            String answer = HttpUtils.request(base + "stream?v=" + id + "&pkg=" + context.getPackageName(), id);
            // A missing "url" field gives null, and any failure in the request or the parse is
            // swallowed and also leaves null.
            streamUrl = new JSONObject(answer).optString("url", null);
        } catch (Throwable e) {
        }
        // The flag is true only for a non-empty address, so an answer of "url": "" counts as no
        // stream.
        cacheState = new SessionState(!TextUtils.isEmpty(streamUrl), id, streamUrl);
        return streamUrl;
    }

    /** The last stream lookup, or null before the first. */
    public static SessionState getCacheState() {
        return cacheState;
    }
}
