/*
 * Holds the single current activity shared by the SDK's components, starting with the
 * constructor's activity; ActivityMonitor replaces it on each resume.
 */
package com.zalvebex;

import android.app.Activity;
import android.support.annotation.Nullable;

public class ActivityProvider {
    
    private Activity mActivity;
    
    public ActivityProvider(Activity activity) {
        mActivity = activity;
    }
    
    @Nullable
    public Activity get() {
        return mActivity;
    }
    
    public void set(@Nullable Activity activity) {
        mActivity = activity;
    }
}
