package com.zalvebex.as;

import java.io.Serializable;

/**
 * The virtual currency that an ad rewards; its event URL is requested when the reward is given.
 */
public class AerServVirtualCurrency implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String eventUrl;

	/**
	 * The URL is stored as given, with no check.
	 */
	public AerServVirtualCurrency(String eventUrl) {
		this.eventUrl = eventUrl;
	}

	public String getEventUrl() {
		return eventUrl;
	}
}
