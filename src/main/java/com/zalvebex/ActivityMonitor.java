/*
 * Tracks whether the app's foreground activity has been away long enough to count as a suspended
 * session, and tells the API when a session is suspended or resumed. It registers itself for
 * activity lifecycle callbacks on the application. A pause of the activity held by the
 * ActivityProvider moves the status from Active to PossiblySuspended and starts an ActivityTimer.
 * If no resume arrives within the timeout, the timer thread calls onProbablySuspended, which marks
 * the session Suspended and sends suspendSession. The next resume cancels any pending timer,
 * records the resumed activity, sends resumeSession only when the status was Suspended, and
 * returns to Active.
 */
package com.zalvebex;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.api.API;
import com.zalvebex.location.LocationService;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    
    private static final String TAG = "ActivityMonitor";
    /**
     * Delay in milliseconds between a pause and the suspend check. With this value, a resume 10000
     * ms after the pause only cancels the timer. A resume 20000 ms after the pause finds the
     * session already Suspended and sends resumeSession.
     */
    private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15000;
    
    @NonNull
    private final ActivityTimer mTimer;
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final API mApi;
    @NonNull
    private SessionStatus mSessionStatus = SessionStatus.Active;
    @NonNull
    private final LocationService mLocationService;
    @NonNull
    private final DeviceInfo mDeviceInfo;
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    
    private int mSuspendTimeout;

    public ActivityMonitor(@NonNull final Activity activity,
                           @NonNull final ActivityProvider activityProvider,
                           @NonNull final API api,
                           @NonNull final DeviceInfo deviceInfo,
                           @NonNull final LocationService locationService, 
                           @NonNull final AdAdapterCollection adAdapterCollection) {
        this(activity, activityProvider, api, deviceInfo, locationService, adAdapterCollection, new ActivityTimer());
    }

    /**
     * Accepts the timer as a parameter; the public constructor passes a new one. The listener is
     * set before anything can start the timer, because the timer task calls straight back into
     * this monitor.
     */
    ActivityMonitor(@NonNull final Activity activity,
                    @NonNull final ActivityProvider activityProvider,
                    @NonNull final API api,
                    @NonNull final DeviceInfo deviceInfo,
                    @NonNull final LocationService locationService, 
                    @NonNull final AdAdapterCollection adAdapterCollection,
                    @NonNull final ActivityTimer activityTimer) {
        mApi = api;
        mActivityProvider = activityProvider;
        mTimer = activityTimer;
        mTimer.setListener(this);
        mDeviceInfo = deviceInfo;
        mLocationService = locationService;
        mAdAdapterCollection = adAdapterCollection;
        
        setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);
        
        // The activity is used only to reach its Application. Registering there delivers callbacks
        // for every activity of the app, which is why onActivityPaused compares against the
        // provider's current activity.
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(this);
    }
    
    private void setSuspendTimeout(int suspendTimeoutMs) {
        mSuspendTimeout = suspendTimeoutMs;
        mTimer.setSuspendTimeout(mSuspendTimeout);
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only a pause of the activity the provider currently holds starts the timer; the next
        // resume of any activity cancels it and becomes the current one.
        if (activity == mActivityProvider.get()) {
            mSessionStatus = SessionStatus.PossiblySuspended;
            mTimer.startPauseTimer();
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        FuseLog.e(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());
        // Cancelling first stops a timer that has not fired yet. This method and
        // onProbablySuspended are synchronized on the monitor, so a timer that already fired has
        // either finished marking the session Suspended, or it runs after this method and finds
        // the status Active.
        mTimer.cancelPauseTimer();
        mActivityProvider.set(activity);

        if (mSessionStatus == SessionStatus.Suspended) {
            // Uses the activity just stored in the provider; when no last known location exists,
            // zeros are sent for latitude, longitude and accuracy.
            Location location = mLocationService.getRawLastKnownLocation(mActivityProvider.get());
            double latitude = (location != null) ? location.getLatitude() : 0.0;
            double longitude = (location != null) ? location.getLongitude() : 0.0;
            float accuracy = (location != null) ? location.getAccuracy() : 0.0f;

            // The ids of adapters that require content are sent as one comma-separated string.
            String adAdapters = StringUtil.join(mAdAdapterCollection.getAdapterIdsRequiringContent(), ",");

            mApi.resumeSession(mDeviceInfo.isConnectedToWifi(), latitude, longitude, accuracy, adAdapters, null);
        }

        // Reached on every resume, including one that only cancelled a possible suspend.
        mSessionStatus = SessionStatus.Active;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Runs on the timer's own thread, not the main thread; a resume that got in first keeps the
     * session active.
     */
    public synchronized void onProbablySuspended() {
        if (mSessionStatus == SessionStatus.PossiblySuspended) {
            mSessionStatus = SessionStatus.Suspended;
            mApi.suspendSession(null);
        }
    }

    enum SessionStatus {
        Active,
        PossiblySuspended,
        Suspended
    }

    /**
     * Holds at most one pending java.util.Timer; each start creates a Timer with its own thread
     * and schedules a single callback after suspendTimeout milliseconds.
     */
    public static class ActivityTimer {

        private int suspendTimeout;
        private Timer timer;
        private ActivityMonitor listener;

        /**
         * Does nothing while a timer is held, including one whose task has already run, so
         * repeated pauses without a resume schedule no second callback.
         */
        public void startPauseTimer() {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        listener.onProbablySuspended();
                    }
                }, suspendTimeout);
            }
        }

        public void cancelPauseTimer() {
            // cancel stops the timer's thread and drops a task that has not run; clearing the
            // field lets the next pause schedule again.
            if (timer == null) return;

            timer.cancel();
            timer = null;
        }

        public void setListener(ActivityMonitor listener) {
            this.listener = listener;
        }

        /**
         * Read only when a timer is scheduled, so a change takes effect from the next pause.
         */
        public void setSuspendTimeout(int ms) {
            suspendTimeout = ms;
        }
    }
}
