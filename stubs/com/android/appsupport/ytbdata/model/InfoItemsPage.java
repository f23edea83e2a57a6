// Stand-in for the video-site extractor's page of results (no extractor is served here, and the
// stand-in loaders return no page).
package com.android.appsupport.ytbdata.model;

import java.util.List;

public interface InfoItemsPage<T> {

    List<T> getItems();

    NextPage getNextPage();
}
