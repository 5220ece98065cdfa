/*
 * Runs ASVpaidInterstitalActivity with a VASTProviderAd that carries a virtual-currency reward,
 * and steers it the way the creative's page script would, through the JavaScript bridge on its
 * VpaidWebView. launch registers a listener under the controller id, so the events reported
 * through AerServEventListenerLocator collect in events; it then builds the activity from the
 * payload bundle. The tests check the generated page, the reward request reaching the local
 * AdServer, and the timer, close button and pause call driven by player events. They also check
 * dismissal on a creative error, and that a launch with no payload finishes at once.
 */
package com.zalvebex.as.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.AerServEventListener;
import com.zalvebex.as.AerServVirtualCurrency;
import com.zalvebex.as.controller.listener.AerServEventListenerLocator;
import com.zalvebex.as.model.ad.VASTProviderAd;
import com.zalvebex.as.view.component.TimerText;
import com.zalvebex.as.view.component.VpaidWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ASVpaidInterstitalActivityTest {

    /**
     * The base address for the creative script and the reward URL. It points at the server that is
     * started before each test.
     */
    private static final String SERVER = "http://127.0.0.1:" + AdServer.PORT;

    private AdServer server;
    private final List<AerServEvent> events = new ArrayList<AerServEvent>();
    private ASVpaidInterstitalActivity activity;
    private VpaidWebView webView;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server on the fixed port. The @After method stops it so that the
        // port is free for the next test.
        server = new AdServer(AdServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the screen for the controller with a rewarding ad, as a provider would. */
    private void launch(String controllerId) {
        // Each test passes a different controller id to launch, and events collects whatever is
        // reported to this listener.
        AerServEventListenerLocator.register(controllerId, new AerServEventListener() {
            @Override
            public void onAerServEvent(AerServEvent event, List<Object> args) {
                events.add(event);
            }
        });
        Bundle payload = new Bundle();
        payload.putSerializable("providerAd", new VASTProviderAd(SERVER + "/creative.js", "{\"id\":1}",
                new AerServVirtualCurrency(SERVER + "/reward?user=7")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASVpaidInterstitalActivity.class)
                .putExtra("controllerId", controllerId)
                .putExtra("payload", payload);
        activity = Robolectric.buildActivity(ASVpaidInterstitalActivity.class, intent).setup().get();
        // The web view is found by position, as the first child of the first child of
        // relativeLayout. This lookup breaks if the layout's child order changes.
        webView = (VpaidWebView) ((ViewGroup) activity.relativeLayout.getChildAt(0)).getChildAt(0);
    }

    /** The player's JavaScript interface, which the page's script calls. */
    private VpaidWebView.Bridge bridge() {
        // Looks up the bridge by the name it was registered under. The cast fails if some other
        // object is registered under that name.
        return (VpaidWebView.Bridge) shadowOf((WebView) webView).getJavascriptInterface(VpaidWebView.BRIDGE_NAME);
    }

    /** Hands an event of the creative to the player, as the page's script would. */
    private void creative(String event) {
        bridge().onEvent(event);
        // Idling the main looper lets any work the event queued on the main thread run before the
        // caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completeWithVirtualCurrencyFiresTheEventUrlAndTheRewardThenCloses() throws Exception {
        launch("complete");
        String page = shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
        // The page must contain the creative URL JSON-quoted in its script, and the ad parameters
        // {"id":1} as an escaped string inside {AdParameters: ...}.
        assertTrue(page.contains("script.src = " + JSONObject.quote(SERVER + "/creative.js")));
        assertTrue(page.contains("{AdParameters: \"{\\\"id\\\":1}\"}"));

        creative("AdVideoComplete");

        // The reward URL's path and query reach the server unchanged, so the recorded uri is
        // /reward?user=7.
        assertEquals("/reward?user=7", server.next(5).uri);
        assertTrue(events.contains(AerServEvent.VIDEO_COMPLETED));
        assertTrue(events.contains(AerServEvent.VC_REWARDED));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerEventsDriveTheTimerCloseButtonAndPlayback() {
        launch("events");
        assertEquals(View.INVISIBLE, activity.closeButton.getVisibility());

        // 3200 ms of 10000 have passed, so 6800 ms remain. The timer is later expected to show
        // this as 7.
        bridge().onTime(3200, 10000);
        creative("AdSkippableStateChange");
        creative("AdStarted");
        // Pausing the activity is expected to make ad.pauseAd() the last script evaluated in the
        // web view.
        activity.onPause();

        // The timer is the third child of relativeLayout, so this lookup also depends on the
        // layout's child order.
        TimerText timer = (TimerText) activity.relativeLayout.getChildAt(2);
        assertEquals("7", timer.getText().toString());
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
        assertEquals("ad.pauseAd()", shadowOf((WebView) webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        // The close button, made visible by the skippable-state event, must finish the activity
        // when clicked.
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailureOfTheCreativeDismissesTheAd() {
        launch("failure");
        creative("AdError");
        // AD_DISMISSED must be the last event reported, not just any one of the events.
        assertEquals(AerServEvent.AD_DISMISSED, events.get(events.size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLaunchWithoutPayloadCloses() {
        // Built without an intent, so there are no controllerId or payload extras.
        activity = Robolectric.buildActivity(ASVpaidInterstitalActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
