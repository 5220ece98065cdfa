/*
 * Subclasses build, start and wire up the player through the three abstract hooks, in whatever
 * order they choose. The base only reads the controller id in onCreate and creates
 * providerListener. That listener forwards a provider's failure and its play/pause listener as
 * INTERNAL_ events, so only that controller's internal listeners hear them.
 */
package com.zalvebex.as.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.controller.listener.AerServEventListenerLocator;
import com.zalvebex.as.controller.listener.PlayPauseListener;
import com.zalvebex.as.controller.listener.ProviderListener;
import com.zalvebex.as.utils.AerServLog;
import com.zalvebex.as.view.component.CloseButton;

/**
 * Base of the interstitial screens: the controller id comes from the intent's "controllerId"
 * extra, and what the screen tells its provider listener reaches that controller's listeners.
 */
public abstract class ASInterstitialActivity extends Activity {

    private final static String LOG_TAG = ASInterstitialActivity.class.getName();

    protected RelativeLayout relativeLayout;

    protected CloseButton closeButton;

    protected String controllerId;

    protected ProviderListener providerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves the id null, and events then go to listeners registered under
        // null, if any.
        controllerId = getIntent().getStringExtra("controllerId");
        providerListener = new ProviderListener() {
            @Override
            public void onProviderFailure() {
                AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.INTERNAL_AD_FAILED_TO_RENDER);
            }

            @Override
            public void onPlayPauseListenerCreated(PlayPauseListener listener) {
                AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.INTERNAL_PLAY_PAUSE_LISTENER_CREATED, listener);
            }
        };
    }

    protected void tryToGoFullScreen() {
        try {
            // requestWindowFeature throws once content has been set; the catch keeps the screen
            // usable without going full screen.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            AerServLog.w(LOG_TAG, "Could not go full screen", e);
        }
    }

    protected abstract void buildInterstitialPlayer();

    protected abstract void playInterstitial();

    protected abstract void registerEvents();
}
