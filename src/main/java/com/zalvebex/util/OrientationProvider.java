/*
 * Reports screen orientation by comparing the display's pixel width and height, read fresh from
 * the application resources on every call. A square display counts as portrait in all three
 * checks: for 1080x1080, getOrientation returns PORTRAIT, isPortrait returns true and isLandscape
 * returns false.
 */
package com.zalvebex.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public class OrientationProvider {
    public static final int LANDSCAPE = 0;
    public static final int PORTRAIT = 1;

    private final Context context;

    public OrientationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    private DisplayMetrics getDisplayMetrics() {
        Context applicationContext = context.getApplicationContext();
        Resources resources = applicationContext.getResources();
        return resources.getDisplayMetrics();
    }

    public int getOrientation() {
        DisplayMetrics dm = getDisplayMetrics();
        // Uses the same >= test as isPortrait, so the two always agree and isLandscape is their
        // exact opposite.
        if (dm.heightPixels >= dm.widthPixels)
            return PORTRAIT;
        else
            return LANDSCAPE;
    }

    public boolean isLandscape() {
        DisplayMetrics dm = getDisplayMetrics();
        return dm.widthPixels > dm.heightPixels;
    }

    public boolean isPortrait() {
        DisplayMetrics dm = getDisplayMetrics();
        return dm.heightPixels >= dm.widthPixels;
    }
}
