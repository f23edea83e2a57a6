// Stand-in for the ad support library's AdEventListener: interstitial events per network.
package com.android.appsupport.internal.ads;

public interface AdEventListener {
    void onLoaded(AdNetwork network);

    void onFailed(AdNetwork network, String error);

    void onOpened(AdNetwork network);

    void onClosed(AdNetwork network);

    void onClicked(AdNetwork network);
}
