/*
 * A Runnable that carries its own delay and thread choice and hands both to ThreadPool.run; the
 * static schedule routes any Runnable the same way.
 */
package com.android.absbase.utils;

import com.android.absbase.utils.thread.ThreadPool;

/** A task run after a delay on the main thread (thread 1) or in the background. */
public abstract class DelayedTask implements Runnable {
    private final long delayMs;
    /**
     * 1 routes to the main thread; any other value goes to the background pool.
     */
    private final int thread;

    public DelayedTask(long delayMs, int thread) {
        this.delayMs = delayMs;
        this.thread = thread;
    }

    public void schedule() {
        ThreadPool.run(this, delayMs, thread);
    }

    public static void schedule(Runnable r, long delayMs, int thread) {
        ThreadPool.run(r, delayMs, thread);
    }
}
