/*
 * Adapts AppLovin interstitials to the AerServ custom-provider base class through a single shared
 * instance that getInstance creates once and reconfigures on later calls. initializePartnerAd
 * builds SDK settings, starts the SDK against the Activity context and creates the interstitial
 * dialog, whose listeners turn AppLovin callbacks into AerServ events. loadPartnerAd does nothing,
 * so readiness is read from the dialog's isAdReadyToDisplay. Failure is tracked by one adFailed
 * flag: configureRequest clears it, and the load-failure callback or a show attempt on an unready
 * dialog sets it.
 */
package com.zalvebex.as.adapter.asapplovin;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomInterstitialProvider;
import com.zalvebex.as.utils.AerServLog;

import java.util.Properties;

import org.json.JSONException;

public class ASAppLovinInterstitialProvider extends AbstractCustomInterstitialProvider {
	
	private static final String LOG_TAG = ASAppLovinInterstitialProvider.class.getSimpleName();
	
	/**
	 * One object serves every caller; monitor guards its creation so concurrent first calls cannot
	 * build two.
	 */
	private static ASAppLovinInterstitialProvider instance = null;
	private static Object monitor = new Object();

	private String sdkKey = null;
	/**
	 * Backs both the failed-to-initialize and failed-to-load checks, so the two always report the
	 * same value.
	 */
	private boolean adFailed = false;

	private AppLovinInterstitialAdDialog appLovinInterstitialAdDialog = null;

	private ASAppLovinInterstitialProvider() {
		super("AppLovin", 6000);
	}
	
	public static ASAppLovinInterstitialProvider getInstance(Properties pubConfig) throws JSONException {

		checkDependency("com.applovin.sdk.AppLovinSdk");
		
		synchronized(monitor) {
			// The first call constructs and runs initNewInstance; later calls reuse the same
			// object, so state such as adFailed carries over unless configureRequest resets it.
			if (instance == null) {
				instance = new ASAppLovinInterstitialProvider();
				instance.initNewInstance(pubConfig);
			} else {
				instance.initExistingInstance(pubConfig);
			}
		}
		return instance;
	}
	
	/*------------------------
	 * MANAGER OVERRIDES
	 *------------------------*/
	
	@Override
	protected void configureRequest(Properties pubConfig) {	
		super.configureRequest(pubConfig);
		
		// Clears a failure left by an earlier request on the shared instance so it is not reported
		// again.
		adFailed = false;
	}
	
	@Override
	protected boolean hasPartnerAdFailedToInitialize() {
		return adFailed;
	}
	
	@Override
	protected boolean hasPartnerAdFailedToLoad() {
		return adFailed;
	}
	
	@Override
	protected boolean hasPartnerAdInitialized() {
		// A null dialog (before initialization, or after it threw) counts as not initialized
		// rather than failing with an exception.
		return (appLovinInterstitialAdDialog != null) ? appLovinInterstitialAdDialog.isAdReadyToDisplay() : false;
	}
	
	@Override
	protected boolean hasPartnerAdLoaded() {
		return (appLovinInterstitialAdDialog != null) ? appLovinInterstitialAdDialog.isAdReadyToDisplay() : false;
	}
	
	@Override
	protected void initializePartnerAd() throws JSONException {
		
		sdkKey = getProperty("AppLovinSdkKey", true);
		
		AppLovinSdkSettings settings = new AppLovinSdkSettings();
		String sizes = getProperty("AppLovinPreloadSizes", false);
		// A missing or empty value falls back to the default list, e.g. "" becomes "BANNER,INTER"
		// while "INTER" is kept as given.
		sizes = ((sizes == null) || sizes.equals("")) ? "BANNER,INTER" : sizes;
		settings.setAutoPreloadSizes(sizes);
		
		String types = getProperty("AppLovinPreloadTypes", false);
		types = ((types == null) || types.equals("")) ? "REGULAR,VIDEOA" : types;
		settings.setAutoPreloadTypes(types);

		// Only the exact lowercase string "true" enables verbose logging; "TRUE" or an absent
		// property leaves the setting untouched.
		if ("true".equals(getProperty("AppLovinVerboseLogging", false))) {
			settings.setVerboseLogging(true);
		}
		
		settings.setBannerAdRefreshSeconds(-100);
		
		// A non-Activity context throws before the dialog is created, so the readiness checks keep
		// returning false.
		if (getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, activity);
			sdk.initializeSdk();
			
			appLovinInterstitialAdDialog = AppLovinInterstitialAd.create(sdk, activity);

			appLovinInterstitialAdDialog.setAdLoadListener(new AppLovinAdLoadListener() {
				@Override
				public void adReceived(AppLovinAd ad) {
				}

				@Override
				public void failedToReceiveAd(int errorCode) {
					// The flag is set before the code is mapped; codes not listed log "Unknown",
					// e.g. 204 logs "No fill" and -5 logs "Unknown".
					adFailed = true;
					String reason = "Unknown";
					switch(errorCode) {
					case -1:
						reason = "Unspecified error";
						break;
					case -6:
						reason = "Unable to render ad";
						break;
					case 204:
						reason = "No fill";
						break;
					case -102:
						reason = "Fetch ad timeout";
						break;
					case -103:
						reason = "No network";
						break;
					}
					AerServLog.d(LOG_TAG, "Failed to receive ad: " + reason);
				}
			});

			// Display maps to an impression event and hiding maps to a dismissal.
			appLovinInterstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {

				@Override
				public void adDisplayed(AppLovinAd ad) {
					onAerServEvent(AerServEvent.AD_IMPRESSION, null); 
				}

				@Override
				public void adHidden(AppLovinAd ad) {
					onAerServEvent(AerServEvent.AD_DISMISSED, null);
				}
			});

			appLovinInterstitialAdDialog.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {

				@Override
				public void videoPlaybackBegan(AppLovinAd ad) {
					onAerServEvent(AerServEvent.VIDEO_START, null);
				}

				@Override
				public void videoPlaybackEnded(AppLovinAd ad,
						double percentViewed,
						boolean fullyWatched) {
					// Fires completion only when the video was fully watched.
					if (fullyWatched) {
						onAerServEvent(AerServEvent.VIDEO_COMPLETED, null);
					}
				}
			});

			appLovinInterstitialAdDialog.setAdClickListener(new AppLovinAdClickListener() {

				@Override
				public void adClicked(AppLovinAd ad) {
					onAerServEvent(AerServEvent.AD_CLICKED, null);
				}
			});
		
		} else {
			throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
		}
	}
	
	@Override
	protected void loadPartnerAd() {
	}
	
	@Override
	protected void showPartnerAd() {
		// Shows only a ready ad; otherwise it marks the request failed so hasPartnerAdFailedToLoad
		// reports true.
		if ((appLovinInterstitialAdDialog != null) && appLovinInterstitialAdDialog.isAdReadyToDisplay()) {
			appLovinInterstitialAdDialog.show();
		} else {
			adFailed = true;
		}
	}
	
	@Override
	protected void terminatePartnerAd() {
		// Dismisses only a dialog that is currently on screen.
		if ((appLovinInterstitialAdDialog != null) && appLovinInterstitialAdDialog.isShowing()) {
			appLovinInterstitialAdDialog.dismiss();
		}
	}
}
