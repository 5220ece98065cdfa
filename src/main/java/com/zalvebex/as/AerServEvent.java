package com.zalvebex.as;

/**
 * Events of an ad, fired to the listeners of its controller; the INTERNAL_ ones reach only
 * AerServInternalEventListener.onAerServInternalEvent.
 */
public enum AerServEvent {
	AD_IMPRESSION,
	AD_CLICKED,
	AD_DISMISSED,
	VIDEO_START,
	VIDEO_COMPLETED,
	VC_REWARDED,
	/**
	 * The INTERNAL_ prefix of the name is what keeps these from ordinary listeners.
	 */
	INTERNAL_AD_FAILED_TO_RENDER,
	INTERNAL_PLAY_PAUSE_LISTENER_CREATED
}
