// Stand-in for the outside stats SDK's event tracker: another name for com.analytics.EventTracker;
// records nothing remote.
package com.stats;

public final class EventTracker {
    private EventTracker() {
    }

    public static void track(String event, String... keyValues) {
        com.analytics.EventTracker.track(event, keyValues);
    }
}
