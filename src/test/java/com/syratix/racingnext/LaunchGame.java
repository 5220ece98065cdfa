/*
 * Runs the app's launcher activity through its whole start in Robolectric and prints the resulting
 * device id, echoing log output to standard out.
 */
package com.syratix.racingnext;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the launcher activity in the host and prints what it logs.
 * Run with: mvn -B test -Dtest=LaunchGame
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame {

    @Test
    public void launch() throws Exception {
        // Set before the launch so that everything logged during startup is printed.
        ShadowLog.stream = System.out;
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) takes the first match and throws if no launcher activity is declared.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<?> activity = Class.forName(launcher.activityInfo.name);
        Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), launch).setup();
        System.out.println("GetDeviceId() = " + MainActivity.GetDeviceId());
    }
}
