package com.zalvebex.as.adapter.asunity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomInterstitialProvider;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.Properties;

import org.json.JSONException;

/*
 * Supported events and parameters:
 * onFetchCompleted() - ad fetch succeeded
 * onShow() - ad shown
 * onHide() - ad dismissed
 * onVideoStarted() - video playback began
 * onVideoCompleted(itemKey, skipped)
 * onFetchFailed() - ad fetch failed
 */
public class ASUnityInterstitialProvider extends
    AbstractCustomInterstitialProvider implements IUnityAdsListener
{

    private final static String LOG_TAG = ASUnityInterstitialProvider.class
            .getSimpleName();

    /**
     * One shared instance serves every zone: the first call builds and initializes it, later calls
     * only reconfigure it with the new zone settings.
     */
    public static ASUnityInterstitialProvider getInstance(final Properties zoneConfig) throws JSONException
    {
        checkDependency("com.unity3d.ads.android.UnityAds");
        // Creation and reconfiguration happen under one lock, so concurrent callers never build
        // two instances or reconfigure a half-built one.
        synchronized (monitor)
        {
            if (instance == null)
            {
                instance = new ASUnityInterstitialProvider();
                instance.initNewInstance(zoneConfig);
            }
            else
            {
                instance.initExistingInstance(zoneConfig);
            }
        }
        return instance;
    }

    private static ASUnityInterstitialProvider instance = null;
    private static Object monitor = new Object();

    private String gameId = null;
    private boolean adFailed = false;

    private ASUnityInterstitialProvider()
    {
        // 6000L is passed to the base class as a timeout value; this provider adds no timing of
        // its own.
        super("Unity", 6000L);
    }

    @Override
    protected void configureRequest(final Properties parameters)
    {
        super.configureRequest(parameters);
        // A new request starts with no failure recorded, so a fetch failure from an earlier
        // request does not fail this one.
        adFailed = false;
    }

    @Override
    public boolean hasPartnerAdFailedToInitialize()
    {
        // check if partner SDK failed to initialize, e.g. invalid parameters
        return false;
    }

    @Override
    public boolean hasPartnerAdFailedToLoad()
    {
        // check if partner ad failed to load, e.g. invalid ad unit ID
        return adFailed;
    }

    @Override
    public boolean hasPartnerAdInitialized()
    {
        // check if partner SDK has been successfully initialized
        return UnityAds.canShow();
    }

    @Override
    public boolean hasPartnerAdLoaded()
    {
        // check if partner SDK has successfully loaded ad 
        return UnityAds.canShow();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressWarnings("deprecation")
    @Override
    protected void initializePartnerAd() throws JSONException
    {
        // initialize the partner SDK
        /* Unity ads uses Activity as context */

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Registering activity lifecycle callbacks needs API 14, which is why this check runs
            // before registration.
            throw new IllegalArgumentException("Ad can only be shown on Android Ice Cream Sandwich or later.");
        }
        // Both the Unity init call and the lifecycle registration cast the context to Activity, so
        // any other context is rejected here.
        if (!(this.getContext() instanceof Activity))
        {
            throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
        }
        gameId = getProperty("UnityGameId", true);
        /*
         * Keep Unity ads pointed at the current activity whenever an activity
         * of the same class as our context resumes.
         */
        ((Activity)this.getContext()).getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks()
                {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle)
                    {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity)
                    {
                    }

                    @Override
                    public void onActivityPaused(Activity activity)
                    {
                    }

                    @Override
                    public void onActivityResumed(Activity activity)
                    {
                        // Matching is by class name, not instance, so a recreated copy of the same
                        // activity, such as after rotation, is handed to Unity ads again.
                        if(activity.getClass().getName().equals(getContext().getClass().getName())){
                            UnityAds.changeActivity(activity);
                        }                
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
                    {
                    }

                    @Override
                    public void onActivityStarted(Activity activity)
                    {
                    }

                    @Override
                    public void onActivityStopped(Activity activity)
                    {
                    }

                    
                }
        );
        // Zone and test mode are set only after init and only when configured; an empty zone id is
        // ignored.
        UnityAds.init(((Activity)this.getContext()), gameId, this);
        
        //If you have multiple zones in your Unity account, you can specify which zone to play ads from
        String unityZoneId = this.getProperty("UnityZoneId", false);
        if(unityZoneId != null && !"".equals(unityZoneId)){
            UnityAds.setZone(unityZoneId);
        }
        
        //Set Unity test mode.
        String unityTestMode = this.getProperty("UnityTestMode", false);
        if("true".equals(unityTestMode)){
            UnityAds.setTestMode(true);
        }
        
    }

    @Override
    public void loadPartnerAd()
    {
        // Nothing to do: Unity ads fetches on its own after init
    }

    @Override
    public void onFetchCompleted()
    {
        
    }

    @Override
    public void onFetchFailed()
    {
        // Only this callback sets the failure flag; configureRequest clears it for the next
        // request.
        adFailed = true;
        
    }

    @Override
    public void onHide()
    {
        onAerServEvent(AerServEvent.AD_DISMISSED, null);
    }

    @Override
    public void onShow()
    {
        onAerServEvent(AerServEvent.AD_IMPRESSION, null);
    }

    @Override
    public void onVideoCompleted(String itemKey, boolean skipped)
    {
        // Skipped videos report no completion event.
        if (!skipped)
        {
            onAerServEvent(AerServEvent.VIDEO_COMPLETED, null);
        }
    }

    @Override
    public void onVideoStarted()
    {
        onAerServEvent(AerServEvent.VIDEO_START, null);
    }
    

    @Override
    public void showPartnerAd()
    {
        // show ad after the partner SDK has successfully loaded the ad
        if (UnityAds.canShow())
        {
            UnityAds.show();
        }
    }

    @Override
    protected void terminatePartnerAd()
    {
        // Forcefully terminate partner ad and perform clean up actions
        UnityAds.hide();
    }
}
