// Stand-in for the ad support library's base interstitial manager: the state and lifecycle that
// InterstitialAdManager builds its AdMob / Audience Network / DFP chain on. A show with nothing
// loaded (always, as the stand-in networks never fill) calls the fallback.
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.appsupport.internal.ads.AdEventListener;
import com.android.appsupport.internal.ads.AdFallback;
import com.android.appsupport.internal.ads.AdNetwork;

import java.util.List;

/**
 * Holds the three network interstitials and one events listener that, on a load or a failure,
 * clears loading and fallbackTried, updates the reload limiter by network name and passes the
 * event on to the listener given to setListener. canLoad refuses while paused or when the limiter
 * refuses; subclasses load and show, the show methods only delegate, and isLoaded is true when any
 * interstitial is loaded.
 */
public abstract class BaseInterstitialManager implements AdLifecycleListener {

    protected final Object lock = new Object();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdReloadLimiter reloadLimiter = new AdReloadLimiter();
    private AdEventListener listener;
    private boolean paused;

    protected AdmInterstitial admInterstitial;
    protected FanInterstitial fanInterstitial;
    protected DfpInterstitial dfpInterstitial;
    protected boolean loading, fallbackTried, reloadOnClose;

    /**
     * A load ends here on its last network: loaded or failed, the chain starts over next time.
     */
    protected final AdEventListener events = new AdEventListener() {
        @Override
        public void onLoaded(AdNetwork network) {
            loading = false;
            fallbackTried = false;
            reloadLimiter.resetFailure(network.name());
            if (listener != null) listener.onLoaded(network);
        }

        @Override
        public void onFailed(AdNetwork network, String error) {
            loading = false;
            fallbackTried = false;
            reloadLimiter.recordFailure(network.name());
            AdLog.debug(network + " interstitial failed: " + error);
            if (listener != null) listener.onFailed(network, error);
        }

        @Override
        public void onOpened(AdNetwork network) {
            if (listener != null) listener.onOpened(network);
        }

        @Override
        public void onClosed(AdNetwork network) {
            if (listener != null) listener.onClosed(network);
        }

        @Override
        public void onClicked(AdNetwork network) {
            if (listener != null) listener.onClicked(network);
        }
    };

    BaseInterstitialManager(Context context) {
        this.context = context;
    }

    protected abstract void loadInterstitial();

    protected abstract boolean showAvailable(AdFallback fallback);

    protected abstract boolean showAvailableFrom(AdFallback fallback, List<AdNetwork> networks);

    void loadWithoutLifecycle() {
        loadInterstitial();
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getHandler() {
        return handler;
    }

    protected boolean canLoad(AdNetwork network) {
        return !paused && reloadLimiter.canReload(network.name());
    }

    protected boolean shouldForceReload() {
        return false;
    }

    protected void onLoadRequested(AdNetwork network) {
        AdLog.debug(network + " interstitial requested");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean canShow(int adTypeId) {
        return isLoaded();
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void setNetworks(List<AdNetwork> networks) {
    }

    @Override
    public void setListener(AdEventListener adListener) {
        listener = adListener;
    }

    @Override
    public void showWithReload(AdFallback fallback, boolean reload) {
        reloadOnClose = reload;
        showAvailable(fallback);
    }

    @Override
    public void showWithFlag(AdFallback fallback, int flag) {
        showAvailable(fallback);
    }

    @Override
    public void showFromNetworks(AdFallback fallback, List<AdNetwork> networks) {
        showAvailableFrom(fallback, networks);
    }

    @Override
    public boolean isLoaded() {
        return admInterstitial != null && admInterstitial.isLoaded()
                || fanInterstitial != null && fanInterstitial.isLoaded()
                || dfpInterstitial != null && dfpInterstitial.isLoaded();
    }
}
