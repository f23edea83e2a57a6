// Stand-in for the ad support library's network list helper.
package unnamed;

import com.android.appsupport.internal.ads.AdNetwork;

import java.util.List;

class NetworkLists {

    static boolean contains(List<AdNetwork> networks, AdNetwork network) {
        return networks != null && networks.contains(network);
    }
}
