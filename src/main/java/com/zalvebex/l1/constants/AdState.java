/*
 * Integer codes for an ad's lifecycle state; the private constructor blocks instantiation.
 */
package com.zalvebex.l1.constants;

public class AdState {

    public static final int NONE = 200;
    public static final int LOADING = 201;
    public static final int SHOWING = 202;

    private AdState() {
    }

}
