// Stand-in for the ad support library's AdFallback: called when no interstitial can be shown.
package com.android.appsupport.internal.ads;

public interface AdFallback {
    void onFallback();
}
