/*
 * Drives the re-engagement cycle: loadReEngagement starts an AppRequest.AppReTask given this
 * controller, setResults turns returned JSON into a ReConfig, and reEngagementInitialized uses
 * that config to arm the next AppReEngagement alarm and, when a stored flag is set, post a
 * notification opening a matching activity of this app. results and config are shared by these
 * calls, so setResults must run before reEngagementInitialized for either step to act. Without a
 * config, showNotification falls back to scheduleAlarm, which retries every ten seconds and moves
 * to a stored delay after more than 25 tries. Both alarm paths use the same broadcast
 * PendingIntent, so each new alarm replaces the last.
 */
package com.zalvebex.lb.re;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AppReController {
  private ReConfig config;

  static int attempts = 0;
  
  protected Context context;

  private AlarmManager alarmManager;
  /**
   * Only one fetch runs at a time per controller; loadReEngagement checks this task's status
   * before starting another.
   */
  private AppRequest.AppReTask task = null;
  private PendingIntent pendingIntent;

  private JSONObject results;

  public AppReController(Context context) {
    this.context = context;
  }

  /**
   * Acts only when both results and config are set; otherwise it just arms a retry alarm. The tap
   * target is the first activity in this package that resolves for the decoded action and category
   * and whose class loads; if none loads, receivingClass stays null.
   */
  private void showNotification() {
    if(results != null && config != null) {
      SharedPreferences preferences = context.getSharedPreferences(AppEncryption.decode(""),
              Context.MODE_PRIVATE);

      NotificationManager manager = (NotificationManager) context.getSystemService(AppExceptionHandler.decode(""));
      Class receivingClass = null;
      try {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(AppEncryption.decode(""), null);
        intent.addCategory(AppExceptionHandler.decode(""));
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo activity : activities) {
          try {
            String activityName = activity.activityInfo.name;
            // A class that fails to load only skips to the next entry; the break keeps the first
            // one that loads.
            receivingClass = Class.forName(activityName);
            try {
              AppLog.d("", AppEncryption.decode("") + activityName);
              break;
            } catch(Exception e1) {
            }
          } catch(Exception e) {
          }
        }
      } catch(Exception e) {
        // Do nothing
      }

      Intent launchIntent = new Intent(context, receivingClass);
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

      // Stays -1 when the application info lookup fails, and that value is still passed on as the
      // small icon.
      int iconID = -1;
      try {
        iconID = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), 0)
          .icon;
      } catch(Exception e) {
        AppLog.e("", AppExceptionHandler.decode("") + e.getMessage());
      }

      AppLog.d("", AppEncryption.decode("") + iconID);
      CharSequence tickerText;
      CharSequence contentTitle;
      CharSequence contentText;
      try {
        tickerText = config.title;
        contentTitle = config.title;
        contentText = config.content;
      } catch(Exception e) {
        return;
      }
      // The boolean result of postNotification is not used here; its failures are absorbed inside
      // it.
      postNotification(context, iconID, tickerText, contentTitle, contentText, manager, contentIntent, null);
    } else {
      scheduleAlarm();
    }
  }

  /**
   * Bumps a counter of posted notifications; postNotification calls it only after manager.notify
   * has returned.
   */
  private void incrementNotificationCount() {
    AppLog.i("", AppEncryption.decode(""));

    SharedPreferences preferences = context.getSharedPreferences(AppExceptionHandler.decode(""),
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();

    int count = preferences.getInt(AppEncryption.decode(""), 0);
    editor.putInt(AppExceptionHandler.decode(""), count + 1);
    editor.commit();
  }

  /**
   * Retry path used when no config is available. The try counter is kept as a string preference
   * and parsed with Integer.valueOf, so a non-numeric stored value throws NumberFormatException
   * out of this method.
   */
  private void scheduleAlarm() {
    SharedPreferences preferences = context.getSharedPreferences(AppEncryption.decode(""),
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();

    long attempts = Integer.valueOf(preferences.getString(AppExceptionHandler.decode(""), "0"))
      .intValue();
    long currentTimeMillis = System.currentTimeMillis();
    long nextSchedule = currentTimeMillis + 10000; // default of 10
    // sec.

    if(attempts > 25) {
      // Past 25 tries the wait switches to the stored delay, read as seconds: a stored 3600 gives
      // now plus 3,600,000 ms, and the counter string is reset to "0".
      long storedDelay = preferences.getLong(AppEncryption.decode(""), 0);
      AppLog.i("",
              AppExceptionHandler.decode("")
            + storedDelay + AppEncryption.decode(""));
      AppLog.i("", AppExceptionHandler.decode("") + attempts);

      nextSchedule = storedDelay * 1000 + currentTimeMillis;
      editor.putString(AppEncryption.decode(""), "0");
      editor.commit();
    } else if(attempts % 5 == 0 && attempts > 0) {
      // Multiples of five and the other counts up to 25 are handled alike: both log and store
      // attempts + 1, so 3 becomes "4" and the next try is ten seconds out.
      AppLog.i("", AppExceptionHandler.decode("") + attempts);
      editor.putString(AppEncryption.decode(""), "" + (attempts + 1));
      editor.commit();
    } else {
      AppLog.i("", AppExceptionHandler.decode("") + attempts);
      editor.putString(AppEncryption.decode(""), "" + (attempts + 1));
      editor.commit();
    }

    alarmManager = (AlarmManager) context.getSystemService(AppExceptionHandler.decode(""));
    // Same target and request code 0 as in scheduleReEngagement, so with FLAG_UPDATE_CURRENT and
    // AlarmManager.set this alarm replaces any pending one.
    Intent intent = new Intent(context, AppReEngagement.class);
    pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      alarmManager.set(AlarmManager.RTC_WAKEUP, nextSchedule, pendingIntent);
    } catch(Exception e) {
      AppLog.printStackTrace("", e);
    }
  }

  /**
   * Returns null when object is null or when a required nested object or key is missing or has the
   * wrong type, because org.json getters throw JSONException, which the catch turns into null.
   */
  public static ReConfig fromJSONObject(JSONObject object) {
    if(object != null) {
      try {
        JSONObject reEngagement = object.getJSONObject("");
        JSONObject notificationText = object.getJSONObject(AppExceptionHandler.decode(""));

        if(reEngagement != null && notificationText != null) {
          ReConfig config = new ReConfig();
          config.reengagementstart = reEngagement.getInt(AppEncryption.decode(""));

          config.title = notificationText.getString(AppExceptionHandler.decode(""));
          config.content = notificationText.getString(AppEncryption.decode(""));

          AppLog.i("", AppExceptionHandler.decode("") + config.reengagementstart
            + AppEncryption.decode("") + config.title
            + AppExceptionHandler.decode("") + config.content);
          return config;
        }
      } catch(Exception e) {
        return null;
      }
    }

    return null;
  }

  /**
   * Cancels any pending AppReEngagement alarm and, for a non-negative config.reengagementstart,
   * arms a new one that many seconds from now and stores the value as the delay. A negative value
   * leaves no alarm at all, since the cancel has already run.
   */
  private void scheduleReEngagement() {
    AppLog.i("", AppEncryption.decode(""));
    SharedPreferences.Editor preferences = context
      .getSharedPreferences(AppExceptionHandler.decode(""),
              Context.MODE_PRIVATE)
      .edit();

    int time = config.reengagementstart;
    Intent intent = new Intent(context, AppReEngagement.class);
    pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    Calendar cal = Calendar.getInstance();
    long currentTimeMillis = System.currentTimeMillis();

    try {
      alarmManager = (AlarmManager) context.getSystemService(AppEncryption.decode(""));
      alarmManager.cancel(pendingIntent);

      if(time >= 0) {
        AppLog.d("",
                AppExceptionHandler.decode("") + cal.getTimeInMillis()
                        + AppEncryption.decode("") + currentTimeMillis);
        AppLog.d("", AppExceptionHandler.decode(""));
        // Multiplying by 1000L keeps the math in long: 3,000,000 seconds as an int product would
        // pass 2,147,483,647. cal.getTimeInMillis() is the current time, so 0 fires at once and 60
        // fires a minute later.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (time * 1000L),
                pendingIntent);
        preferences.putLong(AppEncryption.decode(""), time);
        preferences.commit();
      } else {
        AppLog.d("", AppExceptionHandler.decode(""));
      }
    } catch(Exception e) {
      AppLog.e("", AppEncryption.decode("") + e.getMessage());
      AppLog.printStackTrace("", e);
    }
  }

  /**
   * Builds the notification one of three ways: from a supplied RemoteViews, through a reflected
   * method below API 11, or with Notification.Builder. Returns true only when notify ran; any
   * exception gives false. The finally block releases the shared wake lock whether or not posting
   * worked.
   */
  private boolean postNotification(Context context, int iconID, CharSequence ticker, CharSequence title, CharSequence text, NotificationManager manager, PendingIntent contentIntent, RemoteViews contentView) {
    AppLog.d("", AppEncryption.decode(""));

    boolean isSent = false;

    try {
      long when = System.currentTimeMillis();

      //since Android 3.0 this way is deprecated
      Notification notification = new Notification(iconID, ticker, when);

      // Auto-cancel removes the notification once the user taps it.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;

      if(contentView != null){
        notification.contentIntent = contentIntent;
        notification.contentView = contentView;
      } else if(Build.VERSION.SDK_INT < 11) {
        //devices with Android 2.x and earlier must use this method
        AppLog.d("", AppExceptionHandler.decode(""));
        try {
          // The method is found by decoded name and must take Context, two CharSequences and a
          // PendingIntent; reflection failures are only logged and the notification is still
          // posted without that content.
          Method method = notification.getClass().getMethod(AppEncryption.decode(""),
                  Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
          method.invoke(notification, context, title, text, contentIntent);
        } catch(NoSuchMethodException e) {
          AppLog.printStackTrace("", e);
        } catch(IllegalAccessException e) {
          AppLog.printStackTrace("", e);
        } catch(IllegalArgumentException e) {
          AppLog.printStackTrace("", e);
        } catch(InvocationTargetException e) {
          AppLog.printStackTrace("", e);
        }
      } else {
        AppLog.d("", AppExceptionHandler.decode(""));
        Notification.Builder notificationbuilder = new Notification.Builder(context);
        notificationbuilder.setWhen(when);
        notificationbuilder.setTicker(ticker);
        notificationbuilder.setSmallIcon(iconID);
        notificationbuilder.setContentIntent(contentIntent);
        notificationbuilder.setContentTitle(title);
        notificationbuilder.setContentText(text);
        notificationbuilder.setAutoCancel(true);

        // The built Notification replaces the object created above, so only the builder's settings
        // are posted.
        notification = notificationbuilder.getNotification();
      }

      // The fixed id 800 makes each new post replace the previous notification instead of
      // stacking.
      manager.notify(800, notification);

      isSent = true;

      incrementNotificationCount();
    } catch(Exception e) {
      //NULL Pointers or anything else that can be thrown while constructing and showing notification
      isSent = false;
    } finally {
      AppWakeLock.release();
    }

    return isSent;
  }

  /**
   * Starts a fetch only when no task exists or the last one is FINISHED; a pending or running task
   * makes this call only log. The device cookie defaults to an empty string when none is stored.
   */
  public void loadReEngagement() {
    boolean runTask = false;
    if(task != null) {
      AppLog.i("", AppEncryption.decode("") + task.getStatus());
      runTask = task.getStatus() == AsyncTask.Status.FINISHED;
    } else {
      runTask = true;
    }

    if(runTask) {
      SharedPreferences preferences = context.getSharedPreferences(AppExceptionHandler.decode(""),
              Context.MODE_PRIVATE);
      String deviceCookie = preferences.getString(AppEncryption.decode(""), "");

      task = new AppRequest.AppReTask(this, context, deviceCookie);

      task.execute(new String[]{ "" });
    } else {
      AppLog.i("", AppExceptionHandler.decode(""));
    }
  }

  /**
   * Re-arms the alarm when a config exists, then, only if the stored boolean flag is true, clears
   * it before calling showNotification so one flagged run posts at most once. With no config,
   * showNotification arms the retry alarm instead.
   */
  public void reEngagementInitialized() {
    if(results != null && config != null) {
      scheduleReEngagement();
    }

    SharedPreferences preferences = context.getSharedPreferences(AppEncryption.decode(""),
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    if(preferences.getBoolean(AppExceptionHandler.decode(""), false)) {
      editor.putBoolean(AppEncryption.decode(""), false);
      editor.commit();
      showNotification();
    }
  }

  /**
   * A null argument clears config but keeps the earlier results, so showNotification sees no
   * config and retries. A non-null object that fails to parse also leaves config null.
   */
  public void setResults(JSONObject jsonObject) {
    if(jsonObject != null) {
      results = jsonObject;
      SharedPreferences preferences = context.getSharedPreferences(AppExceptionHandler.decode(""),
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      config = fromJSONObject(results);
    } else { // no results, clear the configuration
      config = null;
    }
  }

  /**
   * Parsed settings: reengagementstart is the alarm delay in seconds, title serves as both ticker
   * and title, content is the body text.
   */
  public static class ReConfig {
    public int reengagementstart;
    public String title;
    public String content;
  }
}
