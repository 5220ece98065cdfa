/*
 * Posts JSON to the tracking server and reads its reply. serverUrl reads the address from the
 * manifest meta-data. post sends a body and returns the whole response as UTF-8 text. AppReTask
 * runs such a post off the main thread with the device cookie, then hands the parsed reply to its
 * controller on the main thread.
 */
package com.zalvebex.lb.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.zalvebex.lb.re.AppReController;
import com.zalvebex.lb.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppRequest {
  // The tracking server's address: a meta-data setting of the app's manifest.
  public static final String SERVER_URL_SETTING = "com.zalvebex.lb.SERVER_URL";

  /**
   * Throws NameNotFoundException if the package lookup fails; with no meta-data a
   * NullPointerException follows, and a missing key returns null.
   */
  public static String serverUrl(Context context) throws PackageManager.NameNotFoundException {
    return context.getPackageManager()
      .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
      .metaData.getString(SERVER_URL_SETTING);
  }

  public static String post(String url, JSONObject body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      OutputStream out = connection.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();
      // getInputStream throws IOException on an error status, so a 4xx or 5xx reply reaches the
      // caller as an exception.
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for(int n; (n = in.read(buffer)) > 0; ) {
        response.write(buffer, 0, n);
      }
      in.close();
      return response.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  public static class AppReTask extends AsyncTask<String, Void, JSONObject> {
    private final AppReController controller;
    private final Context context;
    private final String deviceCookie;

    public AppReTask(AppReController controller, Context context, String deviceCookie) {
      this.controller = controller;
      this.context = context;
      this.deviceCookie = deviceCookie;
    }

    @Override
    protected JSONObject doInBackground(String... paths) {
      try {
        JSONObject request = new JSONObject();
        request.put("deviceCookie", deviceCookie);
        // The first path is appended to the server address; any failure, including a reply that is
        // not JSON, gives null.
        return new JSONObject(post(serverUrl(context) + paths[0], request));
      } catch(Exception e) {
        AppLog.printStackTrace("", e);
        return null;
      }
    }

    @Override
    protected void onPostExecute(JSONObject results) {
      try {
        // A failed request still reaches the controller as null results, before
        // reEngagementInitialized is called.
        controller.setResults(results);
        controller.reEngagementInitialized();
      } catch(Exception e) {
        AppLog.printStackTrace("", e);
      }
    }
  }
}
