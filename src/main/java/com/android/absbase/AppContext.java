package com.android.absbase;

import android.content.Context;

/** Another name for the application context held by {@link ContextHolder}. */
public final class AppContext {
    private AppContext() {
    }

    public static Context get() {
        return ContextHolder.getContext();
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }
}
