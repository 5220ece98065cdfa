/*
 * Keeps one process-wide map from controller id to its listeners. register appends under the map's
 * lock and creates the list on first use. fireEvent copies the list under that lock before calling
 * out. A listener may therefore register another one during a call; the new one gets only later
 * events.
 */
package com.zalvebex.as.controller.listener;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.AerServEventListener;
import com.zalvebex.as.AerServInternalEventListener;
import com.zalvebex.as.utils.AerServLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The listeners of each controller, by controller id.
 */
public class AerServEventListenerLocator {

	private static final String LOG_TAG = AerServEventListenerLocator.class.getName();

	private static final Map<String, List<AerServEventListener>> listeners = new HashMap<String, List<AerServEventListener>>();

	public static void register(String controllerId, AerServEventListener listener) {
		synchronized (listeners) {
			List<AerServEventListener> controllerListeners = listeners.get(controllerId);
			if (controllerListeners == null) {
				controllerListeners = new ArrayList<AerServEventListener>();
				listeners.put(controllerId, controllerListeners);
			}
			// Duplicates are kept, so a listener registered twice is called twice per event, and
			// nothing here removes one.
			controllerListeners.add(listener);
		}
	}

	/**
	 * Calls the controller's listeners outside the lock, each on its own, so that one that throws
	 * does not keep the event from the others.
	 */
	public static void fireEvent(String controllerId, AerServEvent event, Object... args) {
		List<AerServEventListener> controllerListeners = new ArrayList<AerServEventListener>();
		synchronized (listeners) {
			// An id with no registrations leaves the copy empty, so the event reaches no one.
			if (listeners.containsKey(controllerId)) {
				controllerListeners.addAll(listeners.get(controllerId));
			}
		}
		List<Object> argList = Arrays.asList(args);
		// Internal events are told apart by the enum name's prefix, so a new INTERNAL_ constant is
		// routed the same way with no change here.
		boolean internal = event.name().startsWith("INTERNAL_");
		for (AerServEventListener listener : controllerListeners) {
			try {
				if (!internal) {
					listener.onAerServEvent(event, argList);
				} else if (listener instanceof AerServInternalEventListener) {
					((AerServInternalEventListener) listener).onAerServInternalEvent(event, argList);
				}
			} catch (Exception e) {
				AerServLog.e(LOG_TAG, "Exception caught", e);
			}
		}
	}
}
