/*
 * Contract for an object that follows host lifecycle callbacks and state saving and performs ad
 * showing: it answers whether an ad type id can show, can be paused, limited to networks, given an
 * event listener, and asked whether an ad is loaded.
 */
package unnamed;

import android.os.Bundle;

import com.android.appsupport.internal.ads.AdEventListener;
import com.android.appsupport.internal.ads.AdFallback;
import com.android.appsupport.internal.ads.AdNetwork;

import java.util.List;

public interface AdLifecycleListener {
    void onCreate(Bundle savedInstanceState);
    void onSaveInstanceState(Bundle outState);

    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    boolean canShow(int adTypeId);
    void setPaused(boolean paused);
    void setNetworks(List<AdNetwork> networks);
    void setListener(AdEventListener adListener);
    void showWithReload(AdFallback fallback, boolean reload);
    void showWithFlag(AdFallback fallback, int flag);
    void showFromNetworks(AdFallback fallback, List<AdNetwork> networks);

    boolean isLoaded();
}
