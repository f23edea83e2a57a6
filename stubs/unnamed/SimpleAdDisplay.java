// Stand-in for the ad support library's simple ad display: view ads only (see AdDisplay).
package unnamed;

import android.app.Activity;

class SimpleAdDisplay extends AdDisplay {

    SimpleAdDisplay(Activity activity) {
        super(activity);
    }
}
