/*
 * Wraps a Facebook Audience Network banner as a custom banner provider. initializePartnerAd
 * rejects any context that is not an Activity, then reads the placement ID, an optional size name
 * and an optional test device ID from the provider properties. loadPartnerAd builds the AdView on
 * the UI thread, adds it to the inherited viewGroup and starts the load. The SDK listener records
 * the outcome in adLoaded or adFailed, which the two hasPartner methods return, and forwards
 * clicks as AD_CLICKED events. Both an error and terminatePartnerAd destroy the view through
 * cleanupAd.
 */
package com.zalvebex.as.adapter.asfacebook;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomBannerProvider;
import com.zalvebex.as.adapter.Provider;
import com.zalvebex.as.utils.AerServLog;

import java.util.Properties;

import org.json.JSONException;

public class ASFacebookBannerProvider extends AbstractCustomBannerProvider
{
    private static final String LOG_TAG = ASFacebookBannerProvider.class.getSimpleName();

    private String placementId = null;
    private AdView adView = null;
    private AdSize bannerAdSize = null;
    /**
     * Set to true only by the SDK's onAdLoaded callback and read by hasPartnerAdLoaded; like
     * adFailed below, nothing in this class sets it back to false.
     */
    private boolean adLoaded = false;
    private boolean adFailed = false;

    /**
     * Private, so instances come only from getInstance.
     */
    private ASFacebookBannerProvider()
    {
        super("Facebook", 6000);
    }

    /**
     * Destroying the view and dropping the reference means a repeated call, such as
     * terminatePartnerAd after onError, finds null and does nothing.
     */
    private void cleanupAd()
    {
        if (adView != null)
        {
            adView.destroy();
            adView = null;
        }
    }

    /**
     *This method can be used to dynamically acquire instances of this class.
     */
    public static Provider getInstance(Properties metaData) throws Exception
    {
        checkDependency("com.facebook.ads.AdView");

        // Each call builds a new banner provider, unlike the interstitial providers, so banner
        // view and flags are not shared between requests.
        ASFacebookBannerProvider newInstance = new ASFacebookBannerProvider();
        newInstance.initNewInstance(metaData);
        return newInstance;
    }

    @Override
    protected boolean hasPartnerAdFailedToLoad()
    {
        return adFailed;
    }

    @Override
    protected boolean hasPartnerAdLoaded()
    {
        return adLoaded;
    }

    @Override
    protected void initializePartnerAd() throws JSONException
    {
        // The check matters because loadPartnerAd casts the context to Activity to reach
        // runOnUiThread.
        if (!(getContext() instanceof Activity))
        {
            throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
        }

        placementId = getProperty("FacebookPlacementId", true);

        /* default to a 50 high banner unless configured otherwise */
        bannerAdSize = AdSize.BANNER_HEIGHT_50;
        String partnerAdSize = getProperty("FacebookBannerAdSize", false);
        if (partnerAdSize != null)
        {
            try
            {
                // A name that valueOf accepts replaces the default; when the property is absent,
                // the banner stays BANNER_HEIGHT_50.
                bannerAdSize = AdSize.valueOf(partnerAdSize);
            }
            catch (IllegalArgumentException e)
            {
                // A name the SDK does not define keeps the default size.
            }
        }

        String facebookTestDevice = getProperty("FacebookTestDeviceId", false);
        if (facebookTestDevice != null)
        {
            AerServLog.v(LOG_TAG, "Adding test device ID");
            AdSettings.addTestDevice(facebookTestDevice);
        }
    }

    @Override
    protected void loadPartnerAd()
    {
        Activity activity = (Activity) getContext();

        // Creating the AdView and adding it to viewGroup touch the view hierarchy, which Android
        // allows only on the UI thread, so the whole setup runs in this runnable; runOnUiThread
        // runs it at once when already on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(getContext(), placementId, bannerAdSize);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked(Ad ad) {
                        AerServLog.v(LOG_TAG, "Partner's ad clicked");
                        onAerServEvent(AerServEvent.AD_CLICKED, null);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        AerServLog.v(LOG_TAG, "Partner's ad loaded");
                        adLoaded = true;
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        AerServLog.v(LOG_TAG, "Failed to receive ad: " + adError.getErrorMessage());
                        // Besides flagging failure, the error path destroys the view, so adView is
                        // null afterwards and a later terminatePartnerAd has nothing left to
                        // destroy.
                        adFailed = true;
                        cleanupAd();
                    }
                });

                // The view is attached before loadAd so the banner sits in viewGroup when the SDK
                // fills it; placementId and bannerAdSize must already have been set by
                // initializePartnerAd.
                viewGroup.addView(adView);
                adView.loadAd();
            }
        });
    }

    @Override
    protected void terminatePartnerAd()
    {
        cleanupAd();
    }
}
