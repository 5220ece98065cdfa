/*
 * Connects the NativeX MonetizationManager to NetworkWrapper. The first valid loadAd creates a
 * session, the session callback fetches an ad, and onEvent turns SDK events into load, display,
 * click, close and reward reports. Session state and the loading flag are static, so every
 * instance shares them. The placement comes from placement_id, or falls back to the
 * Level_Completed placement for checking, fetching and showing. displayAd clears the loading flag
 * so that later ERROR events count as display failures.
 */
package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.nx.monetization.MonetizationManager;
import com.zalvebex.nx.monetization.enums.AdEvent;
import com.zalvebex.nx.monetization.enums.NativeXAdPlacement;
import com.zalvebex.nx.monetization.listeners.OnAdEventV2;
import com.zalvebex.nx.monetization.listeners.SessionListener;
import com.zalvebex.nx.monetization.mraid.AdInfo;

import java.util.HashMap;

public class NativeXAdAdapter extends NetworkWrapper implements SessionListener, OnAdEventV2 {

    public static final String name = "NativeX";

    @Override
    public String getName() {
        return name;
    }

    Activity lastActivity;

    @Nullable
    private String placementID = null;

    private boolean isRewarded;

    @Override
    public void init() {

    }

    /**
     * Set when session creation is requested and cleared on session failure, so only one creation
     * is started until then.
     */
    private static boolean initialized = false;

    /**
     * True only after a successful session; fetches from loadAd wait for it.
     */
    private static boolean sessionStarted = false;

    /**
     * Decides whether an ERROR event is a load or a display failure. loadAd sets it and displayAd
     * clears it, across all instances.
     */
    private static boolean isLoading = false;

    @Override
    public boolean isAdAvailable() {
        // False before a session is requested. Otherwise the SDK is asked about the configured
        // placement, or the default one when none was given.
        return placementID != null ? initialized && MonetizationManager.isAdReady(placementID) : initialized && MonetizationManager.isAdReady(NativeXAdPlacement.Level_Completed);
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {

        String isRewardedParam = params.get("isRewarded");
        isRewarded = Boolean.parseBoolean(isRewardedParam);

        String app_id = params.get("app_id");
        String api_key = params.get("api_key");
        // Stored before the key check, so even a rejected load changes the placement that later
        // checks use.
        placementID = params.get("placement_id");

        if (app_id == null || api_key == null) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            return;
        }

        lastActivity = activity;
        isLoading = true;

        synchronized (getClass()) {
            // While a session is still being created nothing is fetched here;
            // createSessionCompleted fetches once it succeeds. An ad already ready is not fetched
            // again.
            if (!initialized) {
                initialized = true;
                MonetizationManager.createSession(lastActivity, app_id, api_key, this);
            } else if (sessionStarted && !isAdAvailable()) {
                fetchNativeXAd();
            }
        }

        // Reports a load at once when the requested placement already holds an ad.
        if (isAdAvailable()) {
            onAdLoaded();
        }
    }

    @Override
    public void createSessionCompleted(boolean success, boolean isSessionValid, String errorMessage) {
        synchronized (getClass()) {
            if (success) {
                sessionStarted = true;
                // The fetch uses this instance's activity and placement, which belong to the
                // adapter whose load started the session.
                fetchNativeXAd();
            } else {
                // A failed session clears both flags so the next load retries creating it, and
                // fails this load.
                initialized = false;
                sessionStarted = false;
                log("Session failed: " + errorMessage);
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            }
        }
    }

    private void fetchNativeXAd() {
        if (placementID == null) {
            // A null placement id falls back to the Level_Completed placement, matching
            // isAdAvailable and displayAd.
            MonetizationManager.fetchAd(lastActivity, NativeXAdPlacement.Level_Completed, this);
        } else {
            MonetizationManager.fetchAd(lastActivity, placementID, this);
        }
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
        } else {
            isLoading = false;
            if (placementID != null) {
                MonetizationManager.showReadyAd(lastActivity, placementID, this);
            }
            else {
                MonetizationManager.showReadyAd(lastActivity, NativeXAdPlacement.Level_Completed, this);
            }
        }
    }

    @Override
    public void onEvent(AdEvent adEvent, AdInfo adInfo, String eventData) {
        log("Event: "+ adEvent);
        // Events without a case here are ignored.
        switch (adEvent) {
            case ALREADY_FETCHED: case FETCHED: {
                onAdLoaded();
                break;
            }
            case NO_AD: {
                onAdFailedToLoad(AdapterLoadError.PROVIDER_NO_FILL);
                break;
            }
            case ERROR: {
                if (isLoading) {
                    onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                } else {
                    onAdFailedToDisplay();
                }
                break;
            }
            case DISPLAYED: {
                onAdDisplayed();
                break;
            }
            case DISMISSED: {
                onAdClosed();
                break;
            }
            case USER_NAVIGATES_OUT_OF_APP: {
                onAdClicked();
                break;
            }
            case VIDEO_COMPLETED: {
                onAdCompleted();
                // Completion is always reported; the reward only when the last loadAd set
                // isRewarded.
                if (isRewarded) {
                    onRewardedVideoCompleted();
                }
                break;
            }

        }
    }

}
