// Stand-in for the video-site extractor's page cache (no extractor is served here): it holds
// nothing, so the tabs fall back to their own cache.
package unnamed;

import android.content.Context;

import com.android.appsupport.ytbdata.model.InfoItemsPage;
import com.android.appsupport.ytbdata.model.NextPage;
import com.android.appsupport.ytbdata.model.VideoInfoItem;

public class ExtractorCache {
    private static final ExtractorCache instance = new ExtractorCache();

    public static ExtractorCache getInstance() {
        return instance;
    }

    public InfoItemsPage<VideoInfoItem> getFirstPage(Context context, String key) {
        return null;
    }

    public InfoItemsPage<VideoInfoItem> getNextPage(Context context, NextPage nextPage) {
        return null;
    }
}
