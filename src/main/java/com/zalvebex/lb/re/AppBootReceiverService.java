package com.zalvebex.lb.re;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalvebex.lb.util.AppLog;

// Started by AppBootReceiver after a reboot: loads the re-engagement again, which schedules the
// next alarm.
public class AppBootReceiverService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // Failures are only logged, so a failed load does not crash the service at boot.
      new AppReController(getApplicationContext()).loadReEngagement();
    } catch(Exception e) {
      AppLog.printStackTrace("", e);
    }
    // Not restarted if killed; the next boot starts it again.
    return START_NOT_STICKY;
  }
}
