// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdListener (ad events of an
// AdMob / DFP interstitial). No ad network here: the stand-in interstitials only ever report no fill.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}
