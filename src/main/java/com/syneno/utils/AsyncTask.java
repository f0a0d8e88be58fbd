/*
 * A subclass of the platform AsyncTask that re-exports its thread pool executor and adds
 * execute(executor, params), a short name that simply calls executeOnExecutor.
 */
package com.syneno.utils;

import java.util.concurrent.Executor;

/** The platform AsyncTask, with its thread pool executor and execute(executor, params). */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

    @SafeVarargs
    public final android.os.AsyncTask<Params, Progress, Result> execute(Executor exec, Params... params) {
        return executeOnExecutor(exec, params);
    }
}
