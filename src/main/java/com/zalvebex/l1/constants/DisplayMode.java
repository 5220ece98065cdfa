/*
 * Integer codes for how an ad is shown (normal, minimized or fullscreen); the class cannot be
 * instantiated.
 */
package com.zalvebex.l1.constants;

public class DisplayMode {

    public static final int NORMAL = 100;
    public static final int MINIMIZED = 101;
    public static final int FULLSCREEN = 102;

    private DisplayMode() {
    }
}
