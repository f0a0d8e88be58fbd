// Stand-in for the outside install-attribution tracker: records nothing remote, it only writes the
// event and its values to the log.
package com.analytics.core.tracker.attribution;

import android.util.Log;

import java.util.Map;

public final class AttributionTracker {
    private AttributionTracker() {
    }

    public static void logEvent(String event, Map<String, ?> values) {
        Log.d("AttributionTracker", event + " " + values);
    }
}
