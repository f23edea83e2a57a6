// Stand-in for the ad support library's AdLoadListener: an AdViewListener whose callbacks callers
// override as they need; onAdFinished follows a shown ad, which the stand-in never has.
package com.android.appsupport.internal.ads;

import android.view.ViewGroup;

public abstract class AdLoadListener implements AdViewListener {

    @Override
    public void onAdLoaded(ViewGroup view, Object ad) {
    }

    @Override
    public void onAdFailed(ViewGroup view, String error) {
    }

    public void onAdFinished() {
    }
}
