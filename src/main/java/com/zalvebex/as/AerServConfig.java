package com.zalvebex.as;

/**
 * The SDK's debug and verbose settings, read from the JVM's system properties "aerserv.debug" and
 * "aerserv.verbose"; both are off unless set to "true".
 */
public class AerServConfig {

	/**
	 * Read on each call, so a property set later takes effect at once.
	 */
	public static boolean isDebug() {
		return Boolean.getBoolean("aerserv.debug");
	}

	public static boolean isVerbose() {
		return Boolean.getBoolean("aerserv.verbose");
	}
}
