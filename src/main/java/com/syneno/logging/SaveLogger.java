/*
 * Every method builds one message and writes it at info level under the tag SaveLogger.
 */
package com.syneno.logging;

import android.util.Log;

/**
 * Writes the outcome of saves in the editors to the log.
 */
public final class SaveLogger {
    private static final String TAG = "SaveLogger";

    private SaveLogger() {
    }

    public static void logImageSave(boolean success) {
        Log.i(TAG, "image save " + (success ? "ok" : "failed"));
    }

    public static void logVideoSave(boolean success) {
        Log.i(TAG, "video save " + (success ? "ok" : "failed"));
    }

    public static void logAction(String tag, int action) {
        // A null tag prints as the text null, e.g. logAction(null, 8) gives "after save: action 8
        // (null)".
        Log.i(TAG, "after save: action " + action + " (" + tag + ")");
    }
}
