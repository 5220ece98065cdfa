/*
 * Static pass-throughs that write a caller-tagged message to the Android log, one method per
 * priority level.
 */
package com.melmerix.p1;

import android.util.Log;

public class NativeLog {
	public static void Debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void Error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void Info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void Verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void Warning(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * Forwards to Log.wtf, the Android call for reporting conditions that are never expected to
	 * occur.
	 */
	public static void WhatTheFuck(String tag, String msg) {
		Log.wtf(tag, msg);
	}
}
