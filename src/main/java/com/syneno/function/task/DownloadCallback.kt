/*
 * Adapts the download core's callback to success and failure terms. Implementers write onSuccess,
 * onFailure, onTick and onFinish, while onTaskCreated and onResume default to doing nothing.
 */
package com.syneno.function.task

import com.syneno.function.downloadcore.DownloadTask

/**
 * Download callback in success/failure terms: completion is reported as onSuccess then onFinish,
 * an error as onFailure.
 */
interface DownloadCallback : com.syneno.function.downloadcore.DownloadCallback {
    fun onSuccess(taskInfo: DownloadTask)

    fun onFailure(e: Exception)

    fun onTick(millis: Long)

    fun onFinish(taskInfo: DownloadTask)

    override fun onTaskCreated(task: DownloadTask) {}

    override fun onResume(offset: Long) {}

    override fun onComplete(task: DownloadTask) {
        // onSuccess always runs before onFinish. After an error only onFailure runs, never
        // onFinish.
        onSuccess(task)
        onFinish(task)
    }

    override fun onError(exception: Exception) {
        onFailure(exception)
    }
}
