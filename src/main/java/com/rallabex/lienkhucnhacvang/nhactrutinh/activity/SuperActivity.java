/*
 * Base of every screen. In onCreate it initialises the shared image loader if needed and creates a
 * StandardAdDisplay bound to this activity. runAfterAd and loadNativeAd pass straight through to
 * that display, so they can only be called after onCreate has run.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.android.appsupport.internal.ads.AdCallback;
import com.android.appsupport.internal.ads.NativeAdListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import unnamed.AdLoadRequest;
import unnamed.AdOptions;
import unnamed.StandardAdDisplay;

/**
 * Base of the app's screens: sets up the image loader once, runs actions after an interstitial and
 * loads native ads, both through its ad display.
 */
public class SuperActivity extends AppCompatActivity {

    private StandardAdDisplay adDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is process-wide; this check keeps later screens from initialising it a second
        // time.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        adDisplay = new StandardAdDisplay(this);
        // The saved state is passed along, so the display sees whether the screen is being
        // recreated.
        adDisplay.setup(true, savedInstanceState);
    }

    /**
     * The callback runs once the interstitial is over, or at once when none can be shown.
     */
    public void runAfterAd(AdCallback callback) {
        adDisplay.showInterstitial(callback);
    }

    public void loadNativeAd(ViewGroup adContainer, AdOptions options, NativeAdListener listener) {
        adDisplay.loadAd(adContainer, new AdLoadRequest.Builder()
                .setOptions(options)
                .setListener(listener)
                .build());
    }
}
