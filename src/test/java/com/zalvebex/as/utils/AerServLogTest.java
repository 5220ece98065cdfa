/*
 * Exercises AerServLog in two ways. An error with an exception posts a JSON report to the local
 * AdServer at the URL set by the SybokProxy setting. Debug and verbose output reaches the log only
 * when the matching system properties turn it on. The report carries the buffered lines and the
 * exception text, and a second error shows that the first report emptied the buffer. The @After
 * method clears all three properties so that no test leaks its settings into the next one.
 */
package com.zalvebex.as.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvebex.as.proxy.SybokProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AerServLogTest {

    @After
    public void clearSettings() {
        System.clearProperty(SybokProxy.SYBOK_URL_SETTING);
        System.clearProperty("aerserv.debug");
        System.clearProperty("aerserv.verbose");
    }

    @Test
    public void anErrorWithExceptionSendsTheBufferedLinesToSybokAndEmptiesTheBuffer() throws Exception {
        AdServer server = new AdServer(AdServer.PORT);
        try {
            // The URL must use AdServer.PORT, the port the server was just bound to, and the path
            // /sybok that the report is expected on.
            System.setProperty(SybokProxy.SYBOK_URL_SETTING, "http://127.0.0.1:" + AdServer.PORT + "/sybok");
            AerServLog.i("Ad", "loading");
            AerServLog.e("Ad", "failed", new IllegalStateException("boom"));

            // next waits up to five seconds and returns null if no report arrives. In that case
            // reading its body throws and the test fails.
            JSONObject report = new JSONObject(server.next(5).body);
            String lines = report.getJSONArray("lines").toString();
            assertTrue(lines.contains("Ad - loading"));
            assertTrue(lines.contains("Ad - failed"));
            assertEquals("Exception: IllegalStateException - boom", report.getJSONArray("exception").getString(0));

            // Only the line logged with this error is expected. So "Ad - loading" and "Ad -
            // failed" must have left the buffer when the first report went out.
            AerServLog.e("Ad", "again", new RuntimeException());
            JSONArray next = new JSONObject(server.next(5).body).getJSONArray("lines");
            assertEquals("[\"Ad - again\"]", next.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void debugAndVerboseOutputOnlyAsTheConfigSays() {
        AerServLog.d("Quiet", "debug");
        AerServLog.v("Quiet", "verbose");
        // The logged tag is "AerServ - " followed by the given tag. With neither property set,
        // nothing appears under it.
        assertTrue(ShadowLog.getLogsForTag("AerServ - Quiet").isEmpty());

        System.setProperty("aerserv.debug", "true");
        AerServLog.d("Debug", "debug");
        AerServLog.v("Debug", "verbose");
        // With debug on but verbose still off, only the debug line is logged, so the Debug tag
        // holds exactly one entry.
        assertEquals(1, ShadowLog.getLogsForTag("AerServ - Debug").size());

        System.setProperty("aerserv.verbose", "true");
        AerServLog.v("Verbose", "verbose");
        // Verbose output appears once its own property is set as well.
        assertEquals(1, ShadowLog.getLogsForTag("AerServ - Verbose").size());
    }
}
