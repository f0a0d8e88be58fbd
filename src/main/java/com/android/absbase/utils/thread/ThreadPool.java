/*
 * Routes Runnables to the main looper or a shared cached pool, either at once or after a delay.
 * Delayed background work is timed on the main handler and then handed to the pool.
 */
package com.android.absbase.utils.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work on the main thread or on a shared background pool, at once or after a delay. */
public final class ThreadPool {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Creates threads as needed and reuses idle ones.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static void runOnMain(Runnable r) {
        runOnMain(r, 0L);
    }

    public static void runOnMain(Runnable r, long delayMs) {
        // Runs inline only with no delay while already on main; otherwise it posts, clamping a
        // negative delay to 0.
        if (delayMs <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.postDelayed(r, Math.max(0L, delayMs));
        }
    }

    public static void removeOnMain(Runnable r) {
        // Removes pending posts of this exact Runnable instance.
        MAIN.removeCallbacks(r);
    }

    public static void execute(Runnable r) {
        POOL.execute(r);
    }

    public static void execute(Runnable r, long delayMs) {
        if (delayMs <= 0) {
            POOL.execute(r);
        } else {
            // The wrapper lambda is a new object, so removeOnMain(r) cannot cancel this delayed
            // run.
            MAIN.postDelayed(() -> POOL.execute(r), delayMs);
        }
    }

    /** thread: 1 = main thread, anything else = background. */
    public static void run(Runnable r, long delayMs, int thread) {
        // Only the value 1 means the main thread.
        if (thread == 1) {
            runOnMain(r, delayMs);
        } else {
            execute(r, delayMs);
        }
    }
}
