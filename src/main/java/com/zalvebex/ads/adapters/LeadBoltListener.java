/*
 * Fans out Leadbolt AppTracker module callbacks to every registered adapter, since the tracker
 * takes a single module listener. Each adapter then filters by its own location and state.
 * onModuleCached is re-posted to the main thread, while the other callbacks run on whatever thread
 * the tracker calls them from.
 */
package com.zalvebex.ads.adapters;

import android.os.Handler;
import android.os.Looper;

import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.log.FuseLog;

import java.util.HashSet;
import java.util.Set;

public class LeadBoltListener implements AppModuleListener {

    private static final String TAG = "LeadBoltListener";

    /**
     * A set, so registering the same adapter twice keeps one entry. Entries are never removed
     * here.
     */
    private Set<AppModuleListener> listeners = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LeadBoltListener() {
    }

    public void addListener(LeadboltAdAdapter listener) {
        this.listeners.add(listener);
    }

    @Override
    public void onMediaFinished(boolean finished) {
        for (AppModuleListener l:listeners) {
            l.onMediaFinished(finished);
        }
    }

    @Override
    public void onModuleCached(final String location) {
        FuseLog.v(TAG, "CACHED: "+location);
        // Cached events are delivered on the main looper, so adapters make their
        // Loading-to-Available move on the UI thread. The location parameter is final so the
        // Runnable can capture it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AppModuleListener l : listeners) {
                    l.onModuleCached(location);
                }
            }
        });
    }

    @Override
    public void onModuleClicked(String location) {
        for (AppModuleListener l:listeners) {
            l.onModuleClicked(location);
        }
    }

    @Override
    public void onModuleClosed(String location) {
        for (AppModuleListener l:listeners) {
            l.onModuleClosed(location);
        }
    }

    @Override
    public void onModuleFailed(String location, String description, boolean isNoFill) {
        for (AppModuleListener l:listeners) {
            l.onModuleFailed(location, description, isNoFill);
        }
    }

    @Override
    public void onModuleLoaded(String location) {
        for (AppModuleListener l:listeners) {
            l.onModuleLoaded(location);
        }
    }
}
