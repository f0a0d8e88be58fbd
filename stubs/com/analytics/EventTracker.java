// Stand-in for the outside analytics SDK's event tracker: records nothing remote, it only writes
// each event with its key/value strings to the log.
package com.analytics;

import android.util.Log;

import java.util.Arrays;

public final class EventTracker {
    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    public static void track(String event, String... keyValues) {
        Log.d(TAG, event + " " + Arrays.toString(keyValues));
    }

    public static void log(String event, String... keyValues) {
        track(event, keyValues);
    }

    public static void logEvent(String event, String... keyValues) {
        track(event, keyValues);
    }
}
