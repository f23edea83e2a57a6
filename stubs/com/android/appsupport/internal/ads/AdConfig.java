// Stand-in for the ad support library's AdConfig: the interstitial ad unit ids, which the library
// filled from its remote settings. None is configured unless set, so interstitials fall back.
package com.android.appsupport.internal.ads;

public class AdConfig {
    public static String admInterstitialId;
    public static String fanInterstitialPlacement;
    public static String dfpInterstitialId;
    public static int interstitialFlag;
}
