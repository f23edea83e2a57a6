// Stand-in for the ad support library's debug log (tag "AdLog").
package unnamed;

import android.util.Log;

class AdLog {

    static void debug(String message) {
        Log.d("AdLog", message);
    }
}
