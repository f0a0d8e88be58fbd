// Stand-in for the outside tracking SDK's event tracker: another name for com.analytics.EventTracker;
// records nothing remote.
package com.tracking;

public final class EventTracker {
    private EventTracker() {
    }

    public static void logEvent(String event, String[] keyValues) {
        com.analytics.EventTracker.track(event, keyValues);
    }
}
