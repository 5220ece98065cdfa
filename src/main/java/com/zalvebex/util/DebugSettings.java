/*
 * Reads a marker file named "awwyiss" from the given files folder once, when the object is built.
 * The file's presence turns on internal logging and, from KitKat on, WebView content debugging.
 * Its text decides whether requests go to staging, and shouldUseStaging just reports that fixed
 * answer.
 */
package com.zalvebex.util;

import android.os.Build;
import android.webkit.WebView;

import com.zalvebex.log.FuseLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DebugSettings {
    private final static String TAG = "DebugSettings";
    private final boolean mDirectToStaging;

    public DebugSettings(File filesDir) {
        boolean directToStaging = false;

        /**
         * Detect if a debug file in the app's own files folder to enable debug logging
         */
        try {
            File file = new File(filesDir, "awwyiss");
            if (file.exists()) {
                FuseLog.enableInternalLogging();
                FuseLog.e(TAG, "Internal Logging Enabled");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }

            // This line is reached even when the file is absent; opening it then throws, and the
            // empty catch leaves directToStaging false.
            FileInputStream inputStream = new FileInputStream(file);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();

            String line;

            while((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            bufferedReader.close();
            inputStream.close();

            // Any occurrence of "staging" in the text counts, so a line reading "use staging" or
            // "nostaging" turns it on.
            directToStaging = stringBuilder.toString().contains("staging");
            if (directToStaging) {
                FuseLog.e(TAG, "Directing requests to staging");
            }
        } catch (Exception ignored) {
        }

        // Assigned after the try so the final field is set exactly once, whatever the try threw.
        mDirectToStaging = directToStaging;
    }

    public boolean shouldUseStaging() {
        return mDirectToStaging;
    }
}
