/*
 * Wraps a MoPub banner view as a custom banner provider. initializePartnerAd checks that the
 * context is an Activity and reads the required MoPub ad unit. loadPartnerAd then creates the
 * MoPubView on the UI thread, wires its listener, adds it to the inherited viewGroup at full width
 * and a fixed height, and starts loading. Listener callbacks set adLoaded or adFailed, which the
 * hasPartner methods report, and map clicks and collapses to AerServ events. A failure or
 * terminatePartnerAd tears the view down through cleanupAd, which also runs on the UI thread.
 */
package com.zalvebex.as.adapter.asmopubsdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomBannerProvider;
import com.zalvebex.as.utils.AerServLog;
import com.zalvebex.as.utils.DisplayUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Properties;

import org.json.JSONException;

public class ASMoPubSdkBannerProvider extends AbstractCustomBannerProvider
{
    private static final String LOG_TAG = ASMoPubSdkBannerProvider.class.getName();

    private MoPubView moPubView = null;
    private String adUnitId = null;
    private boolean adLoaded = false;
    /**
     * Both flags are written from SDK callbacks and read by hasPartnerAdLoaded and
     * hasPartnerAdFailedToLoad; this class only ever sets them to true.
     */
    private boolean adFailed = false;

    private ASMoPubSdkBannerProvider()
    {
        super("MoPubSdk", 6000);
    }

    public static ASMoPubSdkBannerProvider getInstance(Properties metaData) throws JSONException
    {
        checkDependency("com.mopub.mobileads.MoPubView");

        // A new provider is built on each call, so each banner request has its own view and flags.
        ASMoPubSdkBannerProvider instance = new ASMoPubSdkBannerProvider();
        instance.initNewInstance(metaData);
        return instance;
    }

    /**
     * The destroy is posted to the UI thread, so moPubView stays non-null until that runnable
     * runs; a second posted destroy then finds it null and does nothing.
     */
    protected void cleanupAd()
    {
        if (moPubView != null)
        {
            // The cast holds because initializePartnerAd rejects any other context type before
            // loadPartnerAd can create a view.
            Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (moPubView != null)
                    {
                        moPubView.destroy();
                        moPubView = null;
                    }
                }
            });
        }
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
        if (!(getContext() instanceof Activity))
        {
            throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
        }

        adUnitId = getProperty("MoPubAdUnit", true);
    }

    @Override
    protected void loadPartnerAd()
    {
        Activity activity = (Activity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is built inside the runnable because Android views must be created and
                // attached on the UI thread; adUnitId must already be set by initializePartnerAd.
                moPubView = new MoPubView(getContext());
                moPubView.setAdUnitId(adUnitId);
                moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

                    @Override
                    public void onBannerClicked(MoPubView banner) {
                        AerServLog.v(LOG_TAG, "Partner's ad clicked");
                        onAerServEvent(AerServEvent.AD_CLICKED, null);
                    }

                    // Closing an expanded banner is reported as a dismissal, while the expansion
                    // itself has no matching AerServ event and goes to onUnsupportedPartnerEvent.
                    @Override
                    public void onBannerCollapsed(MoPubView banner) {
                        AerServLog.v(LOG_TAG, "Partner's ad collapsed");
                        onAerServEvent(AerServEvent.AD_DISMISSED, null);
                    }

                    @Override
                    public void onBannerExpanded(MoPubView banner) {
                        AerServLog.v(LOG_TAG, "Partner's ad expanded");
                        onUnsupportedPartnerEvent("onBannerExpanded");
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        AerServLog.d(LOG_TAG, "onBannerFailed: " + errorCode.toString());
                        adFailed = true;
                        // cleanupAd goes through runOnUiThread, so if this callback already runs
                        // on the UI thread the view is destroyed before the callback returns;
                        // otherwise it is destroyed later.
                        cleanupAd();
                    }

                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        AerServLog.d(LOG_TAG, "onBannerLoaded");
                        adLoaded = true;
                    }
                });

                int bannerHeight = DisplayUtils.convertDipToPx(getContext(), 50); // full width, 50dp high
                // LayoutParams take pixel sizes, so converting from dp keeps the banner at the
                // same physical height on screens of different density.
                viewGroup.addView(moPubView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
                moPubView.loadAd();
            }
        });
    }

    @Override
    protected void terminatePartnerAd()
    {
        cleanupAd();
    }
}
