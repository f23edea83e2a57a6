// Stand-in for the ad support library's ad view helper: it would lay out a container for an ad
// and reports a failed load to the listener.
package unnamed;

import android.view.ViewGroup;

import com.android.appsupport.internal.ads.AdViewListener;

class AdViews {

    /**
     * Nothing to lay out: no ad view is ever added.
     */
    static void prepare(ViewGroup adContainer, AdLoadRequest adRequest) {
    }

    static void showError(ViewGroup adContainer, AdViewListener listener, String error) {
        AdLog.debug("Ad failed: " + error);
        if (listener != null) listener.onAdFailed(adContainer, error);
    }
}
