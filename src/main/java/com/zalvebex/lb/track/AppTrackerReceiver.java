/*
 * Stores one string extra from the received broadcast in a private SharedPreferences file. A fixed
 * fallback string from BuildConfig.decodeString takes its place when the extra is absent or
 * reading it throws, so a reader of that preference later finds a value even when none arrived.
 */
package com.zalvebex.lb.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvebex.lb.BuildConfig;

public class AppTrackerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer;
        try
        {
            referrer = intent.getStringExtra(BuildConfig.decodeString(""));
            // getStringExtra returns null when the key is missing, which this branch turns into
            // the fallback.
            if(referrer == null) {
                referrer = BuildConfig.decodeString("");
            }
        }catch (Exception e)
        {
            referrer = BuildConfig.decodeString("");
        }

        Log.d("", BuildConfig.decodeString("") + referrer);

        SharedPreferences prefs  = context.getSharedPreferences(BuildConfig.decodeString(""), 0);
        SharedPreferences.Editor  editor = prefs.edit();

        editor.putString(BuildConfig.decodeString(""),referrer);
        // commit() writes synchronously and returns when the write is done. The value is therefore
        // stored before onReceive returns.
        editor.commit();
    }

}
