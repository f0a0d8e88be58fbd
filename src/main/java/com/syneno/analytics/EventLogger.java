/*
 * Passes event names unchanged to EventTracker.track, giving app code one logging entry point.
 */
package com.syneno.analytics;

import com.analytics.EventTracker;

/** The app's event logger: hands a bare event to the analytics tracker. */
public final class EventLogger {
    private EventLogger() {
    }

    public static void logEvent(String event) {
        EventTracker.track(event);
    }
}
