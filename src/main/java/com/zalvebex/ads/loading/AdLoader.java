package com.zalvebex.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.data.AdZone;

import java.util.HashSet;

/**
 * Loads one zone at a time. Other requests wait in a priority queue, and the next one starts when
 * the current zone finishes.
 */
public class AdLoader implements AdZoneLoaderTask.Listener {

    /**
     * The default is 10 * 1000 = 10000 ms per zone. It can be changed with setGlobalTimeout.
     */
    private final static int DEFAULT_ZONE_LOAD_TIME = 10 * 1000;
    private final static int MAX_CONCURRENT_LOADS = 3;

    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdZoneLoaderTask.Factory mTaskFactory;
    private final PrioritizedLoadReasonQueue mQueue;
    private int mGlobalTimeout = DEFAULT_ZONE_LOAD_TIME; // loading timeout in millis
    @Nullable
    private AdZoneLoaderTask mCurrentTask;
    @Nullable
    private Listener mListener;

    public AdLoader(@NonNull AdAdapterCollection adapters,
                    @NonNull AdZoneLoaderTask.Factory factory,
                    @NonNull PrioritizedLoadReasonQueue queue) {
        mAdAdapterCollection = adapters;
        mTaskFactory = factory;
        mQueue = queue;
    }

    @Nullable
    public AdZoneLoaderTask getCurrentTask() {
        return mCurrentTask;
    }

    public synchronized void loadZone(@NonNull AdZone zone, @NonNull LoadReason loadReason) {
        if (mCurrentTask != null) {
            if (mCurrentTask.getAdZone().equals(zone)) {
                // we're currently loading this zone, so upgrade it's priority (if applicable) but don't cancel it or anything like that
                mCurrentTask.upgradeLoadReason(loadReason);
                return;
            } else if (mCurrentTask.getLoadReason().getPriority() > loadReason.getPriority()) {
                // the currently loading task is higher priority than this one, so just queue this task
                mQueue.add(zone, loadReason);
                return;
            } else {
                // the current task is loading a different zone, so put the current task back in the queue and cancel it
                mQueue.add(mCurrentTask.getAdZone(), mCurrentTask.getLoadReason());
                mCurrentTask.cancel();
            }
        }

        // A disabled zone is reported as finished at once. No task is created, so the queue keeps
        // draining.
        if (!zone.enabled) {
            loaderFinished(zone, new AdLoadResult(false, 0, FuseCheckAdError.CHECKAD_WATERFALL_DISABLED, new HashSet<TimestampedVastError>()));
            return;
        }


        // now create a new AdZoneLoaderTask because the one we were using is no longer appropriate
        mCurrentTask = mTaskFactory.newAdZoneLoaderTask(zone, mAdAdapterCollection.getAdaptersForZone(zone), MAX_CONCURRENT_LOADS, mGlobalTimeout, loadReason, this);
        mCurrentTask.start();
    }

    @Override
    public void loaderFinished(AdZone zone, AdLoadResult loadResult) {
        // This must be cleared before the listener runs and before the next zone is popped.
        // Otherwise loadZone would treat the finished task as still active.
        mCurrentTask = null; // task is complete, so set our current loader to null
        if (mListener != null) {
            mListener.didFinishLoadingAdZone(zone, loadResult);
        }
        // now get next task from the queue and load it
        PrioritizedLoadReasonQueue.QueuedZone nextZone = mQueue.pop();
        if (nextZone != null) {
            // This recurses through loadZone. A disabled zone finishes at once and pops the next
            // one in turn.
            loadZone(nextZone.adZone, nextZone.loadReason);
        }
    }

    public void setGlobalTimeout(int milliseconds) {
        mGlobalTimeout = milliseconds;
    }

    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void didFinishLoadingAdZone(AdZone zone, AdLoadResult loadResult);
    }
}
