// Stand-in for the outside analytics SDK's event tracker (event package): another name for
// com.analytics.EventTracker; records nothing remote.
package com.analytics.event;

public final class EventTracker {
    private EventTracker() {
    }

    public static void track(String event, String[] keyValues) {
        com.analytics.EventTracker.track(event, keyValues);
    }

    public static void logEvent(String event, String... keyValues) {
        com.analytics.EventTracker.track(event, keyValues);
    }
}
