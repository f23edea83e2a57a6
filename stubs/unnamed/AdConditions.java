// Stand-in for the ad support library's ad conditions: no network is prioritised over AdMob, and
// a request from a missing or finished activity is invalid.
package unnamed;

import android.app.Activity;

class AdConditions {

    static boolean isPrioritized(NetworkPriority.Network network) {
        return false;
    }

    static boolean isInvalid(Activity activity) {
        return ActivityWindowUtils.isFinishedOrDestroyed(activity);
    }
}
