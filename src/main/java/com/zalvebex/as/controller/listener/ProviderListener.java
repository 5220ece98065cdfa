package com.zalvebex.as.controller.listener;

/**
 * What a provider tells its controller.
 */
public interface ProviderListener {
	/**
	 * The interstitial screen passes this on as INTERNAL_AD_FAILED_TO_RENDER.
	 */
	void onProviderFailure();

	void onPlayPauseListenerCreated(PlayPauseListener listener);
}
