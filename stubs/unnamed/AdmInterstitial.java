// Stand-in for the Google Mobile Ads SDK's AdMob InterstitialAd. No network: every load reports
// no fill (error code 3) to its listener, so it is never loading or loaded and never shows.
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

class AdmInterstitial {

    static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    AdmInterstitial(Context context) {
    }

    void setAdUnitId(String adUnitId) {
    }

    void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    void applyConfig(int flag) {
    }

    void loadAd(Object adRequest) {
        AdLog.debug(getClass().getSimpleName() + ": no fill");
        // The failure arrives inside loadAd itself; the Google Mobile Ads SDK reports load results
        // later.
        if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
    }

    boolean isLoading() {
        return false;
    }

    boolean isLoaded() {
        return false;
    }

    void show() {
    }
}
