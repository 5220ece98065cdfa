package com.zalvebex.as.proxy;

import com.zalvebex.as.utils.AerServLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends debug traces to sybok, the trace server, whose address is the system property
 * "aerserv.sybok.url"; without it nothing is sent.
 */
public class SybokProxy {

	public static final String SYBOK_URL_SETTING = "aerserv.sybok.url";

	/**
	 * The lines and the exception's trace are copied at once, so the caller may empty its buffer
	 * while the report is sent on a background thread.
	 */
	public static void sendToSybok(List<String> lines, Exception exception) throws Exception {
		// Read on each call, so setting or clearing the property applies to the next trace.
		final String sybokUrl = System.getProperty(SYBOK_URL_SETTING);
		if (sybokUrl == null) {
			return;
		}
		List<String> trace = new ArrayList<String>();
		AerServLog.logE(exception, trace);
		final JSONObject report = new JSONObject();
		report.put("lines", new JSONArray(lines));
		report.put("exception", new JSONArray(trace));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(sybokUrl).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = connection.getOutputStream();
					// Sent as UTF-8, to match the JSON content type.
					out.write(report.toString().getBytes("UTF-8"));
					out.close();
					// Reading the response code completes the request; the reply is not used.
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					// Not reported through AerServLog.e, which would send again
					AerServLog.w(SybokProxy.class.getName(), "Trace not sent", e);
				}
			}
		}).start();
	}
}
