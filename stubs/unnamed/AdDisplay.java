// Stand-in for the ad support library's ad display: it loads banner / native ads into containers
// and follows the host's lifecycle. No network: every load or show reports no fill to the request's
// listener, and the container keeps no ad.
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.Map;

public class AdDisplay {

    AdDisplay(Activity activity) {
    }

    void setup(boolean reloadOnClose, Bundle savedInstanceState) {
    }

    public void loadAd(ViewGroup adContainer, AdLoadRequest adRequest) {
        AdViews.showError(adContainer, adRequest.getListener(), "no fill");
    }

    void showAd(ViewGroup adContainer, AdLoadRequest adRequest) {
        loadAd(adContainer, adRequest);
    }

    void onResume(boolean freshLoad, Map<String, ViewGroup> adContainers) {
    }

    void onPause(boolean freshLoad, Map<String, ViewGroup> adContainers) {
    }

    void onDestroy(boolean freshLoad, Map<String, ViewGroup> adContainers) {
    }

    void handleInstanceState(boolean freshLoad, Bundle state) {
    }
}
