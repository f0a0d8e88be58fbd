/*
 * log is a static pass-through that forwards its three strings unchanged to EventTracker.track.
 */
package com.syneno.stats;

import com.analytics.EventTracker;

/** The app's event logger: hands the event with its category and value to the analytics tracker. */
public final class EventLogger {
    private EventLogger() {
    }

    public static void log(String event, String category, String value) {
        EventTracker.track(event, category, value);
    }
}
