/*
 * Holds the chosen follow-up action between setAction and the later execute or onFinish, which
 * both log it through SaveLogger; the started flag gates only execute.
 */
package com.syneno.helper;

import com.android.absbase.utils.TaskRunnable;
import com.syneno.logging.SaveLogger;

/**
 * Runs what follows a save in an editor. setAction names it (ACTION_SHARE or ACTION_EXIT),
 * execute runs the share task, and onFinish logs how the editor was left. Tasks are run only
 * between start and release.
 */
public class SaveActionHelper {
    public static final int ACTION_SHARE = 2;
    public static final int ACTION_EXIT = 8;

    /**
     * This is 0 until setAction is called, so a log line shows action 0 if none was set.
     */
    private int action;
    private boolean started;

    public void start() {
        started = true;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void execute(TaskRunnable task, String tag) {
        // A call before start, after release or with a null task does nothing, not even logging.
        if (started && task != null) {
            SaveLogger.logAction(tag, action);
            task.execute();
        }
    }

    /**
     * The editor closed without handing a task on; result may be null.
     */
    public void onFinish(Object result) {
        SaveLogger.logAction(result == null ? null : result.toString(), action);
    }

    public void release() {
        started = false;
    }
}
