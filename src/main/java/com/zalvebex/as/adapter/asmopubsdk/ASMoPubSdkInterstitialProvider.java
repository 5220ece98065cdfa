/*
 * Wraps a MoPub interstitial as a custom interstitial provider held in one shared instance, which
 * getInstance builds on the first call and re-initialises under a lock on later calls. Unlike the
 * other providers here, the SDK object and its listener are created in initializePartnerAd, so
 * hasPartnerAdInitialized turns true there. loadPartnerAd clears the failure flag and starts a
 * load, and showPartnerAd shows only a ready ad. Loaded state comes from the SDK's isReady,
 * failure from the adFailed flag, and terminatePartnerAd destroys the SDK object.
 */
package com.zalvebex.as.adapter.asmopubsdk;

import android.app.Activity;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomInterstitialProvider;
import com.zalvebex.as.utils.AerServLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Properties;

import org.json.JSONException;

public class ASMoPubSdkInterstitialProvider extends AbstractCustomInterstitialProvider
{
    private static final String LOG_TAG = ASMoPubSdkInterstitialProvider.class.getName();

    private static Object monitor = new Object();
    /**
     * This instance persists across requests; terminatePartnerAd releases only the SDK object, not
     * the provider.
     */
    private static ASMoPubSdkInterstitialProvider instance = null;

    private MoPubInterstitial moPubInterstitial = null;
    private boolean adFailed = false;

    private ASMoPubSdkInterstitialProvider()
    {
        super("MoPubSdk", 6000);
    }

    public static ASMoPubSdkInterstitialProvider getInstance(Properties metaData) throws JSONException
    {
        checkDependency("com.mopub.mobileads.MoPubInterstitial");

        synchronized (monitor)
        {
            if (instance == null)
            {
                instance = new ASMoPubSdkInterstitialProvider();
                instance.initNewInstance(metaData);
            }
            else
            {
                instance.initExistingInstance(metaData);
            }
        }

        return instance;
    }

    @Override
    protected boolean hasPartnerAdFailedToInitialize() {
        return false;
    }

    @Override
    protected boolean hasPartnerAdFailedToLoad() {
        return adFailed;
    }

    @Override
    protected boolean hasPartnerAdInitialized() {
        // True from when initializePartnerAd builds the SDK object until terminatePartnerAd clears
        // it.
        return (moPubInterstitial != null);
    }

    @Override
    protected boolean hasPartnerAdLoaded() {
        return (moPubInterstitial == null ? false : moPubInterstitial.isReady());
    }

    @Override
    protected void initializePartnerAd() throws JSONException
    {
        if (!(getContext() instanceof Activity))
        {
            throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
        }

        Activity activity = (Activity) getContext();
        String adUnitId = getProperty("MoPubAdUnit", true);

        // Later loads reuse this object and listener until terminatePartnerAd destroys it or
        // initialization runs again.
        moPubInterstitial = new MoPubInterstitial(activity, adUnitId);
        moPubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                AerServLog.v(LOG_TAG, "Partner ad clicked");
                onAerServEvent(AerServEvent.AD_CLICKED, null);
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                AerServLog.v(LOG_TAG, "Partner ad dismissed");
                onAerServEvent(AerServEvent.AD_DISMISSED, null);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                AerServLog.v(LOG_TAG, "Partner ad failed to load: " + errorCode.toString());
                // Only failure needs a flag, since a successful load shows up through isReady;
                // onInterstitialLoaded just logs.
                adFailed = true;
            }

            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                AerServLog.v(LOG_TAG, "Partner ad loaded");
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                AerServLog.v(LOG_TAG, "Partner ad shown");
                onAerServEvent(AerServEvent.AD_IMPRESSION, null);
            }
        });
    }

    @Override
    protected void loadPartnerAd()
    {
        // Cleared before each load so a failure from an earlier request does not end this one at
        // once; if terminatePartnerAd already ran, no load starts and both the loaded and failed
        // checks stay false.
        adFailed = false;
        if (moPubInterstitial != null)
        {
            moPubInterstitial.load();
        }
    }

    @Override
    protected void showPartnerAd()
    {
        if (moPubInterstitial != null)
        {
            // A show requested before the load completes is ignored rather than made on an ad that
            // is not ready.
            if (moPubInterstitial.isReady())
            {
                moPubInterstitial.show();
            }
        }
    }

    @Override
    protected void terminatePartnerAd()
    {
        if (moPubInterstitial != null)
        {
            moPubInterstitial.destroy();
            // Nulling the field makes hasPartnerAdInitialized report false and keeps later load
            // and show calls away from the destroyed object.
            moPubInterstitial = null;
        }
    }
}
