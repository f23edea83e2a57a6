// Stand-in for the video-site extractor's search (no extractor is served here): it finds
// nothing, so the search tab falls back to its own cache.
package unnamed;

import com.android.appsupport.ytbdata.model.InfoItemsPage;
import com.android.appsupport.ytbdata.model.NextPage;
import com.android.appsupport.ytbdata.model.VideoInfoItem;

public class SearchPager {

    public InfoItemsPage<VideoInfoItem> getFirstPage(String query) {
        return null;
    }

    public InfoItemsPage<VideoInfoItem> getNextPage(NextPage nextPage) {
        return null;
    }
}
