// Stand-in for the ad support library's AdCallback: the action that waits for an interstitial.
// It runs once the ad is over or, as always here, when no ad is shown.
package com.android.appsupport.internal.ads;

public interface AdCallback {
    void onAdFinished();
}
