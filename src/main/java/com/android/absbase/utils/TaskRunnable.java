/*
 * A Runnable with a fixed thread type whose execute runs it with no delay through ThreadPool.run,
 * inline when already on the main thread.
 */
package com.android.absbase.utils;

import com.android.absbase.utils.thread.ThreadPool;

/** A task that knows its thread: type 1 = main thread, anything else = background. */
public abstract class TaskRunnable implements Runnable {
    private final int type;

    public TaskRunnable(int type) {
        this.type = type;
    }

    public void execute() {
        ThreadPool.run(this, 0L, type);
    }
}
