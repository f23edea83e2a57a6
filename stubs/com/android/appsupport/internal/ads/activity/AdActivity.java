// Stand-in for the ad support library's AdActivity: an activity that shares one ad display with
// its fragments.
package com.android.appsupport.internal.ads.activity;

import unnamed.AdDisplay;

public interface AdActivity {
    AdDisplay getAdDisplay();
}
