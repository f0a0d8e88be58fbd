package com.android.absbase.helper.log;

/** Another name for {@link Logger}. */
public final class LogHelper {
    private LogHelper() {
    }

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }
}
