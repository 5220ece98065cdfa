/*
 * Each execute call starts a new thread that requests the URL once and logs the response code or
 * any exception. The caller never waits and never learns the outcome.
 */
package com.zalvebex.as.controller.command;

import com.zalvebex.as.utils.AerServLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests an event URL on a background thread.
 */
public class FireEventCommand {

	private static final String LOG_TAG = FireEventCommand.class.getName();

	private final String url;

	public FireEventCommand(String url) {
		this.url = url;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Asking for the response code is what sends the request; the body is never
					// read.
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					AerServLog.d(LOG_TAG, "Fired " + url + ": " + connection.getResponseCode());
					connection.disconnect();
				} catch (Exception e) {
					AerServLog.e(LOG_TAG, "Exception caught", e);
				}
			}
		}).start();
	}
}
