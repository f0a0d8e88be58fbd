/*
 * Delays work on the main thread through ThreadPool; a delay of 0 or less on the main thread runs
 * inline, and remove cancels only posts that have not yet run.
 */
package com.android.absbase.utils.task;

import com.android.absbase.utils.thread.ThreadPool;

/** Posts work to the main thread after a delay. */
public final class TaskScheduler {
    private TaskScheduler() {
    }

    public static void postDelayed(Runnable r, long delayMs) {
        ThreadPool.runOnMain(r, delayMs);
    }

    public static void remove(Runnable r) {
        ThreadPool.removeOnMain(r);
    }
}
