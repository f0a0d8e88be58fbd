package com.android.absbase;

import android.content.Context;

/** Short name under which some callers reach the application context held by {@link ContextHolder}. */
public final class w {
    private w() {
    }

    public static Context w() {
        return ContextHolder.getContext();
    }
}
