/*
 * Also gets the INTERNAL_ events, which the locator hands only to this method.
 */
package com.zalvebex.as;

import java.util.List;

public interface AerServInternalEventListener extends AerServEventListener {
	void onAerServInternalEvent(AerServEvent event, List<Object> args);
}
