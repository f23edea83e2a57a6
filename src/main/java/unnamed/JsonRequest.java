/*
 * Loads a JSON payload for a subclass to parse, choosing between a fresh download and a cached
 * file named jsonName. load refetches only when the cache is missing or older than the TTL from
 * TtlPrefs and the device is online, stores a response whose status is 1 before parsing it, and
 * otherwise parses the cached file, which can hand parseJson a null object.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public abstract class JsonRequest<T> {

    private Context context;
    private String jsonName;

    JsonRequest(Context context, String jsonName) {
        this.context = context;
        this.jsonName = jsonName;
    }

    protected abstract T parseJson(JSONObject jsonObject);

    public T load(String url) {
        return load(url, false);
    }

    public T load(String url, boolean forceCacheData) {
        // Throws NullPointerException before any work when the name or context is missing.
        validateArgs();

        long cacheTime = ApiCache.getCacheTime(context, jsonName);
        // The TTL defaults to 0, which makes any existing cache count as expired; with a TTL of
        // 3600000, a file 600000 ms old is reused instead.
        long appCacheDuration = TtlPrefs.getTtl(context, 0);
        // Only fetches from the API when the cached data has expired
        final boolean shouldFetch = cacheTime <= 0 || (System.currentTimeMillis() - cacheTime) >= appCacheDuration;

        boolean isOnline = NetworkUtils.isNetworkConnected(context);

        if (!forceCacheData && shouldFetch && isOnline) {
            // cache has expired
            JSONObject resultObject = ApiCache.fetchJson(url);
            if (resultObject != null) {
                int code = resultObject.optInt("status");
                if (code == 1) {
                    cacheJson(resultObject);
                    return parseJson(resultObject);
                } else if (code == 0) {
                    return null;
                }
            }
        }

        return parseJson(ApiCache.readJsonCache(context, jsonName));
    }


    /*
     * Save cache json response from API into local storage
     * */
    protected void saveCache(String json) {
        if (context != null && json != null && jsonName != null) {
            ApiCache.writeCache(context, json, jsonName);
        }
    }

    protected void cacheJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            saveCache(jsonObject.toString());
        }
    }

    private void validateArgs() {
        if (jsonName == null || context == null) {
            throw new NullPointerException("jsonName or context must be not null");
        }
    }
}
