package com.zalvebex.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalvebex.lb.track.AppAutoReceiver;
import com.zalvebex.lb.track.AppAutoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The package hides its strings (every key is ""), so the jobs are driven with "" keys and run as
 * far as the hidden strings let them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theReferrerIsStored() {
        // The referrer broadcast is limited to this app's receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null));
    }

    /**
     * The service hands the key to AppTracker, whose sync gathers the device parameters off the main
     * thread; there the hidden name of the window service stops it, before any request.
     */
    @Test
    public void theApiKeyBroadcastStartsTheServiceWhoseSyncGathersTheDeviceParameters() throws Exception {
        app.sendBroadcast(new Intent(app, AppAutoReceiver.class).putExtra("", "KEY-1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppAutoService.class.getName(), service.getComponent().getClassName());
        // The receiver must pass the key on to the service in the same extra.
        assertEquals("KEY-1", service.getStringExtra(""));

        Robolectric.buildService(AppAutoService.class, service).create().startCommand(0, 1);

        // The sync runs off the main thread, so the log is polled up to 100 × 50 ms = 5 s.
        boolean reached = false;
        for (int i = 0; i < 100 && !reached; i++) {
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
                // |= keeps reached true once any logged stack trace shows a frame in AppTracker.
                reached |= item.msg.contains("at com.zalvebex.lb.track.AppTracker");
            }
        }
        assertTrue(reached);
    }
}
