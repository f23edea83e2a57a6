// Stand-in for the ad support library's request builder (AdMob AdRequest / DFP
// PublisherAdRequest). The stand-in networks read nothing from a request.
package unnamed;

import android.content.Context;

class AdRequestFactory {

    static Object admRequest(Context context) {
        return new Object();
    }

    static Object dfpRequest(Context context) {
        return new Object();
    }
}
