/*
 * Checks that the LoopMeReceiver broadcast makes the app post its stored viewer token and
 * connection type to the local AdServer. The test first stores the token under "viewer_token" in
 * the "loopme" preferences and sets a connected mobile HSPA network as the active network. It
 * starts the server before sending the broadcast, so something is already listening when the
 * request goes out. The try/finally stops the server so the fixed port is free again even when an
 * assertion fails.
 */
package com.zalvebex.l1.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalvebex.l1.constants.ConnectionType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class LoopMeReceiverTest {

    @Test
    public void theBroadcastSendsTheStoredTokenWithTheConnectionType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("loopme", Context.MODE_PRIVATE).edit().putString("viewer_token", "viewer-42").commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This connected mobile network of type HSPA is expected to be reported as
        // ConnectionType.MOBILE_3G.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED));
        AdServer server = new AdServer(AdServer.PORT);
        try {
            app.sendBroadcast(new Intent(app, LoopMeReceiver.class));
            // Idling the main looper delivers the broadcast to the receiver. The request is then
            // awaited for up to five seconds.
            shadowOf(Looper.getMainLooper()).idle();

            AdServer.Request request = server.next(5);
            assertEquals("/l1", request.uri);
            JSONObject data = new JSONObject(request.body);
            assertEquals("viewer-42", data.getString("viewer_token"));
            // The body is expected to be JSON carrying the token stored above and the connection
            // type as an integer constant.
            assertEquals(ConnectionType.MOBILE_3G, data.getInt("connection_type"));
        } finally {
            server.stop();
        }
    }
}
