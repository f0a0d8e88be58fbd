/*
 * Writes single logcat lines at debug, warn or error level under a caller's tag or the default
 * one.
 */
package com.android.absbase.helper.log;

import android.util.Log;

/** Thin logcat wrapper; every call writes one log line. */
public final class Logger {
    private static final String DEFAULT_TAG = "absbase";

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        // The message is the throwable's own toString, and the stack trace follows it.
        Log.e(DEFAULT_TAG, String.valueOf(t), t);
    }
}
