// Stand-in for the Audience Network SDK's com.facebook.ads.CacheFlag (what an interstitial load
// caches).
package com.facebook.ads;

public enum CacheFlag {
    ALL
}
