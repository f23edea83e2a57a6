// Stand-in for the ad support library's standard ad display: view ads (see AdDisplay) plus the
// interstitial shown before an action. It creates the app's LifecycleInterstitialAdManager and asks
// it to show; when nothing is loaded (no ad unit configured, or the stand-in networks' no fill) the
// manager falls back and the waiting action runs.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.android.appsupport.internal.ads.AdCallback;
import com.android.appsupport.internal.ads.AdFallback;

public class StandardAdDisplay extends AdDisplay {

    private final LifecycleInterstitialAdManager interstitialManager;
    private boolean reloadOnClose;

    public StandardAdDisplay(Activity activity) {
        super(activity);
        interstitialManager = new LifecycleInterstitialAdManager(activity);
    }

    @Override
    public void setup(boolean reloadOnClose, Bundle savedInstanceState) {
        this.reloadOnClose = reloadOnClose;
        interstitialManager.onCreate(savedInstanceState);
    }

    public void showInterstitial(final AdCallback callback) {
        interstitialManager.showWithReload(new AdFallback() {
            @Override
            public void onFallback() {
                callback.onAdFinished();
            }
        }, reloadOnClose);
    }
}
