// Stand-in for the ad support library's per-fragment ad lifecycle helper. No ad is ever held, so
// there is nothing to resume, pause, save or release.
package unnamed;

import android.os.Bundle;

class FragmentAdLifecycle {

    void onResume() {
    }

    void onPause() {
    }

    void onDestroy() {
    }

    void handleInstanceState(Bundle state) {
    }
}
