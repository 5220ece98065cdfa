/*
 * Integer codes for network connection kinds, from unknown through wired and Wi-Fi to mobile
 * generations.
 */
package com.zalvebex.l1.constants;

public class ConnectionType {
    public static final int UNKNOWN = 0;
    public static final int ETHERNET = 1;
    public static final int WIFI = 2;
    /**
     * Mobile link whose generation could not be determined.
     */
    public static final int MOBILE_UNKNOWN_GENERATION = 3;
    public static final int MOBILE_2G = 4;
    public static final int MOBILE_3G = 5;
    public static final int MOBILE_4G = 6;
}
