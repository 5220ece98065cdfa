/*
 * Holds process-wide ad settings and sends them to the tracking server. Only apiKey has a setter;
 * the other private fields keep their defaults, an undefined orientation and empty strings. Each
 * sync call starts a new thread that posts the key and the device parameters and ignores the
 * reply. Calling setApiKey first matters, since a null key is left out of the request.
 */
package com.zalvebex.lb.track;

import android.content.Context;
import android.content.res.Configuration;

import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppLog;

import org.json.JSONObject;

public class AppTracker {
  private static String apiKey;
  private static int adOrientation = Configuration.ORIENTATION_UNDEFINED;
  private static String ageRange = "";
  private static String gender = "";
  private static String framework = "";

  public static void setApiKey(String key) {
    apiKey = key;
  }

  public static int getAdOrientation() {
    return adOrientation;
  }

  public static String getAgeRange() {
    return ageRange;
  }

  public static String getGender() {
    return gender;
  }

  public static String getFramework() {
    return framework;
  }

  // Sends the api key and the device parameters to the tracking server, off the main thread.
  public static void sync(final Context context) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject request = new JSONObject();
          request.put("apiKey", apiKey);
          request.put("device", AppDeviceParamaters.appDeviceParamaters(context));
          AppRequest.post(AppRequest.serverUrl(context), request);
        } catch(Exception e) {
          AppLog.printStackTrace("", e);
        }
      }
    }).start();
  }
}
