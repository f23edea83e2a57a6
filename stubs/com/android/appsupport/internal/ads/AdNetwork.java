// Stand-in for the ad support library's AdNetwork: AdMob, Audience Network, DFP.
package com.android.appsupport.internal.ads;

public enum AdNetwork {
    ADM, FAN, DFP
}
