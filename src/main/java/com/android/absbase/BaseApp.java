package com.android.absbase;

import android.content.Context;

/** Another name for the application context held by {@link ContextHolder}. */
public final class BaseApp {
    private BaseApp() {
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }
}
