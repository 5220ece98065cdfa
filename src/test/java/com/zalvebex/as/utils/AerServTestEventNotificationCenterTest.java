/*
 * Checks that AerServTestEventNotificationCenter passes a fired advertiser event to an added
 * listener, with the "ev" value as the event name and the whole map as parameters. It also checks
 * that removeAllListeners stops any further delivery. A blocking queue lets the test wait for
 * delivery with a timeout.
 */
package com.zalvebex.as.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AerServTestEventNotificationCenterTest {

    @Test
    public void anAddedListenerGetsTheAdvertiserEvent() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        AerServTestEventNotificationCenter.addListener(new AerServTestEventListener() {
            @Override
            public void onAdvertiserEvent(String event, Map<String, String> params) {
                received.add(event + " " + params);
            }
        });

        AerServTestEventNotificationCenter.fireAdvertiserEvent(Collections.singletonMap("ev", "click"));

        // The expected text is the event name, a space, then the map's toString, for example click
        // {ev=click}.
        assertEquals("click {ev=click}", received.poll(5, TimeUnit.SECONDS));
        AerServTestEventNotificationCenter.removeAllListeners();
        AerServTestEventNotificationCenter.fireAdvertiserEvent(Collections.singletonMap("ev", "view"));
        // Receiving nothing within 200 ms is taken to mean no listener was called. A delivery
        // later than that window would go unnoticed.
        assertTrue(received.poll(200, TimeUnit.MILLISECONDS) == null);
    }
}
