/*
 * Wraps one private SharedPreferences file, "FuseSDK", and stores every value as a string. The
 * int, long and boolean setters convert with String.valueOf or "true"/"false", and getInt and
 * getLong parse the text back. The public constants are the key names that other code passes in.
 */
package com.zalvebex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class PersistentStorage {
    private static String PREFS_FILE = "FuseSDK";
    public static final String DEVICE_IDENTIFIER = "deviceID";
    public static final String USER_TRACKING = "trackingEnabled";
    public static final String OPT_OUT = "optInStatus";
    public static final String PLAY_NUMBER = "playNumber";
    public static final String GCM_TOKEN = "GCM_Token";
    public static final String GCM_APP_VERSION = "GCM_App_Version";
    public static final String GCM_TOKEN_ON_SERVER = "GCM_Token_On_Server";
    public static final String GCM_TOKEN_ON_SERVER_LIFESPAN = "GCM_Token_On_Server_Lifespan";
    public static final String GCM_TOKEN_ON_SERVER_EXPIRATION = "GCM_Token_On_Server_Expiration";
    public static final String GCM_SENDER_ID = "GCM_Sender_Id";
    public static final String GCM_BACKOFF_MS = "GCM_Backoff";
    public static final String GCM_RECORD_PENDING = "GCM_Record_Pending";
    public static final String GCM_OPEN_INTENT = "GCM_Open_Intent";
    public static final String GCM_ICON_ID = "GCM_Icon_Id";
    public static final String GCM_DRAWER_ICON_ID = "GCM_Drawer_Icon_Id";

    private final SharedPreferences sharedPrefs;

    public PersistentStorage(@NonNull Context context) {
        this.sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    // Getter
    public int getInt(String key, int defaultValue) {
        // A missing key or text that fails to parse, e.g. "abc" or "3000000000" for an int, yields
        // defaultValue, while "42" yields 42.
        String intStr = getValue(key);
        int value = defaultValue;
        if(intStr != null) {
            try {
                value = Integer.parseInt(intStr);
            } catch(NumberFormatException ignored) {
            }
        }
        return value;
    }
    public long getLong(String key, long defaultValue) {
        String longStr = getValue(key);
        long value = defaultValue;
        if(longStr != null) {
            try {
                // Same rule as getInt but over the long range, so "3000000000" parses here.
                value = Long.parseLong(longStr);
            } catch(NumberFormatException ignored) {
            }
        }
        return value;
    }

    public String getValue(String key) {
        // Returns null for an absent key; every setter here writes strings, so getString reads
        // them all.
        return sharedPrefs.getString(key, null);
    }

    // Setter
    public void setValue(String key, int value) {
        setValue(key, String.valueOf(value));
    }
    public void setValue(String key, long value) {
        setValue(key, String.valueOf(value));
    }
    public void setValue(String key, String value) {
        SharedPreferences.Editor myPreferenceEditor = sharedPrefs.edit();
        myPreferenceEditor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getValue already sees the new value.
        myPreferenceEditor.apply();
    }
    public void setValue(String key, boolean value) {
        // Stored as the text "true" or "false", which getValue returns as is.
        setValue(key, value ? "true" : "false");
    }
}
