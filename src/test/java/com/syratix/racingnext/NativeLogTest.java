/*
 * Checks that both NativeLog classes write each of the six levels to the Android log under the
 * given tag, in call order, with the message passed.
 */
package com.syratix.racingnext;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLogTest {

    /**
     * Expects exactly one entry per level, the i-th at levels[i] with message "message i", so any
     * extra or missing entry for the tag fails.
     */
    private static void assertLogged(String tag, int... levels) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        assertEquals(levels.length, items.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], items.get(i).type);
            assertEquals("message " + i, items.get(i).msg);
        }
    }

    @Test
    public void eachLevelOfBothCopiesReachesTheLogUnderTheTag() {
        NativeLog.Verbose("game", "message 0");
        NativeLog.Debug("game", "message 1");
        NativeLog.Info("game", "message 2");
        NativeLog.Warning("game", "message 3");
        NativeLog.Error("game", "message 4");
        NativeLog.WhatTheFuck("game", "message 5");
        com.melmerix.p1.NativeLog.Verbose("p1", "message 0");
        com.melmerix.p1.NativeLog.Debug("p1", "message 1");
        com.melmerix.p1.NativeLog.Info("p1", "message 2");
        com.melmerix.p1.NativeLog.Warning("p1", "message 3");
        com.melmerix.p1.NativeLog.Error("p1", "message 4");
        com.melmerix.p1.NativeLog.WhatTheFuck("p1", "message 5");

        // The sixth method is expected to log at ASSERT, the level used for the most severe
        // reports.
        int[] levels = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};
        assertLogged("game", levels);
        assertLogged("p1", levels);
    }
}
