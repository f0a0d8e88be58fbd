package com.android.absbase.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.absbase.ContextHolder;

/**
 * Shows a short toast from any thread. Callers reach it as a static (ToastUtils.show) and through
 * the INSTANCE / Companion / instance fields, which all name this one helper.
 */
public final class ToastUtils {
    public static final ToastUtils INSTANCE = new ToastUtils();
    public static final ToastUtils Companion = INSTANCE;
    public static final ToastUtils instance = INSTANCE;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void show(String text) {
        MAIN.post(() -> Toast.makeText(ContextHolder.getContext(), text, Toast.LENGTH_SHORT).show());
    }
}
