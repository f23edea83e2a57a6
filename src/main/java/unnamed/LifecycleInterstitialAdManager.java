/*
 * Puts an InterstitialLifecycle in front of InterstitialAdManager. Lifecycle callbacks go to the
 * superclass first and then to the lifecycle. Loading, showing and the loaded check go through the
 * lifecycle when it is active, and fall back to the plain network chain when it is inactive or
 * finds nothing.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.android.appsupport.internal.ads.AdFallback;
import com.android.appsupport.internal.ads.AdNetwork;

import java.util.List;

class LifecycleInterstitialAdManager extends InterstitialAdManager {

    /**
     * Built with this manager as argument; the null checks guard calls arriving before the
     * constructor assigns it, such as from the superclass constructor.
     */
    private final InterstitialLifecycle lifecycle;

    LifecycleInterstitialAdManager(Activity activity) {
        super(activity);
        lifecycle = new InterstitialLifecycle(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lifecycle != null) lifecycle.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lifecycle != null) lifecycle.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycle != null) lifecycle.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (lifecycle != null) lifecycle.onCreate(savedInstanceState);
    }

    @Override
    public void setNetworks(List<AdNetwork> networks) {
        // Networks go to the lifecycle alone; the superclass receives them only when there is no
        // lifecycle.
        if (lifecycle != null) lifecycle.setNetworks(networks);
        else super.setNetworks(networks);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lifecycle != null) lifecycle.onDestroy();
    }

    @Override
    protected void loadInterstitial() {
        // Holding lock makes the choice between lifecycle and direct load atomic with respect to
        // other code synchronized on the same lock.
        synchronized (lock) {
            if (lifecycle != null && lifecycle.isActive()) lifecycle.load();
            else loadWithoutLifecycle();
        }
    }

    /**
     * Reaches InterstitialAdManager's network chain directly, skipping this class's lifecycle
     * routing.
     */
    @Override
    void loadWithoutLifecycle() { super.loadInterstitial(); }

    @Override
    protected boolean showAvailable(AdFallback fallback) {
        boolean result = false;
        if (lifecycle != null && lifecycle.isActive()) result = lifecycle.show();
        if (!result) return super.showAvailable(fallback);
        return result;
    }

    @Override
    protected boolean showAvailableFrom(AdFallback fallback, List<AdNetwork> networks) {
        boolean result = false;
        if (lifecycle != null && lifecycle.isActive()) result = lifecycle.show(networks);
        if (!result) return super.showAvailableFrom(fallback, networks);
        return result;
    }

    @Override
    public boolean isLoaded() {
        boolean result = false;
        if (lifecycle != null && lifecycle.isActive()) result = lifecycle.isLoaded();
        if (!result) return super.isLoaded();
        return result;
    }
}
