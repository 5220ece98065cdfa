package com.zalvebex.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalvebex.lb.re.AppBootReceiverService;
import com.zalvebex.lb.re.AppReEngagement;
import com.zalvebex.lb.re.AppReEngagementService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/**
 * The package hides its strings (every key is ""), so the jobs run as far as the hidden strings
 * let them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReEngagementTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void startServer() throws Exception {
        server = new AdServer(AdServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The hidden name of the power service keeps the wake lock from being taken; the service sets
     * the notification flag, and reading the device cookie under the same hidden key stops it.
     */
    @Test
    public void theAlarmStartsTheServiceThatSetsTheNotificationFlag() {
        // Idling delivers the broadcast, and the receiver's startService is then only recorded.
        app.sendBroadcast(new Intent(app, AppReEngagement.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppReEngagementService.class.getName(), service.getComponent().getClassName());

        // Robolectric does not run started services, so the recorded intent is run here with flags
        // 0 and start id 1.
        Robolectric.buildService(AppReEngagementService.class, service).create().startCommand(0, 1);

        assertTrue(app.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("", false));
    }

    @Test
    public void theBootBroadcastEndsInTheReEngagementRequest() throws Exception {
        // The cookie must be stored before the boot broadcast that leads to its being read.
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", "cookie-9").commit();
        // Without an answer the server would reply with an empty body.
        server.answer("/lb", "{}");

        // setPackage limits the boot broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppBootReceiverService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AppBootReceiverService.class, service).create().startCommand(0, 1);

        // next gives null after 5 s without a request.
        AdServer.Request request = server.next(5);
        assertEquals("/lb", request.uri);
        assertEquals("cookie-9", new JSONObject(request.body).getString("deviceCookie"));
    }
}
