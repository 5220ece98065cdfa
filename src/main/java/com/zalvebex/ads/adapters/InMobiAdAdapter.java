/*
 * Wraps the InMobi interstitial SDK behind NetworkWrapper. loadAd reads the account and placement
 * ids from params; on the first valid call it initializes the SDK and builds one interstitial,
 * then starts a load unless an ad is already ready. InMobi listener callbacks become
 * NetworkWrapper's loaded, failed, displayed, closed, clicked and reward events, with load
 * failures mapped to AdapterLoadError codes.
 */
package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.im.ads.InMobiAdRequestStatus;
import com.zalvebex.im.ads.InMobiInterstitial;
import com.zalvebex.im.commons.core.utilities.Logger;
import com.zalvebex.im.commons.core.utilities.info.a;
import com.zalvebex.im.sdk.InMobiSdk;
import com.zalvebex.log.FuseLog;

import java.util.HashMap;
import java.util.Map;

public class InMobiAdAdapter extends NetworkWrapper implements InMobiInterstitial.InterstitialAdListener {

    public static final String name = "InMobi";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void init() {
    }

    private InMobiInterstitial mInterstitial;

    @Override
    public boolean isAdAvailable() {
        // Availability is the SDK's own readiness, and false before any interstitial exists.
        return mInterstitial == null ? false : mInterstitial.isReady();
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {
        final String account_id = params.get("inmobi_account_id");
        final String placementId = params.get("inmobi_placement_id");
        // Stays -1 when inmobi_placement_id is absent. For example "12345" becomes 12345, while
        // "abc" throws and fails the load with an adapter error.
        long pid = -1;
        if (placementId != null) {
            try {
                pid = Long.parseLong(placementId);
            } catch (Exception e) {
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                return;
            }
        }
        final String fuse_sdk_version = params.get("fuse_sdk_version");
        // The account id is checked only after the placement is parsed, so a bad placement reports
        // its failure even when the account is also missing.
        if (account_id == null) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
        } else {
            // The SDK is initialized and the interstitial built only once per adapter. Later calls
            // reuse it with the placement id from that first call.
            if (mInterstitial == null) {
                // In very verbose logging mode, the SDK log level is raised before init.
                if (FuseLog.veryDebug) {
                    Logger.a(Logger.InternalLogLevel.INTERNAL);
                    InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                    a.packageName = "com.example.sampleapp";
                    a.packageLoadLabel = "Sample App";
                    a.installerPackageName = "com.android.vending";
                    a.version = "1.0";
                }
                InMobiSdk.init(activity, account_id);
                mInterstitial = new InMobiInterstitial(activity, pid, this);
                Map<String, String> mapping = new HashMap<String, String>();
                // Extras tag each request with the partner name and the value of fuse_sdk_version,
                // which is null if that param is absent.
                mapping.put("tp", "c_fuse"); //The integrating partner name
                mapping.put("tp-ver", fuse_sdk_version); //The integrating partner's version
                mInterstitial.setExtras(mapping);
            }
            // An interstitial that already holds an ad is not reloaded, and in that case this call
            // reports nothing.
            if (!mInterstitial.isReady()) {
                mInterstitial.load();
            }
        }
    }

    @Override
    public void displayAd() {
        // Showing goes straight to the SDK without a readiness check; only a missing interstitial
        // is reported as a display failure.
        if (mInterstitial == null) {
            onAdFailedToDisplay();
        } else {
            mInterstitial.show();
        }
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial ad) {
        onAdLoaded();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
        AdapterLoadError error;
        // NO_FILL maps to no fill, INTERNAL_ERROR to an adapter error, and every other status code
        // to undefined.
        if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
            error = AdapterLoadError.PROVIDER_NO_FILL;
        } else if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR) {
            error = AdapterLoadError.PROVIDER_ADAPTER_ERROR;
        } else {
            error = AdapterLoadError.PROVIDER_UNDEFINED;
        }
        onAdFailedToLoad(error);
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial ad) {
        onAdDisplayed();
    }

    @Override
    public void onAdDismissed(InMobiInterstitial ad) {
        onAdClosed();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> extraInfo) {
        onAdClicked();
    }

    /**
     * Leaving the app is not reported; clicks come from onAdInteraction instead.
     */
    @Override
    public void onUserLeftApplication(InMobiInterstitial ad) {
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards) {
        onRewardedVideoCompleted();
    }

}
