/*
 * Loads one interstitial at a time across three networks and shows whichever is ready.
 * loadInterstitial starts with the prioritized network, FAN or ADM, which may hop once to the
 * other when its id is invalid, its loader is finished or setup throws. SDK load errors reach the
 * listeners, which clear the loading flag on the handler and try the other of the two networks on
 * the first failure and DFP after that; a DFP failure is only reported. Closing an ad requests a
 * new one from the same network when reloadOnClose is set.
 */
package unnamed;

import android.content.Context;

import com.android.appsupport.internal.ads.AdConfig;
import com.android.appsupport.internal.ads.AdFallback;
import com.android.appsupport.internal.ads.AdNetwork;
import com.android.appsupport.internal.ads.IdValidator;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;

import java.util.List;

/**
 * Loads and shows interstitial ads from AdMob, Facebook Audience Network and DFP.
 */
public class InterstitialAdManager extends BaseInterstitialManager {

    private InterstitialAdListener fanListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            events.onOpened(AdNetwork.FAN);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            events.onClosed(AdNetwork.FAN);
            // Calls requestFanAd directly, so this reload skips the id and canLoad checks that
            // loadFanAd makes.
            if (reloadOnClose) requestFanAd();
        }

        @Override
        public void onError(final Ad ad, final AdError adError) {
            // Posted so that clearing the flag and starting the fallback load run on the handler's
            // thread, whatever thread the SDK reports on.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    // fallbackTried is shared with the ADM listener: once either network has
                    // handed off, later failures from both go to DFP. Example: FAN fails, ADM
                    // loads; ADM fails, DFP loads.
                    if (!fallbackTried) {
                        fallbackTried = true;
                        loadAdmAd(false);
                    } else loadDfpAd(false);
                }
            });
        }

        @Override
        public void onAdLoaded(Ad ad) {
            events.onLoaded(AdNetwork.FAN);
        }

        @Override
        public void onAdClicked(Ad ad) {
            events.onClicked(AdNetwork.FAN);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };

    private AdListener admListener = new AdListener() {
        @Override
        public void onAdOpened() {
            events.onOpened(AdNetwork.ADM);
        }

        @Override
        public void onAdClosed() {
            events.onClosed(AdNetwork.ADM);
            if (reloadOnClose) requestAdmAd();
        }

        @Override
        public void onAdFailedToLoad(final int errorCode) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    if (!fallbackTried) {
                        fallbackTried = true;
                        loadFanAd(false);
                    } else loadDfpAd(false);
                }
            });
        }

        @Override
        public void onAdLeftApplication() {
            events.onClicked(AdNetwork.ADM);
        }

        @Override
        public void onAdLoaded() {
            events.onLoaded(AdNetwork.ADM);
        }
    };

    private AdListener dfpListener = new AdListener() {
        @Override
        public void onAdOpened() {
            events.onOpened(AdNetwork.DFP);
        }

        @Override
        public void onAdClosed() {
            events.onClosed(AdNetwork.DFP);
            if (reloadOnClose) requestDfpAd();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // DFP is the last network, so its failure ends the chain and is passed on with a
            // message built from the error code.
            events.onFailed(AdNetwork.DFP, AdErrorMessages.fromCode(errorCode));
        }

        @Override
        public void onAdLeftApplication() {
            events.onClicked(AdNetwork.DFP);
        }

        @Override
        public void onAdLoaded() {
            events.onLoaded(AdNetwork.DFP);
        }
    };

    InterstitialAdManager(Context context) {
        super(context);
    }

    @Override
    protected void loadInterstitial() {
        // A load already under way blocks new attempts until an error callback clears the flag.
        if (!loading) {
            // With fallback allowed, the first network may hand off to the other once when its id
            // is invalid, canLoad refuses or setup throws; SDK load errors are handled by the
            // listeners instead.
            if (AdConditions.isPrioritized(NetworkPriority.Network.FAN)) loadFanAd(true);
            else loadAdmAd(true);
        } else
            AdLog.debug(InterstitialAdManager.class.getSimpleName() + ": Wait a moment because an interstitials is loading.");
    }

    private void loadAdmAd(boolean fallbackToFan) {
        if (IdValidator.isValid(AdConfig.admInterstitialId)) {
            try {
                // The SDK object is created once and then reused with the same listener on later
                // calls.
                if (admInterstitial == null) {
                    admInterstitial = new AdmInterstitial(getContext());
                    admInterstitial.setAdUnitId(AdConfig.admInterstitialId);
                    admInterstitial.setAdListener(admListener);
                }
                // When canLoad refuses, hop to FAN or report failure; an ad already loading or
                // loaded is only reported as requested, unless shouldForceReload is true, in which
                // case a new request is made.
                if (!canLoad(AdNetwork.ADM)) {
                    if (fallbackToFan) loadFanAd(false);
                    else events.onFailed(AdNetwork.ADM, "finished lifecycle adLoader");
                }
                else if ((admInterstitial.isLoading() || admInterstitial.isLoaded()) && !shouldForceReload())
                    onLoadRequested(AdNetwork.ADM);
                else requestAdmAd();
            } catch (Throwable throwable) {
                if (fallbackToFan) loadFanAd(false);
                else events.onFailed(AdNetwork.ADM, throwable.getMessage());
            }
        } else {
            if (fallbackToFan) loadFanAd(false);
            else events.onFailed(AdNetwork.ADM, "Ad unit id is not configured");
        }
    }

    private void requestAdmAd() {
        if (admInterstitial != null) {
            try {
                // Set before the request so loadInterstitial and showAvailable do not start
                // another load meanwhile.
                loading = true;
                admInterstitial.applyConfig(AdConfig.interstitialFlag);
                admInterstitial.loadAd(AdRequestFactory.admRequest(getContext()));
                // Reported once the SDK has taken the request; the outcome arrives later through
                // admListener.
                onLoadRequested(AdNetwork.ADM);
            } catch (Throwable throwable) {
                events.onFailed(AdNetwork.ADM, throwable.getMessage());
            }
        } else {
            events.onFailed(AdNetwork.ADM, "Interstitial must be not null");
        }
    }

    /**
     * fallbackToAdm works like fallbackToFan in loadAdmAd. It allows only one hop.
     */
    private void loadFanAd(boolean fallbackToAdm) {
        if (IdValidator.isValid(AdConfig.fanInterstitialPlacement)) {
            try {
                boolean needsRequest = false;
                if (fanInterstitial == null) {
                    fanInterstitial = new FanInterstitial(getContext(), AdConfig.fanInterstitialPlacement);
                    fanInterstitial.setAdListener(fanListener);
                }

                // A request is needed when the ad has expired or is neither loading nor loaded.
                // Unlike ADM, a forced reload only repeats a finished load: an ad still loading is
                // left alone even when shouldForceReload is true.
                if (fanInterstitial.isExpired() || !(fanInterstitial.isLoading() || fanInterstitial.isLoaded()))
                    needsRequest = true;

                // A loaded ad is loaded again when a reload is forced
                if (!needsRequest && fanInterstitial.isLoaded() && shouldForceReload()) {
                    needsRequest = true;
                }

                // canLoad is checked after needsRequest is worked out, so a finished loader wins
                // over a needed request.
                if (!canLoad(AdNetwork.FAN)) {
                    if (fallbackToAdm) {
                        loadAdmAd(false);
                    } else events.onFailed(AdNetwork.FAN, "finished lifecycle adLoader");
                } else if (needsRequest) requestFanAd();
                else onLoadRequested(AdNetwork.FAN);
            } catch (Throwable throwable) {
                if (fallbackToAdm) loadAdmAd(false);
                else events.onFailed(AdNetwork.FAN, throwable.getMessage());
            }
        } else {
            if (fallbackToAdm) loadAdmAd(false);
            else events.onFailed(AdNetwork.FAN, "Ad placement is not configured");
        }
    }

    private void requestFanAd() {
        if (fanInterstitial != null) {
            try {
                loading = true;
                fanInterstitial.applyConfig(AdConfig.interstitialFlag);
                // CacheFlag.ALL asks the Audience Network SDK to cache all creative assets along
                // with the ad.
                fanInterstitial.loadAd(CacheFlag.ALL);
                onLoadRequested(AdNetwork.FAN);
            } catch (Throwable throwable) {
                events.onFailed(AdNetwork.FAN, throwable.getMessage());
            }
        } else {
            events.onFailed(AdNetwork.FAN, "Interstitial must be not null");
        }
    }

    private void loadDfpAd(boolean fallbackToFan) {
        // Only the listeners call this, always with fallbackToFan false, so here every problem
        // ends in onFailed.
        if (IdValidator.isValid(AdConfig.dfpInterstitialId)) {
            try {
                if (dfpInterstitial == null) {
                    dfpInterstitial = new DfpInterstitial(getContext());
                    dfpInterstitial.setAdUnitId(AdConfig.dfpInterstitialId);
                    dfpInterstitial.setAdListener(dfpListener);
                }
                if (!canLoad(AdNetwork.DFP)) {
                    if (fallbackToFan) loadFanAd(false);
                    else events.onFailed(AdNetwork.DFP, "finished lifecycle adLoader");
                }
                else if ((dfpInterstitial.isLoading() || dfpInterstitial.isLoaded()) && !shouldForceReload())
                    onLoadRequested(AdNetwork.DFP);
                else requestDfpAd();
            } catch (Throwable throwable) {
                if (fallbackToFan) loadFanAd(false);
                else events.onFailed(AdNetwork.DFP, throwable.getMessage());
            }
        } else {
            if (fallbackToFan) loadFanAd(false);
            else events.onFailed(AdNetwork.DFP, "Ad unit id is not configured");
        }
    }

    private void requestDfpAd() {
        if (dfpInterstitial != null) {
            try {
                loading = true;
                dfpInterstitial.applyConfig(AdConfig.interstitialFlag);
                dfpInterstitial.loadAd(AdRequestFactory.dfpRequest(getContext()));
                onLoadRequested(AdNetwork.DFP);
            } catch (Throwable throwable) {
                events.onFailed(AdNetwork.DFP, throwable.getMessage());
            }
        } else {
            events.onFailed(AdNetwork.DFP, "Interstitial must be not null");
        }
    }

    @Override
    protected boolean showAvailable(AdFallback fallback) {
        // Preference order is FAN, ADM, DFP: the first loaded ad is shown and the others stay
        // loaded for later calls.
        boolean result = false;
        try {
            if (fanInterstitial != null && fanInterstitial.isLoaded()) {
                fanInterstitial.show();
                result = true;
            } else if (admInterstitial != null && admInterstitial.isLoaded()) {
                admInterstitial.show();
                result = true;
            } else if (dfpInterstitial != null && dfpInterstitial.isLoaded()) {
                dfpInterstitial.show();
                result = true;
            } else if (fallback != null) fallback.onFallback();
        } catch (Throwable throwable) {
            // An exception from isLoaded or show leaves result false and runs the fallback.
            if (fallback != null) fallback.onFallback();
        }
        // Showing nothing starts a new load unless one is in progress; example: nothing loaded and
        // loading false, so the fallback runs and loadInterstitial begins with the prioritized
        // network.
        if (!result && !loading) loadInterstitial();
        return result;
    }

    @Override
    protected boolean showAvailableFrom(AdFallback fallback, List<AdNetwork> networks) {
        boolean result = false;
        try {
            // Same order as showAvailable, but a network absent from the list is skipped, so a
            // loaded FAN ad is passed over when only ADM is allowed.
            if (fanInterstitial != null && fanInterstitial.isLoaded() && NetworkLists.contains(networks, AdNetwork.FAN)) {
                fanInterstitial.show();
                result = true;
            } else if (admInterstitial != null && admInterstitial.isLoaded() && NetworkLists.contains(networks, AdNetwork.ADM)) {
                admInterstitial.show();
                result = true;
            } else if (dfpInterstitial != null && dfpInterstitial.isLoaded() && NetworkLists.contains(networks, AdNetwork.DFP)) {
                dfpInterstitial.show();
                result = true;
            } else if (fallback != null) fallback.onFallback();
        } catch (Throwable throwable) {
            if (fallback != null) fallback.onFallback();
        }
        if (!result && !loading) loadInterstitial();
        return result;
    }
}
