package com.zalvebex.as.utils;

import java.util.Map;

/**
 * Listens for advertiser test events
 */
public interface AerServTestEventListener {
    /**
     * event is the "ev" entry of params and is null when that key is absent.
     */
    void onAdvertiserEvent(String event, Map<String, String> params);
}
