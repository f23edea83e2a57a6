// Stand-in for the ad support library's AdsSettings (remote ad settings). Auto-load is off.
package com.android.appsupport.internal.ads;

public class AdsSettings {
    public static boolean autoLoadEnabled;
}
