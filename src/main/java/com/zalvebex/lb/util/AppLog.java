/*
 * Passes log calls to the Android log only after enableLog(true); by default every call does
 * nothing. printStackTrace logs the full trace at error level.
 */
package com.zalvebex.lb.util;

import android.util.Log;

public class AppLog {
  private static boolean enabled = false;

  public static void enableLog(boolean enable) {
    enabled = enable;
  }

  public static void d(String tag, String msg) {
    if(enabled) Log.d(tag, msg);
  }

  public static void e(String tag, String msg) {
    if(enabled) Log.e(tag, msg);
  }

  public static void i(String tag, String msg) {
    if(enabled) Log.i(tag, msg);
  }

  public static void v(String tag, String msg) {
    if(enabled) Log.v(tag, msg);
  }

  public static void printStackTrace(String tag, Exception e) {
    if(enabled) Log.e(tag, Log.getStackTraceString(e));
  }
}
