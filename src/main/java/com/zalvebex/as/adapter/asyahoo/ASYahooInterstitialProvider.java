/*
 * Wraps a Flurry interstitial as a custom interstitial provider held in one shared instance.
 * getInstance creates and initializes that instance once under a lock, and later calls
 * re-initialize the same object with the new zone config. Initialization reads the API key and ad
 * space and initializes the Flurry agent; loadPartnerAd creates the interstitial, attaches a
 * listener, starts a session and fetches, and showPartnerAd displays it. The listener sets
 * adLoaded and adFailed and forwards clicks, dismissal, impressions and video completion as
 * AerServ events. cleanupPartnerAd ends the session and releases the interstitial on close, on
 * error and on termination.
 */
package com.zalvebex.as.adapter.asyahoo;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomInterstitialProvider;
import com.zalvebex.as.utils.AerServLog;

import java.util.Properties;

import org.json.JSONException;

public class ASYahooInterstitialProvider extends AbstractCustomInterstitialProvider
{
	private final static String LOG_TAG = ASYahooInterstitialProvider.class.getName();
	private static Object monitor = new Object();
	private static ASYahooInterstitialProvider instance = null;

	private boolean adLoaded = false;
	private boolean adFailed = false;
	private FlurryAdInterstitial flurryAdInterstitial;

	private String apiKey = "";
	private String adSpace = "";

	private ASYahooInterstitialProvider()
	{
		super("Yahoo", 6000L);
		flurryAdInterstitial = null;
	}

	/**
	 * Ends the session even when no interstitial exists. It then destroys and nulls the
	 * interstitial so that showPartnerAd and any repeated cleanup skip it.
	 */
	private void cleanupPartnerAd()
	{
		// End Flurry session
		FlurryAgent.onEndSession(getContext());

		if (flurryAdInterstitial != null)
		{
			flurryAdInterstitial.destroy();
			flurryAdInterstitial = null;
		}
	}

	public static ASYahooInterstitialProvider getInstance(final Properties zoneConfig) throws JSONException
	{
		checkDependency("com.flurry.android.ads.FlurryAdInterstitial");
		// The lock makes the create-or-reinitialize choice atomic, so two callers cannot each
		// construct an instance. The first call runs initNewInstance and every later call runs
		// initExistingInstance on the same object.
		synchronized (monitor)
		{
			if (instance == null)
			{
				instance = new ASYahooInterstitialProvider();
				instance.initNewInstance(zoneConfig);
			}
			else
			{
				instance.initExistingInstance(zoneConfig);
			}
		}
		return instance;
	}

	@Override
	protected boolean hasPartnerAdFailedToInitialize()
	{
		return false;
	}

	@Override
	protected boolean hasPartnerAdFailedToLoad()
	{
		return adFailed;
	}

	/**
	 * Reports initialization as done unconditionally, and hasPartnerAdFailedToInitialize likewise
	 * never reports a failure.
	 */
	@Override
	protected boolean hasPartnerAdInitialized()
	{
		return true;
	}

	@Override
	protected boolean hasPartnerAdLoaded()
	{
		return adLoaded;
	}

	@Override
	protected void initializePartnerAd() throws JSONException
	{
		// Unlike the banner provider, the context type is not checked here.
		apiKey = getProperty("YahooApiKey", true);
		FlurryAgent.init(getContext(), apiKey);
		adSpace = getProperty("YahooAdSpace", true);
	}

	@Override
	protected void loadPartnerAd()
	{
		// Cleared on each load so the outcome of a previous ad does not leak into this one.
		adFailed = false;
		adLoaded = false;

		flurryAdInterstitial = new FlurryAdInterstitial(getContext(), adSpace); 
		flurryAdInterstitial.setListener(new FlurryAdInterstitialListener()
		{

			@Override
			public void onAppExit(FlurryAdInterstitial interstitial)
			{
			}

			@Override
			public void onClicked(FlurryAdInterstitial interstitial)
			{
				onAerServEvent(AerServEvent.AD_CLICKED, null);
			}

			@Override
			public void onClose(FlurryAdInterstitial interstitial)
			{
				onAerServEvent(AerServEvent.AD_DISMISSED, null);
				// Dismissal is reported before cleanup releases the interstitial, so showing again
				// needs a new load.
				cleanupPartnerAd();
			}

			@Override
			public void onDisplay(FlurryAdInterstitial interstitial)
			{
			}

			@Override
			public void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType adErrorType, int errorCode)
			{
				// Marks the failure and maps the code to log text as the banner provider does. It
				// then cleans up so the session ends and showPartnerAd does nothing.
				adFailed = true;
				String errorMessage;
				switch (errorCode)
				{
				case 20:
					errorMessage = "Ad was unfilled";
					break;
				case 22:
					errorMessage = "Device locked";
					break;
				case 18:
					errorMessage = "Wrong orientation";
					break;
				case 2:
					errorMessage = "Missing ad controller";
					break;
				case 3:
					errorMessage = "No context";
					break;
				case 4:
					errorMessage = "Invalid ad unit";
					break;
				case 21:
					errorMessage = "Incorrect class for ad space";
					break;
				case 17:
					errorMessage = "Ad not ready";
					break;
				case 19:
					errorMessage = "No view group";
					break;
				case 1:
					errorMessage = "No network connectivity";
					break;
				default:
					errorMessage = "Unknown error";
				}
				AerServLog.d(LOG_TAG, "Partner ad failed with type " + adErrorType.name() + " and error code " + errorMessage);
				cleanupPartnerAd();
			}

			@Override
			public void onFetched(FlurryAdInterstitial interstitial)
			{
				// Only flags the ad as loaded; it is not shown until showPartnerAd runs.
				adLoaded = true;
			}

			@Override
			public void onRendered(FlurryAdInterstitial interstitial)
			{
				onAerServEvent(AerServEvent.AD_IMPRESSION, null);
			}

			@Override
			public void onVideoCompleted(FlurryAdInterstitial interstitial)
			{
				onAerServEvent(AerServEvent.VIDEO_COMPLETED, null);
			}

		});

		// Start Flurry session
		FlurryAgent.onStartSession(getContext(), apiKey);

		// The interstitial was just created, so this check passes here; the fetch starts only
		// after the session has begun.
		if (flurryAdInterstitial != null)
			flurryAdInterstitial.fetchAd();
	}

	@Override
	protected void showPartnerAd()
	{
		// The reference is null before any load and after cleanup on close, error or termination,
		// and in those cases nothing is displayed.
		if (flurryAdInterstitial != null)
			flurryAdInterstitial.displayAd();
	}

	@Override
	protected void terminatePartnerAd()
	{
		cleanupPartnerAd();
	}

}
