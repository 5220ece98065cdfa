/*
 * Shows a VPAID video ad full screen inside a web view, taking the ad from the launching intent's
 * "payload" bundle. onCreate reads the ad, builds the layout, wires the close button and starts
 * loading, in that order, since each step uses what the earlier one set up; an exception anywhere
 * in that sequence is logged and ends the activity. Callbacks from the web view drive the rest:
 * progress updates the timer, completion may fire virtual-currency reward events, and completion,
 * failure or stop each finish the activity. Pause and resume are forwarded to a play/pause
 * listener once the player supplies one.
 */
package com.zalvebex.as.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.AerServInternalEventListener;
import com.zalvebex.as.controller.command.FireEventCommand;
import com.zalvebex.as.controller.listener.AerServEventListenerLocator;
import com.zalvebex.as.controller.listener.PlayPauseListener;
import com.zalvebex.as.model.ad.VASTProviderAd;
import com.zalvebex.as.utils.AerServLog;
import com.zalvebex.as.view.component.CloseButton;
import com.zalvebex.as.view.component.TimerText;
import com.zalvebex.as.view.component.VpaidWebView;
import com.zalvebex.as.view.vastplayer.VpaidPlayerListener;

import java.util.List;

public final class ASVpaidInterstitalActivity extends ASInterstitialActivity {

    private final static String LOG_TAG = ASVpaidInterstitalActivity.class.getName();

    private RelativeLayout webViewContainer;

    private VpaidWebView webView;

    /**
     * Set in onCreate from the intent payload before buildInterstitialPlayer runs, because that
     * method passes it to VpaidWebView.create and onComplete reads it.
     */
    private VASTProviderAd ad;

    /**
     * Null until the player calls onPlayPauseListenerCreated; onPause and onResume catch and
     * ignore the exception raised while it is still null.
     */
    private PlayPauseListener playPauseListener;
    
    private TimerText timerText;

    @Override
    protected void buildInterstitialPlayer() {
        // Black outer layout that holds the web view container, the close button and the timer.
        relativeLayout = new RelativeLayout(this);
        FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relParams);
        relativeLayout.setBackgroundColor(Color.BLACK);

        webViewContainer = new RelativeLayout(this);
        FrameLayout.LayoutParams contentViewLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webViewContainer.setLayoutParams(contentViewLayout);
        webViewContainer.setBackgroundColor(Color.BLACK);
        webViewContainer.setGravity(Gravity.CENTER);
        
        webView = VpaidWebView.create(this, new VpaidPlayerListener() {

            @Override
            public void onComplete() {
                // The reward path runs only when virtual currency is enabled; the event URL is
                // requested only if it is non-empty, but VC_REWARDED is fired to listeners either
                // way.
                if(ad.isVirtualCurrencyEnabled()) {
                    String eventUrl = ad.getVirtualCurrency().getEventUrl();
                    if(!TextUtils.isEmpty(eventUrl)) {
                        new FireEventCommand(eventUrl).execute();
                    }
                    AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.VC_REWARDED, ad.getVirtualCurrency());
                }
                finish();
            }

            @Override
            public void onTime(int millisecond, int duration) {
            	timerText.onTime(millisecond, duration);
            }

            @Override
            public void onFailure() {
                // Tells the provider listener first, then finishes the activity.
                providerListener.onProviderFailure();
                finish();
            }

            @Override
            public void onPlayPauseListenerCreated(PlayPauseListener listener) {
                playPauseListener = listener;
                providerListener.onPlayPauseListenerCreated(playPauseListener);
            }

            @Override
            public void onAerServEvent(AerServEvent event) {
                AerServEventListenerLocator.fireEvent(controllerId, event);
            }

            @Override
            public void onShowClose() {
                // Visibility is changed through runOnUiThread so the close button is updated on
                // the UI thread whatever thread delivers this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            AerServLog.e(LOG_TAG, "Exception caught", e);
                        }
                    }
                });
            }

            @Override
            public void onStop() {
                finish();
            }
        }, ad);

        // consume move events only; all other touch events pass through to the web view
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        closeButton = new CloseButton(this);
        // Stays invisible until onShowClose runs.
        closeButton.setVisibility(View.INVISIBLE);	// hide close button until we get an event from VPAIDWebview to show it
        
        timerText = new TimerText(this);
        
        // The web view container is added to the outer layout before the close button and timer,
        // so those two are drawn above the ad.
        webViewContainer.addView(webView);
        relativeLayout.addView(webViewContainer);
        relativeLayout.addView(closeButton);
        relativeLayout.addView(timerText);

        setContentView(relativeLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Passes the new configuration to the web view so the player can resize; failures are
            // only logged.
            webView.onResize(newConfig);
        } catch (Exception e) {
            AerServLog.e(LOG_TAG, "Exception caught", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Bundle intentExtras = getIntent().getExtras();
            Bundle payload = intentExtras.getBundle("payload");

            // A missing ad throws here, and the catch below logs it and finishes the activity.
            if (payload.getSerializable("providerAd") != null) {
                ad = (VASTProviderAd) payload.getSerializable("providerAd");
            } else {
                throw new IllegalArgumentException("Didn't get a correctly configured payload. Cannot continue.");
            }
            // Building the player needs ad to be set, registerEvents needs the close button the
            // build creates, and playInterstitial needs the web view.
            tryToGoFullScreen();

            buildInterstitialPlayer();

            registerEvents();

            playInterstitial();
        } catch (Exception e) {
            AerServLog.e(LOG_TAG, "Exception caught", e);
            finish();
        }

        // dismiss the interstitial when the ad fails to render
        AerServEventListenerLocator.register(controllerId, new AerServInternalEventListener() {

            @Override
            public void onAerServEvent(AerServEvent event, List<Object> args) {
            }

            @Override
            public void onAerServInternalEvent(AerServEvent event, List<Object> args) {
                // AD_DISMISSED is fired to this controller's listeners before finishing, so a
                // render failure reaches them as a dismissal.
                if(event == AerServEvent.INTERNAL_AD_FAILED_TO_RENDER) {
                    AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_DISMISSED);
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Detaches the web view before stopping it; any exception, such as null views after a
            // failed onCreate, is ignored.
            webViewContainer.removeAllViews();
            webView.stop();
            webView = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Forwards the activity pause to the player.
            playPauseListener.onPause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Forwards the activity resume to the player.
            playPauseListener.onPlay();
        } catch (Exception e) {
        }
    }

    @Override
    protected void playInterstitial() {
        // Starts loading the ad; called last in onCreate.
        webView.load();
    }

    @Override
    protected void registerEvents() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes the activity; no event is fired here.
                finish();
            }
        });
    }
}
