// Stand-in for the video-site extractor's playlist loader (no extractor is served here): it
// finds nothing, so the songs tab falls back to its own cache.
package unnamed;

import com.android.appsupport.ytbdata.model.InfoItemsPage;
import com.android.appsupport.ytbdata.model.NextPage;
import com.android.appsupport.ytbdata.model.VideoInfoItem;

public class FallbackPageLoader {

    public InfoItemsPage<VideoInfoItem> loadFirstPage(String playlistId) {
        return null;
    }

    public InfoItemsPage<VideoInfoItem> loadNextPage(NextPage nextPage) {
        return null;
    }
}
