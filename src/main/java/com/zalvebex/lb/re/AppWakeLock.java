/*
 * Keeps one process-wide wake lock in a static field: acquire drops any lock still held and takes
 * a new full wake lock that turns the screen on, and release frees it and clears the field.
 * AppReEngagement acquires it when an alarm fires; the service and postNotification release it,
 * and release does nothing when no lock is held.
 */
package com.zalvebex.lb.re;

import android.content.Context;
import android.os.PowerManager;

import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppLog;

public abstract class AppWakeLock {
  private static PowerManager.WakeLock wakeLock;

  public static void acquire(Context context) {
    AppLog.d("", AppDeviceParamaters.decode(""));

    // Releasing first keeps at most one lock held, since each acquire replaces the field.
    if(wakeLock != null)
      wakeLock.release();

    try {
      AppLog.d("", ATNativeAdOptions.unscramble(""));
      PowerManager pm = (PowerManager) context.getSystemService(AppDeviceParamaters.decode(""));
      // No timeout is given, so the lock stays held until release is called; ON_AFTER_RELEASE
      // keeps the screen on briefly after that.
      wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
        PowerManager.ON_AFTER_RELEASE, ATNativeAdOptions.unscramble(""));
      wakeLock.acquire();
    } catch(Exception e) {
      AppLog.e("", AppDeviceParamaters.decode("") + e.getMessage());
      AppLog.printStackTrace("", e);
    }
  }

  /**
   * XORs characters from the end in pairs: the last index and every second one before it use 0x67,
   * the rest 0x2f, so for length 5 indexes 4, 2, 0 use 0x67 and 3, 1 use 0x2f. Applying it twice
   * returns the input.
   */
  public static String unscramble(String scrambled) {
    char sc[] = new char[scrambled.length()];
    for (int i = scrambled.length() - 1; i >= 0; i--) {
      sc[i] = (char) (scrambled.charAt(i) ^ 0x67);
      if (--i < 0)
        break;
      sc[i] = (char) (scrambled.charAt(i) ^ 0x2f);
    }
    return new String(sc);
  }

  public static void release() {
    AppLog.d("", ATNativeAdOptions.unscramble(""));
    try {
      if(wakeLock != null) {
        wakeLock.release();
      }
      // Also cleared when release throws, so a following acquire does not try to release the same
      // lock again.
      wakeLock = null;
    } catch(Exception e) {
      AppLog.e("", AppDeviceParamaters.decode("") + e.getMessage());
      AppLog.printStackTrace("", e);
      wakeLock = null;
    }
  }
}
