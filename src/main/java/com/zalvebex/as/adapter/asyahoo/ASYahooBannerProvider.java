/*
 * Wraps a Flurry banner ad as a custom banner provider, with a fresh provider built on each
 * getInstance call. initializePartnerAd reads the API key and ad space and initializes the Flurry
 * agent. loadPartnerAd then starts a session, builds a banner in the inherited viewGroup and
 * fetches and displays it in one step. The banner listener sets adLoaded or adFailed, which
 * hasPartnerAdLoaded and hasPartnerAdFailedToLoad report. It forwards clicks, full-screen close,
 * render and video completion as AerServ events, and terminatePartnerAd destroys the banner and
 * ends the session.
 */
package com.zalvebex.as.adapter.asyahoo;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.adapter.AbstractCustomBannerProvider;
import com.zalvebex.as.utils.AerServLog;

import java.util.Properties;

import org.json.JSONException;

public class ASYahooBannerProvider extends AbstractCustomBannerProvider
{
	private FlurryAdBanner flurryAdBanner;
	private final static String LOG_TAG = ASYahooBannerProvider.class.getName();

	private String apiKey = "";
	private String adSpace = "";
	/**
	 * Set by the listener's onFetched and onError. Both flags are reset at the start of each load
	 * so a result from an earlier load does not carry over.
	 */
	private boolean adLoaded = false;
	private boolean adFailed = false;

	private ASYahooBannerProvider()
	{
		super("Yahoo", 6000L);
		flurryAdBanner = null;
	}

	/**
	 * No shared instance is kept: each call returns a newly constructed provider initialized from
	 * the given parameters.
	 */
	public static ASYahooBannerProvider getInstance(final Properties parameters) throws JSONException
	{
		checkDependency("com.flurry.android.ads.FlurryAdBanner");
		ASYahooBannerProvider provider = new ASYahooBannerProvider();
		provider.initNewInstance(parameters);
		return provider;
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
		// Only an Activity context is accepted. Any other type stops initialization before
		// properties are read or Flurry is initialized.
		if (!(getContext() instanceof Activity))
		{
			throw new IllegalArgumentException("Context is not of type Activity.  Failing over.");
		}

		// Both properties are fetched with the required flag set to true.
		apiKey = getProperty("YahooApiKey", true);
		adSpace = getProperty("YahooAdSpace", true);
		FlurryAgent.init(getContext(), apiKey);
	}

	@Override
	protected void loadPartnerAd()
	{
		adLoaded = false;
		adFailed = false;

		// Start Flurry session
		FlurryAgent.onStartSession(getContext());

		// A new banner for the configured ad space is placed in the inherited viewGroup, replacing
		// the reference from any earlier load.
		flurryAdBanner = new FlurryAdBanner(getContext(), viewGroup, adSpace); 
		flurryAdBanner.setListener(new FlurryAdBannerListener()
		{

			@Override
			public void onAppExit(FlurryAdBanner banner)
			{
				AerServLog.v(LOG_TAG, "Partner's ad app exit"); 
			}

			@Override
			public void onClicked(FlurryAdBanner banner)
			{
				AerServLog.v(LOG_TAG, "Partner's ad clicked");
				onAerServEvent(AerServEvent.AD_CLICKED, null);
			}

			@Override
			public void onCloseFullscreen(FlurryAdBanner banner)
			{
				AerServLog.v(LOG_TAG, "Partner's ad closed full screen");
				onAerServEvent(AerServEvent.AD_DISMISSED, null);
			}

			@Override
			public void onError(FlurryAdBanner banner, FlurryAdErrorType adErrorType, int errorCode)
			{
				// Marks the load as failed first. The switch only turns the numeric code into
				// readable text for the log, with any unlisted code logged as "Unknown error", and
				// no AerServ event is sent for the failure.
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
			}

			@Override
			public void onFetched(FlurryAdBanner banner)
			{
				AerServLog.v(LOG_TAG, "Partner's ad fetched");
				// Only flags the load; the impression event comes later from onRendered.
				adLoaded = true;
			}

			@Override
			public void onRendered(FlurryAdBanner banner)
			{
				AerServLog.v(LOG_TAG, "Partner's ad rendered");
				onAerServEvent(AerServEvent.AD_IMPRESSION, null);
			}

			@Override
			public void onShowFullscreen(FlurryAdBanner banner)
			{
				AerServLog.v(LOG_TAG, "Partner's ad shown full screen");
			}

			@Override
			public void onVideoCompleted(FlurryAdBanner banner)
			{
				AerServLog.v(LOG_TAG, "Partner's ad completed video");
				onAerServEvent(AerServEvent.VIDEO_COMPLETED, null);
			}

		});

		// Fetching and displaying happen in one call, so the banner has no separate show step.
		flurryAdBanner.fetchAndDisplayAd();
	}

	@Override
	protected void terminatePartnerAd()
	{
		// Nothing happens if no ad was ever loaded; the banner is destroyed but the reference is
		// kept, and the Flurry session begun by the load is ended.
		if (flurryAdBanner != null)
		{
			flurryAdBanner.destroy();
			FlurryAgent.onEndSession(getContext());
		}
	}

}
