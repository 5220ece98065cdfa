/*
 * Holds one permission name string constant for this adapter package.
 */
package com.zalvebex.ads.adapters.Vast;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syratix.racingnext.permission.C2D_MESSAGE";
    }
}
