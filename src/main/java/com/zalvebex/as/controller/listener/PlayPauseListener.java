/*
 * Lets a screen resume or pause the ad that handed this out.
 */
package com.zalvebex.as.controller.listener;

public interface PlayPauseListener {
	void onPlay();

	void onPause();
}
