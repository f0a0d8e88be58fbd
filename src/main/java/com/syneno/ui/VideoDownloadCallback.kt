/*
 * Plays a guide video once Downloader reports success and cleans up on failure; the other
 * callbacks do nothing.
 */
package com.syneno.ui

import android.widget.VideoView

import com.android.absbase.utils.FileUtils
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.task.DownloadCallback
import com.syneno.function.downloadcore.DownloadTask

import java.io.File

class VideoDownloadCallback(private val view: VideoView?, private val bean: TutorialLocalDataBean) : DownloadCallback {
    override fun onStart() {}

    override fun onSuccess(taskInfo: DownloadTask) {
        view?.setVideoPath(bean.path)
        view?.start()
    }

    override fun onFailure(e: Exception) {
        // A failed download may leave a partial file at bean.path. Deleting it stops the next bind
        // from treating that file as playable.
        val file = File(bean.path)
        if (file.exists()) FileUtils.delete(file)
        view?.stopPlayback()
    }

    override fun onTick(millis: Long) {}

    override fun onProgress(downloaded: Long, total: Long) {}

    override fun onFinish(taskInfo: DownloadTask) {}
}
