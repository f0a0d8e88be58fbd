package com.android.absbase;

import android.content.Context;

/** Another name for the application context held by {@link ContextHolder}. */
public final class AbsBase {
    private AbsBase() {
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }

    public static boolean isReady() {
        return ContextHolder.isReady();
    }
}
