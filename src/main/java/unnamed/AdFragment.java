/*
 * Fragment that hands ad loading and showing to an AdDisplay delegate, taken from a host
 * AdActivity when there is one and otherwise built in initAdManager. Load and show requests pass a
 * null check and an activity validity check, then their container is prepared and remembered
 * before the delegate gets the request; any failure is reported to the request's listener. Each
 * lifecycle callback goes to the delegate, with the freshLoad flag and the remembered containers,
 * then to the optional adLifecycle, then to the superclass.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.android.appsupport.internal.ads.AdLoadListener;
import com.android.appsupport.internal.ads.AdViewListener;
import com.android.appsupport.internal.ads.activity.AdActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment that loads and displays ads.
 */
public class AdFragment extends Fragment {

    /**
     * Containers keyed by the string form of their hashCode; registering the same container again
     * replaces its entry rather than adding a second one.
     */
    private final Map<String, ViewGroup> adContainers = new ConcurrentHashMap<>();

    protected AdDisplay adDelegate;
    protected FragmentAdLifecycle adLifecycle;
    /**
     * Passed to every delegate callback; only initAdManager in this class sets it to false, and
     * because the field is private an override of initAdManager leaves it true.
     */
    private boolean freshLoad = true;
    protected FragmentActivity hostActivity;
    private boolean useLifecycle = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        // Without a host activity no delegate is built, so later requests either fail the validity
        // check or end in reportNoAdDisplay.
        boolean availableActivity = hostActivity != null;

        if (availableActivity && hostActivity instanceof AdActivity) {
            // Reusing the activity's display lets fragment and activity share one ad setup; if it
            // returns null, the next check still builds a delegate.
            adDelegate = ((AdActivity) hostActivity).getAdDisplay();
        }

        if (adDelegate == null && availableActivity) {
            initAdManager();
        }
    }

    protected void initAdManager() {
        adDelegate = new StandardAdDisplay(hostActivity);
        adDelegate.setup(true, null);
        freshLoad = false;
    }

    @Override
    public void onResume() {
        if (adDelegate != null) adDelegate.onResume(freshLoad, adContainers);
        if (useLifecycle && adLifecycle != null) adLifecycle.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adDelegate != null) adDelegate.onPause(freshLoad, adContainers);
        if (useLifecycle && adLifecycle != null) adLifecycle.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adDelegate != null) adDelegate.onDestroy(freshLoad, adContainers);
        if (useLifecycle && adLifecycle != null) {
            adLifecycle.onDestroy();
            // Cleared so lifecycle callbacks arriving after destruction skip it.
            adLifecycle = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (adDelegate != null) adDelegate.handleInstanceState(freshLoad, outState);
        if (useLifecycle && adLifecycle != null) adLifecycle.handleInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Android passes null here when there is no saved state, so the delegate and the lifecycle
        // receive a null bundle in that case.
        if (adDelegate != null) adDelegate.handleInstanceState(freshLoad, savedInstanceState);
        if (useLifecycle && adLifecycle != null) adLifecycle.handleInstanceState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    private void registerContainer(ViewGroup adContainer, AdLoadRequest adRequest) {
        if (adContainer != null) {
            try {
                AdViews.prepare(adContainer, adRequest);
                // Recorded only after prepare succeeds; if prepare throws, the error is swallowed,
                // the container is not tracked, and the caller still goes on to the delegate.
                adContainers.put(String.valueOf(adContainer.hashCode()), adContainer);
            } catch (Throwable throwable) {
                // Ignored
            }
        }
    }

    public void loadAdWithListener(ViewGroup parent, BannerSize adSize, AdViewListener listener) {
        AdLoadRequest loadRequest = new AdLoadRequest.Builder()
                .setSize(adSize)
                .setListener(listener)
                .build();
        loadAd(parent, loadRequest);
    }

    /**
     * The cover and queue ad slots load through here; the listener hears the result.
     */
    public void loadAd(ViewGroup adContainer, AdOptions options, AdLoadListener listener) {
        AdLoadRequest loadRequest = new AdLoadRequest.Builder()
                .setOptions(options)
                .setListener(listener)
                .build();
        loadAd(adContainer, loadRequest);
    }

    public void loadAd(ViewGroup adContainer, AdLoadRequest adRequest) {
        Checks.notNull(adRequest, "adRequest must not be null");

        // The error goes to the request's listener, and nothing is registered or sent to the
        // delegate.
        if (AdConditions.isInvalid(hostActivity)) {
            reportInvalidRequest(adContainer, adRequest);
            return;
        }

        // Done before the delegate check, so the container is tracked and handed to later
        // lifecycle callbacks even when the request ends in reportNoAdDisplay.
        registerContainer(adContainer, adRequest);

        if (adDelegate != null) {
            adDelegate.loadAd(adContainer, adRequest);
        } else {
            reportNoAdDisplay(adContainer, adRequest);
        }
    }

    public void showAdWithListener(ViewGroup parent, BannerSize adSize, AdViewListener listener) {
        AdLoadRequest loadRequest = new AdLoadRequest.Builder()
                .setSize(adSize)
                .setListener(listener)
                .build();
        showAd(parent, loadRequest);
    }

    public void showAd(ViewGroup adContainer, AdLoadRequest adRequest) {
        Checks.notNull(adRequest, "adRequest must not be null");
        if (AdConditions.isInvalid(hostActivity)) {
            reportInvalidRequest(adContainer, adRequest);
            return;
        }

        registerContainer(adContainer, adRequest);

        if (adDelegate != null) {
            adDelegate.showAd(adContainer, adRequest);
        } else {
            reportNoAdDisplay(adContainer, adRequest);
        }
    }

    private void reportNoAdDisplay(ViewGroup adContainer, AdLoadRequest adRequest) {
        showError(adContainer, adRequest, "AdFragment => adDisplay must not be null. The Ad will be display if you set it");
    }

    private void reportInvalidRequest(ViewGroup adContainer, AdLoadRequest adRequest) {
        showError(adContainer, adRequest, "AdFragment => invalid ad request.");
    }

    private void showError(ViewGroup adContainer, AdLoadRequest adRequest, String errorDes) {
        // Nothing is reported when the request is null, since there is no listener to tell.
        if (adRequest != null)
            AdViews.showError(adContainer, adRequest.getListener(), errorDes);
    }
}
