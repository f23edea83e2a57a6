// Stand-in for the Google Mobile Ads SDK's DFP PublisherInterstitialAd: like the AdMob stand-in,
// every load reports no fill.
package unnamed;

import android.content.Context;

class DfpInterstitial extends AdmInterstitial {

    DfpInterstitial(Context context) {
        super(context);
    }
}
