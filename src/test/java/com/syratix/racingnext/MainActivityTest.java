/*
 * Checks that starting MainActivity records the package name, the version and a non-empty device
 * id, and that a second launch reports the same id.
 */
package com.syratix.racingnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRecordsPackageAndKeepsTheDeviceIdAcrossLaunches() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("com.syratix.racingnext", MainActivity.GetPackageName());
        assertEquals("1.0", MainActivity.GetPackageVersion());
        String deviceId = MainActivity.GetDeviceId();
        assertFalse(deviceId.isEmpty());

        // A second launch in the same test, after which the id must be unchanged.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(deviceId, MainActivity.GetDeviceId());
    }
}
