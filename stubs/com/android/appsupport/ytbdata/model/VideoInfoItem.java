// Stand-in for the video-site extractor's video result (no extractor is served here, and the
// stand-in loaders return none).
package com.android.appsupport.ytbdata.model;

public interface VideoInfoItem {

    boolean isPlayable();

    String getVideoId();

    String getTitle();

    String getOwner();

    /** In seconds. */
    long getDuration();

    long getViewCount();
}
