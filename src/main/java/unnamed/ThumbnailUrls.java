/*
 * Rewrites thumbnail URLs, such as those built by getDefaultThumbnail, from one size to another by
 * swapping path text.
 */
package unnamed;

import android.text.TextUtils;

public class ThumbnailUrls {

    /**
     * Returns the SD thumbnail URL for the given medium thumbnail URL.
     */
    public static String toSdThumbnail(String url) {
        return replaceSuffix(url, "/mqdefault", "/sddefault");
    }

    public static String toMaxThumbnail(String url) {
        return replaceSuffix(url, "/mqdefault", "/maxresdefault");
    }

    /**
     * Replaces every occurrence of oldSuffix, not only one at the end; a null or empty url is
     * returned unchanged.
     */
    public static String replaceSuffix(String url, String oldSuffix, String newSuffix) {
        if (!TextUtils.isEmpty(url)) {
            return url.replace(oldSuffix, newSuffix);
        }
        return url;
    }

    public static String getDefaultThumbnail(String videoId) {
        return String.format("https://i.ytimg.com/vi/%s/mqdefault.jpg", videoId);
    }
}
