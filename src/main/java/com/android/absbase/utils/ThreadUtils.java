package com.android.absbase.utils;

import com.android.absbase.utils.thread.ThreadPool;

/** Another name for {@link ThreadPool#run}: thread 1 = main thread, 2 = background. */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void execute(Runnable r, long delayMs, int thread) {
        ThreadPool.run(r, delayMs, thread);
    }
}
