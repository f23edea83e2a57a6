// Stand-in for the Audience Network SDK's InterstitialAd. No network: every load reports
// AdError.NO_FILL to its listener, so it is never loading, loaded or expired and never shows.
package unnamed;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdListener;

class FanInterstitial implements Ad {

    private InterstitialAdListener adListener;

    FanInterstitial(Context context, String placementId) {
    }

    void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    void applyConfig(int flag) {
    }

    void loadAd(CacheFlag cacheFlag) {
        AdLog.debug("FanInterstitial: no fill");
        // The error arrives inside loadAd itself; the Audience Network SDK reports load results
        // later.
        if (adListener != null) adListener.onError(this, AdError.NO_FILL);
    }

    boolean isExpired() {
        return false;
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
