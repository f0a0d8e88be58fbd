/*
 * Keeps one process-wide Context in a static field so code with no Context of its own can still
 * reach resources, preferences and system services.
 */
package com.android.absbase;

import android.content.Context;

/**
 * Holds the application context for code that has no Context at hand (static fields, singletons).
 * Set by the Application in its constructor-time attach, before any activity or static init runs.
 */
public final class ContextHolder {
    private static Context context;

    private ContextHolder() {
    }

    public static void setContext(Context ctx) {
        // Stores the application context when the given context has one, so an activity passed in
        // is not kept alive; otherwise it keeps ctx itself.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isReady() {
        return context != null;
    }

    public static String getPackageName() {
        // Reads the stored context directly, so setContext must have run first; isReady tells
        // whether it has.
        return context.getPackageName();
    }
}
