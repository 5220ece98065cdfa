package com.zalvebex.as.model.ad;

import com.zalvebex.as.AerServVirtualCurrency;

import java.io.Serializable;

/**
 * A VPAID ad: the URL of its creative's script, the creative's AdParameters and, when the ad
 * rewards, its virtual currency.
 */
public class VASTProviderAd implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String vpaidUrl;
	/**
	 * Put into the page as a JSON string, so the creative receives it as text, not as an object.
	 */
	private final String adParameters;
	private final AerServVirtualCurrency virtualCurrency;

	public VASTProviderAd(String vpaidUrl, String adParameters, AerServVirtualCurrency virtualCurrency) {
		this.vpaidUrl = vpaidUrl;
		this.adParameters = adParameters;
		this.virtualCurrency = virtualCurrency;
	}

	public String getVpaidUrl() {
		return vpaidUrl;
	}

	public String getAdParameters() {
		return adParameters;
	}

	/**
	 * A null currency means the ad gives no reward.
	 */
	public boolean isVirtualCurrencyEnabled() {
		return virtualCurrency != null;
	}

	public AerServVirtualCurrency getVirtualCurrency() {
		return virtualCurrency;
	}
}
