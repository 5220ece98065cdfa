/*
 * Runs the ad waterfall for one zone. Adapters arrive in priority order and start up to a
 * concurrency limit, each with its own timeout, and each failure frees a slot for the next queued
 * adapter. Load and failure callbacks decide when the result is final: an available ad is reported
 * only once no higher-priority adapter is still loading, and an overall timeout or an empty
 * waterfall also ends the task. TimerController posts every expiry to the main looper, and its
 * start time is the base for all recorded durations. State moves Init, Loading, Finished, and the
 * listener is called at most once.
 */
package com.zalvebex.ads.loading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.ads.model.AdapterLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AdZoneLoaderTask implements AdAdapter.LoadListener {
    private static final String TAG = AdZoneLoaderTask.class.getSimpleName();

    /**
     * Null until reportCompletion builds it; it is assigned just before the listener is notified.
     */
    public AdLoadResult result = null;

    @NonNull
    private final AdAdapter[] adapters;
    /**
     * Allows multiple adapters to be loaded at once.
     */
    private final int concurrentLoads;
    /**
     * Overall budget in milliseconds for the whole waterfall, scheduled by start() as the timeout
     * timer.
     */
    private final long maxTotalLoadTime;
    @NonNull
    private LoadReason loadReason;
    /**
     * Failure status per adapter, with the elapsed milliseconds at the failure; onAdLoaded removes
     * the entry if that adapter later succeeds.
     */
    @NonNull
    private HashMap<AdAdapter, TimestampedProviderStatus> adapterErrors;
    @NonNull
    private State state;
    /**
     * Adapters started and not yet reported failed; a successful load does not remove its adapter
     * from this set.
     */
    @NonNull
    private Set<AdAdapter> loadingAdapters;
    /**
     * Adapters not yet started, in priority order; any adapter absent from this list counts as
     * started.
     */
    @NonNull
    private ArrayList<AdAdapter> remainingAdaptersToLoad;
    @NonNull
    private final TimerController timerController;
    @NonNull
    private final AdZone zone;

    @NonNull
    private final Listener listener;

    /**
     * Elapsed milliseconds, measured from the timeout timer's start, at which each adapter's load
     * began.
     */
    @NonNull
    private HashMap<AdAdapter, Integer> adapterLoadStartTimes;

    private HashSet<TimestampedVastError> vastErrors = new HashSet<>();

    /**
     * @param adapters The adapters to be used for the loader, in order of priority.
     * @param maxTotalLoadTime Time in milliseconds
     */
    public AdZoneLoaderTask(@NonNull AdZone zone,
                            @NonNull AdAdapter[] adapters,
                            int concurrentLoads,
                            long maxTotalLoadTime,
                            @NonNull LoadReason loadReason,
                            @NonNull TimerController timerController,
                            @NonNull Listener listener) {
        this.adapters = adapters;
        this.concurrentLoads = concurrentLoads;
        this.maxTotalLoadTime = maxTotalLoadTime;
        this.loadReason = loadReason;
        this.adapterErrors = new HashMap<AdAdapter, TimestampedProviderStatus>();
        this.state = State.Init;
        this.loadingAdapters = new HashSet<AdAdapter>(concurrentLoads);
        this.remainingAdaptersToLoad = new ArrayList<AdAdapter>(adapters.length);
        Collections.addAll(this.remainingAdaptersToLoad, adapters);
        this.timerController = timerController;
        // Lets the timer callbacks reach this task; until the owner is set, their posts are
        // skipped.
        this.timerController.setOwner(this);
        this.zone = zone;
        this.listener = listener;
        adapterLoadStartTimes = new HashMap<>();
    }

    /**
     * Compares by identity rather than equals.
     */
    private boolean hasStartedLoadingAdapter(AdAdapter adapter) {
        for (AdAdapter a : this.remainingAdaptersToLoad) {
            if (adapter == a) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the first n queued adapters. n must not exceed the list size, or remove(0) throws
     * IndexOutOfBoundsException, which is why startLoading clamps n first.
     */
    private AdAdapter[] popAdapters(int n) {
        AdAdapter[] arr = new AdAdapter[n];
        for (int i = 0; i < n; i++) {
            AdAdapter a = this.remainingAdaptersToLoad.remove(0);
            arr[i] = a;
        }
        return arr;
    }

    private void reportCompletion(@Nullable FuseCheckAdError errorOverrideForNonManualFail) {
        // The state guard means only the first call notifies the listener; later calls from
        // callbacks or the timeout are ignored.
        if (state == State.Loading) {
            state = State.Finished;
            this.timerController.cancel();

            ArrayList<AdapterLoadResult> providerResults = new ArrayList<AdapterLoadResult>(adapters
                    .length);
            boolean didLoadSomething = false;
            for (AdAdapter p : this.adapters) {
                AdapterLoadResult pResult = this.createProviderResult(p);
                if (pResult.didLoad) {
                    didLoadSomething = true;
                }
                providerResults.add(pResult);
            }

            // Set error only when nothing loaded
            FuseCheckAdError errorCode = null;
            // An override such as the waterfall timeout applies only when nothing loaded: if the
            // timeout fires while one adapter holds an ad, the result succeeds with a null error.
            if (!didLoadSomething) {
                if (errorOverrideForNonManualFail != null) {
                    errorCode = errorOverrideForNonManualFail;
                } else if (adapters.length == 0) {
                    errorCode = FuseCheckAdError.CHECKAD_WATERFALL_EMPTY;
                } else {
                    // No providers loaded an ad.
                    errorCode = FuseCheckAdError.CHECKAD_NO_FILL;
                }
            }

            result = new AdLoadResult(didLoadSomething, 0, errorCode, vastErrors,
                    providerResults.toArray(new AdapterLoadResult[providerResults.size()]));
            listener.loaderFinished(zone, result);
        }
    }

    /**
     * if a higher priority adapter is still loading, return true
     */
    private boolean shouldDeferReporting(AdAdapter availableAdapter) {
        // The adapters array is in priority order. Only adapters before availableAdapter can
        // block reporting.
        for (AdAdapter adapter : adapters) {

            if (adapter == availableAdapter) {
                return false; // We came across availableAdapter and no preceding adapters are
                // still loading.
            }

            if (loadingAdapters.contains(adapter)) {
                return true; // We encountered an adapter still loading, so we should defer reporting
                // until all preceding adapters finish loading.
            }
        }

        return false;
    }


    private void startLoading(int numberOfAdaptersToLoad) {
        // load no more adapters than remain in the queue
        numberOfAdaptersToLoad = Math.min(numberOfAdaptersToLoad, remainingAdaptersToLoad.size());
        // A count of zero only logs; popAdapters(0) returns an empty array and nothing starts.
        if (numberOfAdaptersToLoad == 0) {
            FuseLog.v(TAG, "No More Adapters To Load");
        }

        AdAdapter[] adaptersToLoad = popAdapters(numberOfAdaptersToLoad);
        for (AdAdapter adapter : adaptersToLoad) {
            // Stops if a callback made while loading an earlier adapter in this batch ended the
            // task. The Timer is cancelled by then, and scheduling on it would throw
            // IllegalStateException.
            if (state != State.Loading) {
                FuseLog.v(TAG, "Loading is completed, preventing more adapters from loading");
                break;
            }
            // Track the adapter as currently loading
            this.loadingAdapters.add(adapter);
            // The adapter is tracked and timed before load() runs, so a callback fired from inside
            // load() already finds it in loadingAdapters. Its timeout depends on the load reason
            // current at this moment.
            this.timerController.startTimerForAdapter(adapter, adapter.getTimeoutForLoadReason(loadReason));
            adapterLoadStartTimes.put(adapter, this.timerController.getCurrentDuration());
            adapter.load(this, zone);
        }
    }


    /**
     * Marks the task as finished, so reportCompletion and startLoading become no-ops, and stops
     * the timers.
     */
    public void cancel() {
        this.state = State.Finished;
        this.timerController.cancel();
    }

    /**
     * Fields follow a precedence order. A recorded failure gives its error and failure time;
     * otherwise an available ad gives the current elapsed time; otherwise the error is
     * still-loading or not-started. The start time is -1 for an adapter that never started.
     */
    public AdapterLoadResult createProviderResult(AdAdapter adapter) {
        AdapterLoadError error = null;
        TimestampedProviderStatus status = adapterErrors.get(adapter);
        int duration = 0;
        Integer startTime = adapterLoadStartTimes.get(adapter);

        if(status != null ) {
            duration = status.duration;
            error = status.error;
        } else if (adapter.isAdAvailable(zone)){
            duration = timerController.getCurrentDuration();
        } else if (loadingAdapters.contains(adapter)) {
            error = AdapterLoadError.PROVIDER_STILL_LOADING;
        } else if (!hasStartedLoadingAdapter(adapter)) {
            error = AdapterLoadError.PROVIDER_LOAD_NOT_STARTED;
        }

        return new AdapterLoadResult(adapter.getID(),
                                        adapter.isAdAvailable(zone),
                                        startTime == null ? -1 : startTime,
                                        duration,
                                        error);
    }

    @NonNull
    public AdZone getAdZone() {
        return zone;
    }

    @NonNull
    public LoadReason getLoadReason() {
        return loadReason;
    }

    @NonNull
    public State getState() {
        return state;
    }

    @Override
    public void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error) {
        // Cancelling first stops a pending per-adapter timeout from reporting this adapter a
        // second time.
        timerController.cancelTimerForAdapter(adapter);
        // track the error for this adapter
        adapterErrors.put(adapter, new TimestampedProviderStatus(timerController.getCurrentDuration(), error));

        // if there are any adapters left remaining to load, load one now
        if (loadingAdapters.contains(adapter) && state == State.Loading) {
            // Only an adapter still counted as loading frees a slot, so at most concurrentLoads
            // run at once. Example: with A and B loading and C queued, A failing starts C.
            loadingAdapters.remove(adapter);
            startLoading(1);
        }

        // report once an available ad is found with no higher priority adapter still pending
        for (AdAdapter a : adapters) {
            if(!hasStartedLoadingAdapter(a)) {
                // we didn't finish checking the ads
                return;
            }

            // The scan runs in priority order, so the first available ad that is not deferred is
            // the one reported.
            if (a.isAdAvailable(zone)) {
                // we have found the best ad that is waiting and can report it
                if (shouldDeferReporting(a)) {
                    return;
                }
                // After this call the state is Finished, so any further match in this loop has no
                // effect.
                reportCompletion(null);
            }
        }

        // Reached only when every adapter has started and no available ad was deferred; an empty
        // loading set then ends the task, with no fill if nothing is available.
        if (loadingAdapters.size() == 0){
            reportCompletion(null);
        }
    }

    @Override
    public void onAdLoaded(@NonNull AdAdapter adapter) {
        // If there was a previous error, remove it now that a load was successful.
        adapterErrors.remove(adapter);
        // The adapter stays in loadingAdapters. The scan below checks for a match before it checks
        // membership, so the adapter's own entry never blocks it.
        timerController.cancelTimerForAdapter(adapter);

        for (AdAdapter a : adapters) {
            if (a == adapter) {
                // We loaded a higher priority adapter.  Report this one to the listener.
                reportCompletion(null);
                return;
            }
            if (loadingAdapters.contains(a)) {
                // We loaded a lower priority adapter, but a higher priority adapter is still
                // loading.  Defer until the higher priority adapter finishes loading.
                FuseLog.v(TAG, "Adapter " + adapter.getID() + " has loaded, but a higher priority adapter is still loading.  Deferring until higher priority adapters finish loading.");
                return;
            }
        }

    }

    public void onLoadingTimeoutReached() {
        // Ends the task with the timeout error unless an adapter already has an ad; it does
        // nothing if the task is already finished.
        reportCompletion(FuseCheckAdError.CHECKAD_WATERFALL_TIMEOUT);
    }

    @Override
    public void onVastError(@NonNull AdAdapter adapter, int errorCode) {
        // The timestamp is absolute epoch milliseconds, start plus elapsed; for example, a start
        // of 1000 and 250 elapsed gives 1250.
        vastErrors.add(new TimestampedVastError(adapter.getID(), errorCode, timerController.getStartTime() + timerController.getCurrentDuration()));
    }

    public void start() {
        // Only the first call acts. Loading is set before the timeout starts so that
        // reportCompletion accepts the empty case, which yields CHECKAD_WATERFALL_EMPTY.
        if (this.state == State.Init) {
            this.state = State.Loading;
            // Also records the start time that every later duration is measured from.
            this.timerController.startTimeoutTimer(maxTotalLoadTime);
            if (adapters.length == 0) {
                reportCompletion(null);
                return; // Nothing to load, so notify listener immediately.
            }

            // For example, with five adapters and concurrentLoads 3, the first three start and two
            // wait in the queue.
            startLoading(concurrentLoads);
        }
    }

    public void upgradeLoadReason(LoadReason loadReason) {
        // Only raises the priority. Adapters already started keep their timeouts; the new reason
        // sets the timeouts of adapters started later.
        if (loadReason.getPriority() > this.loadReason.getPriority()) {
            this.loadReason = loadReason;
        }
    }


    public enum State {
        Init,
        Loading,
        Finished,
    }

    public static interface Listener {
        void loaderFinished(AdZone zone, AdLoadResult loadResult);
    }

    public static class Factory {
        public AdZoneLoaderTask newAdZoneLoaderTask(@NonNull AdZone zone,
                                                    @NonNull AdAdapter[] adapters,
                                                    int concurrentLoads,
                                                    long maxTotalLoadTime,
                                                    @NonNull LoadReason loadReason,
                                                    @NonNull Listener listener) {

            // Each task gets its own TimerController and so its own Timer thread, which the task's
            // cancel or completion stops.
            return new AdZoneLoaderTask(zone, adapters, concurrentLoads, maxTotalLoadTime,
                    loadReason, new TimerController(), listener);
        }
    }


    /**
     * Runs the overall and per-adapter timeouts on a background java.util.Timer and reposts each
     * expiry through a main-looper Handler, so the owner's callbacks run on the main thread.
     */
    public static class TimerController {
        private AdZoneLoaderTask owner;
        private Timer timer;
        private TimerTask timeoutTimer;
        private Handler handler;
        private long startTime;
        /**
         * Pending per-adapter timeout tasks, removed when cancelled.
         */
        private HashMap<AdAdapter, TimerTask> loadTimers;

        public TimerController() {
            super();
            this.timer = new Timer("AdLoaderTask Timer");
            this.handler = new Handler(Looper.getMainLooper());
            this.loadTimers = new HashMap<AdAdapter, TimerTask>();
        }

        public void cancel() {
            // Timer.cancel discards every scheduled task, both overall and per-adapter, and the
            // Timer cannot schedule again afterwards, so one controller serves one run.
            timer.cancel();
        }

        /***
         * Gets the elapsed time in milliseconds.
         * @return The current time duration.
         */
        public int getCurrentDuration() {
            Date now = new Date();
            long currentTime = now.getTime();
            // Measured from startTime, which only startTimeoutTimer sets.
            return (int)(currentTime - startTime);

        }

        public long getStartTime (){
            return startTime;
        }

        public void setOwner(AdZoneLoaderTask owner) {
            this.owner = owner;
        }

        public void startTimeoutTimer(long milliseconds) {
            this.startTime = new Date().getTime();

            timeoutTimer = new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.onLoadingTimeoutReached();
                            }
                        });
                    }
                }
            };

            this.timer.schedule(timeoutTimer, milliseconds);
        }

        public void startTimerForAdapter(final AdAdapter adapter, long milliseconds) {
            TimerTask loadTimer = new TimerTask() {
                @Override
                public void run() {
                    if(owner != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An expired adapter takes the same path as a reported failure,
                                // with PROVIDER_TIMED_OUT as the error.
                                owner.onAdFailedToLoad(adapter, AdapterLoadError.PROVIDER_TIMED_OUT);
                            }
                        });
                    }
                }
            };
            loadTimers.put(adapter, loadTimer);
            this.timer.schedule(loadTimer, milliseconds);
        }

        public void cancelTimerForAdapter(AdAdapter adapter) {
            // Does nothing when the adapter has no pending timer, for example after it was already
            // cancelled.
            TimerTask loadTimer = loadTimers.remove(adapter);
            if (loadTimer != null) {
                loadTimer.cancel();
            }
        }
    }
}
