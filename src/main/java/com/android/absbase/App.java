package com.android.absbase;

import android.content.Context;

/** Another name for the application context held by {@link ContextHolder}. */
public final class App {
    private App() {
    }

    public static Context globalContext() {
        return ContextHolder.getContext();
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }
}
