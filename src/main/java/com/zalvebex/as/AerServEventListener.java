/*
 * Gets each non-internal event fired for its controller, with the event's arguments.
 */
package com.zalvebex.as;

import java.util.List;

public interface AerServEventListener {
	void onAerServEvent(AerServEvent event, List<Object> args);
}
