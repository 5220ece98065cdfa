package com.zalvebex.as.view.vastplayer;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.controller.listener.PlayPauseListener;

/**
 * What the VPAID player tells its screen, always on the UI thread.
 */
public interface VpaidPlayerListener {
	void onComplete();

	/**
	 * Both are in milliseconds, playhead first; sent only while the ad reports a positive
	 * duration.
	 */
	void onTime(int millisecond, int duration);

	void onFailure();

	void onPlayPauseListenerCreated(PlayPauseListener listener);

	void onAerServEvent(AerServEvent event);

	void onShowClose();

	void onStop();
}
