// Stand-in for the ad support library's AdViewListener: result of an ad loaded into a container.
package com.android.appsupport.internal.ads;

import android.view.ViewGroup;

public interface AdViewListener {
    void onAdLoaded(ViewGroup view, Object ad);

    void onAdFailed(ViewGroup view, String error);
}
