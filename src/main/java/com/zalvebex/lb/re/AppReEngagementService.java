/*
 * Runs one re-engagement pass per start: it commits a boolean preference flag, builds a fresh
 * AppReController, calls loadReEngagement, then stops itself. The finally block releases the wake
 * lock taken by AppReEngagement as soon as the load has started, so the lock does not cover the
 * asynchronous fetch.
 */
package com.zalvebex.lb.re;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppLog;

public class AppReEngagementService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleIntent(intent);
    // The work is one-shot: the service stops itself and is not restarted if it is killed.
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  private void handleIntent(Intent intent) {
    try {
      if(intent != null) {
        AppLog.d("", BuildConfig.decodeString(""));

        SharedPreferences.Editor preferencesEditor = getApplicationContext()
          .getSharedPreferences(AppEncryption.decode(""),
                  Context.MODE_PRIVATE)
                  .edit();
        // Committed synchronously before the controller starts its fetch.
        preferencesEditor.putBoolean(BuildConfig.decodeString(""), true);
        preferencesEditor.commit();
        // A new controller has no earlier task, so loadReEngagement always starts a fetch here.
        AppReController controller = new AppReController(getApplicationContext());
        controller.loadReEngagement();
      }
    } catch(Exception e) {
      AppLog.printStackTrace("", e);
    } finally {
      AppWakeLock.release();
    }
  }
}
