/*
 * Drives Leadbolt ads through AppTracker with a small state machine. Idle goes to Loading on
 * loadAd, to Available when the module is cached, to Displaying on displayAd, to Displayed when
 * the module loads, and back to Idle on close, failure or forced cleanup. The tracker session and
 * module listener are process-wide and set up once under a class lock. Every adapter registers
 * with the shared LeadBoltListener in init, so each callback checks location and state before
 * acting on NetworkWrapper's hooks.
 */
package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.track.AppTracker;

import java.util.HashMap;

public class LeadboltAdAdapter extends NetworkWrapper implements AppModuleListener {

    public enum State {
        Loading,
        Available,
        Displaying,
        Displayed,
        Idle;

        /**
         * Allowed moves: Loading to Idle or Available; Available to Loading, Displaying or Idle;
         * Displaying to Displayed or Idle; Displayed to Idle; Idle only to Loading. For example
         * Displayed to Loading returns false, so loadAd fails while an ad is on screen.
         */
        public boolean canTransitionTo(State newState) {
            if (this == Loading) {
                return newState == Idle || newState == Available;
            }
            else if (this == Available) {
                return newState == Loading || newState == Displaying || newState == Idle;
            }
            else if (this == Displaying) {
                return newState == Displayed || newState == Idle;
            }
            else if (this == Displayed) {
                return newState == Idle;
            }
            else {
                return newState == Loading;
            }
        }
    }

    public static final String name = "Leadbolt";

    @Override
    public String getName() {
        return name;
    }

    public static final String TAG = "LeadboltTAG";

    private static final String STATIC_LOCATION = "inapp";
    private static final String VIDEO_LOCATION = "video";

    /**
     * Static because the tracker session and listener are global. It is set once by the first
     * loadAd that gets past the state check.
     */
    private static boolean initialized;
    private static LeadBoltListener leadboltListener = new LeadBoltListener();

    private Activity activity;

    private State state = State.Idle;
    private String leadboltLocation;
    private boolean isRewarded;

    @Override
    public void init() {
        // Registers with the shared fan-out listener. Without this call the adapter receives no
        // cached, loaded or closed callbacks and stays in Loading after a load.
        leadboltListener.addListener(this);
    }

    @Override
    public boolean isAdAvailable() {
        // Needs a prior loadAd to have set activity, as well as a cached module.
        return activity != null && (state == State.Available);
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {

        final String isRewardedParam = params.get("isRewarded");
        // parseBoolean treats null, or anything but "true" in any case, as false.
        isRewarded = Boolean.parseBoolean(isRewardedParam);

        String isVideo = params.get("isVideo");
        String api_key = params.get("leadbolt_api_key");
        boolean video = Boolean.parseBoolean(isVideo);

        if (api_key == null) {
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            return;
        }

        this.activity = activity;
        // The location picks the video or static module; callbacks for other locations are ignored
        // by this adapter.
        this.leadboltLocation = video ? VIDEO_LOCATION : STATIC_LOCATION;

        // While already loading, only make sure the tracker session is set up; otherwise load if the state allows it.
        if (state == State.Loading || state.canTransitionTo(State.Loading)) {
            synchronized (getClass()) {
                if (!initialized) {
                    AppTracker.setModuleListener(leadboltListener);
                    AppTracker.startSession(activity, api_key);
                    initialized = true;
                }
            }

            // When already Loading the cache request is not repeated, since the pending one will
            // still move the state to Available.
            if (state != State.Loading) {
                transitionToState(State.Loading);
                AppTracker.loadModuleToCache(activity, leadboltLocation);
            }
        }
        else {
            log("Cannot load when state is: "+state.toString());
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
        }
    }

    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
        }
        else {
            transitionToState(State.Displaying);
            AppTracker.loadModule(activity, leadboltLocation);
        }
    }

    public void transitionToState(State newState) {
        // An illegal move is only logged. The new state is set regardless, so callers check state
        // first where it matters.
        if (!state.canTransitionTo(newState)) {
            log("Provider Error trying to transition from "+state.toString()+" to "+newState.toString());
        }
        state = newState;
    }

    /* LeadBolt callbacks */

    @Override
    public void onMediaFinished(boolean success) {
        // Completion needs Displayed and success; this callback has no location to filter on.
        // Rewarded loads also report the reward.
        if (state == State.Displayed && success) {
            log("FINISHED");
            onAdCompleted();
            if (isRewarded) {
                onRewardedVideoCompleted();
            }
        }
    }

    @Override
    public void onModuleCached(String location) {
        // Only the load this adapter is waiting for moves it to Available; a cache event in any
        // other state is dropped.
        if (location.equals(leadboltLocation) && state == State.Loading) {
            transitionToState(State.Available);
            onAdLoaded();
        }
    }

    @Override
    public void onModuleClicked(String location) {
        if (location.equals(leadboltLocation) && state == State.Displayed) {
            log("CLICKED");
            onAdClicked();
        }
    }

    @Override
    public void onModuleClosed(String location) {
        if (location.equals(leadboltLocation) && state == State.Displayed) {
            log("CLOSED");
            transitionToState(State.Idle);
            onAdClosed();
        }
    }

    @Override
    public void onModuleFailed(String location, String description, boolean isNoFill) {
        log("Error: "+description);
        if (location.equals(leadboltLocation)) {
            // Any error during loading is a load failure; any error while displaying is a display
            // failure; both reset to Idle.
            if (state == State.Loading) {
                onAdFailedToLoad(isNoFill ? AdapterLoadError.PROVIDER_NO_FILL : AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            }
            else if (state == State.Displaying || state == State.Displayed) {
                onAdFailedToDisplay();
            }
            // Idle is entered even from Available or Idle, where no failure event is reported.
            transitionToState(State.Idle);
        }
    }

    @Override
    public void onModuleLoaded(String location) {
        // The module loading after displayAd is what confirms display. Clicks, closes and
        // completion are accepted only from Displayed.
        if (location.equals(leadboltLocation) && state == State.Displaying) {
            log("LOADED");
            transitionToState(State.Displayed);
            onAdDisplayed();
        }
    }

    @Override
    public void resumedAfterAdDisplay() {
        // If the app resumes while still Displayed, no close has arrived. The module is destroyed
        // and the state reset without calling onAdClosed.
        if (state == State.Displayed) {
            log("onResume called while ad is still displaying. Forcing cleanup of Leadbolt.");
            AppTracker.destroyModule();
            transitionToState(State.Idle);
        }
    }

}
