/*
 * Writes debug-level lines to the Android log, adding a fixed prefix to the tag.
 */
package com.zalvebex.l1.common;

import android.util.Log;

public class Logging {

    private static final String LOG_TAG_PREFIX = "LoopMe: ";

    private Logging() {
    }

    public static void out(String tag, String message) {
        Log.d(LOG_TAG_PREFIX + tag, message);
    }
}
