// Stand-in for the ad support library's interstitial lifecycle (its own scheduled ad campaigns).
// No campaign is served here, so it is never active and the manager uses its network chain.
package unnamed;

import android.os.Bundle;

import com.android.appsupport.internal.ads.AdNetwork;

import java.util.List;

class InterstitialLifecycle {

    private final BaseInterstitialManager manager;

    InterstitialLifecycle(BaseInterstitialManager manager) {
        this.manager = manager;
    }

    boolean isActive() {
        return false;
    }

    void load() {
        manager.loadWithoutLifecycle();
    }

    boolean show() {
        return false;
    }

    boolean show(List<AdNetwork> networks) {
        return false;
    }

    boolean isLoaded() {
        return false;
    }

    void setNetworks(List<AdNetwork> networks) {
    }

    void onCreate(Bundle savedInstanceState) {
    }

    void onSaveInstanceState(Bundle outState) {
    }

    void onResume() {
    }

    void onPause() {
    }

    void onDestroy() {
    }
}
