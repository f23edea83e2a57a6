// Stand-in for the video-site extractor's continuation of a result list (no extractor is served
// here, and the stand-in loaders never hand one out).
package com.android.appsupport.ytbdata.model;

public class NextPage {

    public static boolean isValid(NextPage nextPage) {
        return nextPage != null;
    }
}
