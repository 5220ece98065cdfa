/*
 * Started service that takes a string extra from its start intent, stores it with
 * AppTracker.setApiKey and then runs AppTracker.sync with the application context. The legacy
 * onStart and the newer onStartCommand both enable AppLog and call the same handleIntent, so
 * either entry point does the same work.
 */
package com.zalvebex.lb.track;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

public class AppAutoService extends Service
{

    /**
     * Binding is not offered: returning null makes bind requests get no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("", BuildConfig.decodeString(""));
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        AppLog.enableLog(true);

        Log.d("", AppExceptionHandler.decode(""));

        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AppLog.enableLog(true);

        Log.d("", BuildConfig.decodeString(""));

        handleIntent(intent);

        // START_REDELIVER_INTENT has the system restart a killed service with the same intent, so
        // handleIntent runs again and gets the key back.
        return START_REDELIVER_INTENT;
    }

    private void handleIntent(Intent intent)
    {
        String apiKey= intent.getExtras().getString(AppExceptionHandler.decode(""));
        AppTracker.setApiKey(apiKey);
        AppTracker.sync(getApplicationContext());
    }
}
