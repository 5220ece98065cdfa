/*
 * Static wrappers that pass a tag and message unchanged to android.util.Log, one per priority from
 * verbose up to Log.wtf, so callers have a single class to log through.
 */
package com.syratix.racingnext;

import android.util.Log;

public class NativeLog 
{
	public static void Verbose(String tag, String msg) {
		Log.v(tag, msg);
	}
	
	public static void Debug(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	public static void Info(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	public static void Warning(String tag, String msg) {
		Log.w(tag, msg);
	}
	
	public static void Error(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void WhatTheFuck(String tag, String msg) {
		Log.wtf(tag, msg);
	}
}
