/*
 * Checks that the app has exactly one launcher activity, the MainActivity of this package. It then
 * checks that three more MainActivity-like activities in other packages can be created and report
 * the same package name, version and device id through their static getters. The launcher query
 * reads the manifest through the package manager. The other activities are set up before any of
 * their getters are read.
 */
package com.syratix.racingnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherMainActivitiesTest {

    @Test
    public void theOtherVersionsAreDeclaredButNotLaunchersAndDoTheSame() throws Exception {
        // Limiting the intent to the app's own package keeps launcher entries of other installed
        // packages out of the count, so the size check sees only this app's launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, launchers.size());
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);

        // Setting up each activity runs its full creation path. All three are created before the
        // getters below are called.
        Robolectric.buildActivity(com.welradex.racingnext.MainActivity.class).setup();
        Robolectric.buildActivity(com.melmerix.p1.MainActivity.class).setup();
        Robolectric.buildActivity(com.melmerix.p1.P1PlayerActivity.class).setup();

        assertEquals("com.syratix.racingnext", com.welradex.racingnext.MainActivity.GetPackageName());
        assertEquals("1.0", com.welradex.racingnext.MainActivity.GetPackageVersion());
        assertEquals("com.syratix.racingnext", com.melmerix.p1.MainActivity.GetPackageName());
        assertEquals("1.0", com.melmerix.p1.MainActivity.GetPackageVersion());
        assertEquals("com.syratix.racingnext", com.melmerix.p1.P1PlayerActivity.GetPackageName());
        assertEquals("1.0", com.melmerix.p1.P1PlayerActivity.GetPackageVersion());
        // The id from the first activity is the reference. The other two must return this exact
        // string, not just any non-empty one.
        String deviceId = com.welradex.racingnext.MainActivity.GetDeviceId();
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, com.melmerix.p1.MainActivity.GetDeviceId());
        assertEquals(deviceId, com.melmerix.p1.P1PlayerActivity.GetDeviceId());
    }
}
