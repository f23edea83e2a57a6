// Stand-in for the ad support library's package info helper: version code and install times
// from the PackageManager.
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;

class PackageUtils {

    static int getVersionCode(Context context, String packageName, int def) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Index 0 is the first install time, index 1 the last update time; zeros when unknown.
     */
    static long[] getInstallTimes(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return new long[]{info.firstInstallTime, info.lastUpdateTime};
        } catch (Throwable t) {
            return new long[]{0, 0};
        }
    }
}
