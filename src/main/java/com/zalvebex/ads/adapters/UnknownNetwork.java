/*
 * Fallback network adapter that never offers an ad: each load reports the unrecognized-provider
 * error and each display request fails, through NetworkWrapper's callbacks.
 */
package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;

import java.util.HashMap;

public class UnknownNetwork extends NetworkWrapper{

    private static final String UNKNOWN = "Unknown";

    @Override
    public String getName() {
        return UNKNOWN;
    }

    @Override
    public void init() {
    }

    @Override
    public void loadAd(@NonNull Activity activity,
                       @NonNull HashMap<String,String> adConfig) {
        // Fails at once and ignores both the activity and the config.
        onAdFailedToLoad(AdapterLoadError.PROVIDER_UNRECOGNIZED);
    }

    @Override
    public boolean isAdAvailable() {
        return false;
    }

    @Override
    public void displayAd() {
        onAdFailedToDisplay();
    }
}
