/*
 * Reports whether the device has a usable connection by scanning every network that the
 * ConnectivityManager knows, not only the default one. It uses whichever API the running Android
 * release offers.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

    /**
     * Returns true when any network is both available and CONNECTED. Returns false for a null
     * context or when no ConnectivityManager is returned. Needs the ACCESS_NETWORK_STATE
     * permission.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                // getAllNetworks exists only from Lollipop; older releases fall back to
                // getAllNetworkInfo. The annotation above only quiets lint, and this check keeps
                // older releases off the newer call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The loop stops at the first network that qualifies, and an empty array falls
                    // through to false.
                    for (Network network : connManager.getAllNetworks()) {
                        // getNetworkInfo returns null for a network the manager no longer knows,
                        // hence the check before use.
                        NetworkInfo networkInfo = connManager.getNetworkInfo(network);
                        // A network that is still CONNECTING, or that is connected but not
                        // available, does not count.
                        if (networkInfo != null
                                && networkInfo.isAvailable()
                                && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                } else {
                    NetworkInfo[] nets = connManager.getAllNetworkInfo();
                    // The array itself is null-checked as well as each of its entries.
                    if (nets != null) {
                        for (int i = 0; i < nets.length; i++) {
                            if (nets[i] != null
                                    && nets[i].isAvailable() // only available networks
                                    && nets[i].getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
