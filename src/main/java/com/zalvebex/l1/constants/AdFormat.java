/*
 * Integer codes that tell banner ads apart from interstitial ads.
 */
package com.zalvebex.l1.constants;

public class AdFormat {
	
	public static final int BANNER = 1000;
	public static final int INTERSTITIAL = 1001;

}
