/*
 * Posts every toast to the main looper, so it appears on a later pass even when called from the
 * main thread; the held context is read when the post runs.
 */
package com.android.absbase.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.absbase.ContextHolder;

/** Shows a short toast from any thread. */
public final class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void show(String text) {
        MAIN.post(() -> Toast.makeText(ContextHolder.getContext(), text, Toast.LENGTH_SHORT).show());
    }
}
