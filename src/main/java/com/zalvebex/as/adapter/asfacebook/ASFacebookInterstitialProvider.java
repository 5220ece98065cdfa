/*
 * Wraps a Facebook Audience Network interstitial as a custom interstitial provider kept in one
 * shared instance. Under a lock, getInstance creates that instance on first use and re-initialises
 * the same object with new metadata afterwards. initializePartnerAd checks for an Activity and
 * reads the placement ID and optional test device. loadPartnerAd creates the InterstitialAd with
 * its listener and starts the load on the UI thread, and showPartnerAd displays it. Load state
 * comes from the SDK object, failure from the adFailedToLoad flag; an error or a dismissal
 * destroys the ad.
 */
package com.zalvebex.as.adapter.asfacebook;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomInterstitialProvider;
import com.zalvebex.as.utils.AerServLog;

import java.util.Properties;

import org.json.JSONException;

public class ASFacebookInterstitialProvider extends AbstractCustomInterstitialProvider
{
    private static final String LOG_TAG = ASFacebookInterstitialProvider.class.getSimpleName();

    /**
     * Guards creation of the shared instance so two threads calling getInstance together cannot
     * each build one.
     */
    private static Object monitor = new Object();
    private static ASFacebookInterstitialProvider instance = null;

    private String placementId = null;
    private InterstitialAd interstitialAd = null;
    private boolean adFailedToLoad = false;

    private ASFacebookInterstitialProvider()
    {
        super("Facebook", 6000);
    }

    public static ASFacebookInterstitialProvider getInstance(Properties metaData) throws JSONException
    {
        checkDependency("com.facebook.ads.InterstitialAd");

        // Only construction and re-initialisation are locked; the returned instance and its fields
        // are used afterwards without the lock.
        synchronized (monitor)
        {
            if (instance == null)
            {
                instance = new ASFacebookInterstitialProvider();
                instance.initNewInstance(metaData);
            }
            else
            {
                instance.initExistingInstance(metaData);
            }
        }

        return instance;
    }

    protected void cleanup()
    {
        if (interstitialAd != null)
        {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    protected void configureRequest(Properties metaData)
    {
        super.configureRequest(metaData);

        // Clearing the flag for each new request keeps an error from an earlier load from making
        // this request look failed at once.
        adFailedToLoad = false;
    }

    @Override
    protected boolean hasPartnerAdFailedToInitialize()
    {
        return false;
    }

    @Override
    protected boolean hasPartnerAdFailedToLoad()
    {
        return adFailedToLoad;
    }

    /**
     * Initialization has no asynchronous step here, so it is reported as done and, below it, as
     * never failed.
     */
    @Override
    protected boolean hasPartnerAdInitialized()
    {
        return true;
    }

    @Override
    protected boolean hasPartnerAdLoaded()
    {
        // After onError or a dismissal, cleanup has set interstitialAd to null, so this returns
        // false until the next load creates a new ad.
        return (interstitialAd == null ? false : interstitialAd.isAdLoaded());
    }

    @Override
    protected void initializePartnerAd() throws JSONException
    {
        if (!(getContext() instanceof Activity))
        {
            throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
        }

        placementId = getProperty("FacebookPlacementId", true);

        String facebookTestDevice = getProperty("FacebookTestDeviceId", false);
        if (facebookTestDevice != null)
        {
            AdSettings.addTestDevice(facebookTestDevice);
        }
    }

    @Override
    protected void loadPartnerAd()
    {
        // A new InterstitialAd and listener are built for every load; only the loadAd call itself
        // is moved to the UI thread.
        interstitialAd = new InterstitialAd(getContext(), placementId);

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdClicked(Ad ad)
            {
                onAerServEvent(AerServEvent.AD_CLICKED, null);
            }

            // No flag is needed here because hasPartnerAdLoaded asks the SDK object directly
            // through isAdLoaded.
            @Override
            public void onAdLoaded(Ad ad)
            {
                /* intentionally empty */
            }

            @Override
            public void onError(Ad ad, AdError error)
            {
                adFailedToLoad = true;
                AerServLog.v(LOG_TAG, "Failed to receive ad: " + error.getErrorMessage());
                cleanup();
            }

            @Override
            public void onInterstitialDismissed(Ad ad)
            {
                // The dismissal event is sent before cleanup destroys the ad that was just shown,
                // so it is not shown again.
                onAerServEvent(AerServEvent.AD_DISMISSED, null);
                cleanup();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad)
            {
                onAerServEvent(AerServEvent.AD_IMPRESSION, null);
            }
        });

        Activity activity = (Activity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        });
    }

    @Override
    protected void showPartnerAd()
    {
        // Before any load there is no ad object, and the call does nothing.
        if (interstitialAd != null)
        {
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.show();
                }
            });
        }
    }

    @Override
    protected void terminatePartnerAd()
    {
        cleanup();
    }
}
