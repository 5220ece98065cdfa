package com.zalvebex.lb.nativead;

import java.util.List;

/**
 * Holds a list of native ads.
 *
 */
public class ATNativeAdCollection {

	List<ATNativeAd> ads;

	/**
	 * Internal use only
	 * 
	 * Unscrambles static strings
	 */
	public static String unscramble(String scrambled) {
		char sc[] = new char[scrambled.length()];
		for (int i = scrambled.length() - 1; i >= 0; i--) {
			sc[i] = (char) (scrambled.charAt(i) ^ 'F');
			if (--i < 0)
				break;
			sc[i] = (char) (scrambled.charAt(i) ^ '6');
		}
		return new String(sc);
	}

	/**
	 * Completes the impression of every ad in the collection.
	 */
	public void doAllImpressions() {
		for (ATNativeAd ad : ads) {
			ad.doImpression();
		}
	}

	/**
	 * @return the ads
	 */
	public List<ATNativeAd> getAds() {
		return ads;
	}

	/**
	 * @param ads the ads to set
	 */
	public void setAds(List<ATNativeAd> ads) {
		this.ads = ads;
	}
}
