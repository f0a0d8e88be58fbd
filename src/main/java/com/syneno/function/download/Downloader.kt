/*
 * Queues file downloads on the shared DownloadManager and returns the task it built for each one.
 * downloadToCache saves the file into the app's cache directory, naming it after the URL or, when
 * no name can be taken from the URL, after the current time in milliseconds. It wraps the callback
 * so that progress and completion are logged. download takes a directory and file name from the
 * caller, passes false as an extra enqueue argument, and forwards events unchanged. Both wrappers
 * accept a null callback.
 */
package com.syneno.function.download

import com.android.absbase.ContextHolder
import com.android.absbase.helper.log.Logger
import com.android.absbase.utils.StorageUtils
import com.android.absbase.utils.UrlUtils
import com.syneno.function.downloadcore.DownloadCallback
import com.syneno.function.downloadcore.DownloadManager
import com.syneno.function.downloadcore.DownloadTask

@Suppress("unused")
object Downloader {

    private val TAG = Downloader::class.java.name
    /**
     * Resolved once, when the object is first used, and shared by every cache download.
     */
    private val cacheDir = StorageUtils.getDirectory(ContextHolder.getContext(), "", true)

    fun downloadToCache(url: String, callback: DownloadCallback? = null): DownloadTask {
        // A URL without a file name gets a name made of the current time's milliseconds, so two
        // such downloads started in the same millisecond share a name.
        val fileName = UrlUtils.getFileName(url) ?: System.currentTimeMillis().toString()
        val taskInfo = DownloadTask(url, cacheDir, fileName)
        DownloadManager.getInstance().enqueue(taskInfo, LoggingDownloadCallback(callback))
        // The returned task is the same object handed to the manager.
        return taskInfo
    }

    fun download(
        url: String,
        fileName: String,
        dir: String,
        callback: DownloadCallback?
    ): DownloadTask {
        val taskInfo = DownloadTask(url, dir, fileName)
        // Unlike downloadToCache, this uses the three-argument enqueue with false.
        DownloadManager.getInstance().enqueue(taskInfo, ForwardingDownloadCallback(callback), false)
        return taskInfo
    }

    /**
     * Passes each event through as it is, and with a null callback every event is dropped.
     */
    private class ForwardingDownloadCallback(private val callback: DownloadCallback?) : DownloadCallback {
        override fun onStart() {
            callback?.onStart()
        }

        override fun onResume(offset: Long) {
            callback?.onResume(offset)
        }

        override fun onProgress(downloaded: Long, total: Long) {
            callback?.onProgress(downloaded, total)
        }

        override fun onTaskCreated(taskInfo: DownloadTask) {
            callback?.onTaskCreated(taskInfo)
        }

        override fun onComplete(taskInfo: DownloadTask) {
            callback?.onComplete(taskInfo)
        }

        override fun onError(exception: Exception) {
            callback?.onError(exception)
        }
    }

    /**
     * Forwards like ForwardingDownloadCallback, and also writes debug logs for progress and for
     * the completed file's name, even when the callback is null.
     */
    private class LoggingDownloadCallback(private val callback: DownloadCallback?) : DownloadCallback {
        override fun onStart() {
            callback?.onStart()
        }

        override fun onResume(offset: Long) {
            callback?.onResume(offset)
        }

        override fun onProgress(downloaded: Long, total: Long) {
            Logger.debug(
                TAG,
                "download progress: $downloaded / $total"
            )
            callback?.onProgress(downloaded, total)
        }

        override fun onTaskCreated(taskInfo: DownloadTask) {
            callback?.onTaskCreated(taskInfo)
        }

        override fun onComplete(taskInfo: DownloadTask) {
            Logger.debug(
                TAG,
                "download completed: ${taskInfo.getFileName()}"
            )
            callback?.onComplete(taskInfo)
        }

        override fun onError(exception: Exception) {
            callback?.onError(exception)
        }
    }
}
