/*
 * Adapts Chartboost interstitials to the AerServ custom-provider base class through a single
 * shared instance, using the fixed location "Default" for every cache, check and show.
 * initializePartnerAd requires API 14 and an Activity context. It registers lifecycle callbacks
 * that forward to Chartboost for activities of the context's class, starts the SDK with the
 * configured app id and signature, and installs a delegate that turns click, dismiss and display
 * callbacks into AerServ events. It then pauses one second and replays create, start and resume
 * for the current activity. loadPartnerAd clears adFailed and caches an ad, which
 * hasPartnerAdLoaded and showPartnerAd then look up.
 */
package com.zalvebex.as.adapter.aschartboost;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomInterstitialProvider;
import com.zalvebex.as.utils.AerServLog;

import java.util.Properties;

import org.json.JSONException;

public class ASChartboostInterstitialProvider extends AbstractCustomInterstitialProvider {
	
	private static final String LOG_TAG = ASChartboostInterstitialProvider.class.getName();
	private static final String cbLocation = "Default";
	
	private static Object monitor = new Object();
	private static ASChartboostInterstitialProvider instance = null;
	
	private boolean adFailed = false;
	
	private ASChartboostInterstitialProvider() {
		super("Chartboost", 6000);
	}
	
	public static ASChartboostInterstitialProvider getInstance(Properties pubConfig) throws JSONException {
		
		checkDependency("com.chartboost.sdk.Chartboost");
		
		// The first call constructs and runs initNewInstance; later calls reuse the object and
		// pass the new config to initExistingInstance.
		synchronized(monitor) {
			if (instance == null) {
				instance = new ASChartboostInterstitialProvider();
				instance.initNewInstance(pubConfig);
			} else {
				instance.initExistingInstance(pubConfig);
			}
		}
		return instance;
	}
	
	private boolean isMyActivity(Activity activity) {
		// Compares class names, not identity, so any instance of the same Activity class matches,
		// such as one recreated after a configuration change.
		return activity.getClass().getName().equals(getContext().getClass().getName());
	}
	
	/*------------------------
	 * MANAGER OVERRIDES
	 *------------------------*/
	
	@Override
	protected boolean hasPartnerAdFailedToInitialize() {
		// Returns false unconditionally; initialization problems surface instead as exceptions
		// thrown from initializePartnerAd.
		return false;
	}
	
	@Override
	protected boolean hasPartnerAdFailedToLoad() {
		return adFailed;
	}
	
	@Override
	protected boolean hasPartnerAdInitialized() {
		// Initialization is reported complete unconditionally, so readiness depends only on
		// hasPartnerAdLoaded.
		return true;
	}
	
	@Override
	protected boolean hasPartnerAdLoaded() {
		return Chartboost.hasInterstitial(cbLocation);
	}
	
	@Override
	@TargetApi(14)
	protected void initializePartnerAd() throws JSONException {
		// ActivityLifecycleCallbacks were added in API 14, so older devices throw instead of
		// registering them.
		if (Build.VERSION.SDK_INT < 14) {
			throw new IllegalArgumentException("Ad can only be shown on Android Ice Cream Sandwich or later.");
		} else if (getContext() instanceof Activity) {
			
			Activity activity = (Activity) getContext();

			// The callbacks see only transitions that happen after registration, which is why the
			// current activity's create, start and resume are replayed below.
			activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				
				@Override
				public void onActivityStopped(Activity activity) {
					if(isMyActivity(activity)){
						Chartboost.onStop(activity);
					}
				}
				
				@Override
				public void onActivityStarted(Activity activity) {
					if(isMyActivity(activity)){
						Chartboost.onStart(activity);
					}
				}
				
				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}
				
				@Override
				public void onActivityResumed(Activity activity) {
					if(isMyActivity(activity)){
						Chartboost.onResume(activity);
					}
				}
				
				@Override
				public void onActivityPaused(Activity activity) {
					if(isMyActivity(activity)){
						Chartboost.onPause(activity);
					}
				}
				
				@Override
				public void onActivityDestroyed(Activity activity) {
					if(isMyActivity(activity)){
						Chartboost.onDestroy(activity);
					}
				}
				
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			});
			
			// Both the app id and the signature are read from the publisher config.
			Chartboost.startWithAppId(activity, getProperty("ChartboostAppId", true), getProperty("ChartboostAppSignature", true));
			
			Chartboost.setDelegate(new ChartboostDelegate() {

				@Override
				public void didCacheInPlay(String location) {
					super.didCacheInPlay(location);
				}

				@Override
				public void didClickInterstitial(String location) {
					super.didClickInterstitial(location);
					onAerServEvent(AerServEvent.AD_CLICKED, null);
				}

				// Closing fires no AerServ event; dismissal is reported from
				// didDismissInterstitial.
				@Override
				public void didCloseInterstitial(String location) {
					super.didCloseInterstitial(location);
				}

				@Override
				public void didDismissInterstitial(String location) {
					super.didDismissInterstitial(location);
					onAerServEvent(AerServEvent.AD_DISMISSED, null);
				}

				@Override
				public void didDisplayInterstitial(String location) {
					super.didDisplayInterstitial(location);
					onAerServEvent(AerServEvent.AD_IMPRESSION, null);
				}

				@Override
				public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
					super.didFailToLoadInPlay(location, error);
				}

				/**
				 * Only marks the ad as failed; no load-failed event is fired here.
				 */
				@Override
				public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
					super.didFailToLoadInterstitial(location, error);
					adFailed = true;
					AerServLog.v(LOG_TAG, "Partner ad failed to load: " + error.name());
				}

				@Override
				public void willDisplayVideo(String location) {
					super.willDisplayVideo(location);
				}
			});
			
			// Blocks the calling thread for one second; an interruption is swallowed and
			// initialization continues.
			try {
				Thread.sleep(1000);
			} catch(Exception e){
				// Ignore
			}
			
			// Replays the lifecycle steps the activity has already passed, in their normal order.
			Chartboost.onCreate(activity);
			Chartboost.onStart(activity);
			Chartboost.onResume(activity);
			
		} else {
			throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
		}
	}
	
	@Override
	protected void loadPartnerAd() {
		// Caches at the fixed "Default" location; hasPartnerAdLoaded checks the same location. The
		// failure flag of an earlier request on the shared instance is cleared first.
		adFailed = false;
		Chartboost.cacheInterstitial(cbLocation);
	}
	
	@Override
	protected void showPartnerAd() {
		// Without a cached ad nothing is shown and adFailed is left unchanged.
		if(Chartboost.hasInterstitial(cbLocation)) {
			Chartboost.showInterstitial(cbLocation);
		}
	}
	
	/**
	 * Does nothing, so an interstitial already on screen is left to Chartboost to close.
	 */
	@Override
	protected void terminatePartnerAd() {
		
	}
}
