// Stand-in for the ad support library's network priority setting.
package unnamed;

class NetworkPriority {

    enum Network {
        FAN
    }
}
