package com.zalvebex.as.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Event aggregator for advertiser test events.
 */
public class AerServTestEventNotificationCenter {
    /**
     * Every access goes through a lock on this list; reading it without one could race with adding
     * or removing listeners.
     */
    private static List<AerServTestEventListener> listeners = new ArrayList<AerServTestEventListener>();

    /**
     * Adds a listener for advertiser test events
     */
    public static void addListener(AerServTestEventListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    /**
     * Notifies a snapshot of the listeners on a background thread
     */
    public static void fireAdvertiserEvent(final Map<String, String> params) {
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners without deadlock or ConcurrentModificationException.
        final List<AerServTestEventListener> listenersCopy = new ArrayList<AerServTestEventListener>();
        synchronized (listeners) {
            listenersCopy.addAll(listeners);
        }
        // Every call starts a new thread, so separate events may reach listeners in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One try wraps the whole loop, so an exception from one listener means the
                // listeners after it are not called for that event.
                try {
                    for (AerServTestEventListener listener: listenersCopy) {
                        listener.onAdvertiserEvent(params.get("ev"), params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }     }).start();

    }

    /**
     * Removes all of the listeners for advertiser test events
     */
    public static void removeAllListeners() {
        synchronized (listeners)  {
            listeners.clear();
        }

    }

    /**
     * Removes a specific listener for advertiser test events
     */
    public static void removeListener(AerServTestEventListener listener) {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }
}
