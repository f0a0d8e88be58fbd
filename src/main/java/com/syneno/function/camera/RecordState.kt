/*
 * Keeps the screen's state in process-wide fields and turns requests into broadcasts; setState
 * only stores a value and sends nothing.
 */
package com.syneno.function.camera

import android.os.Handler
import android.os.Looper
import com.syneno.function.camera.broadcast.RecordStateBroadCastReceive

/**
 * Recording state of the camera screen (0 idle, 1 recording) and the requests that reach the screen as
 * [RecordStateBroadCastReceive] broadcasts.
 */
object RecordState {
    private const val IDLE = 0
    private const val RECORDING = 1
    /**
     * A picture type, unrelated to RECORDING despite having the same value.
     */
    private const val TYPE_PICTURE = 1

    private var state = IDLE
    private var progress = 0
    /**
     * A main-thread handler, so a delayed start is sent from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun getState(): Int = state

    fun setState(state: Int) {
        this.state = state
    }

    fun setProgress(progress: Int) {
        this.progress = progress
    }

    /** Asks for a picture; path may name its file (null leaves it to the screen). */
    fun requestTakePicture(path: String?) {
        RecordStateBroadCastReceive.sendTakePictureState(path, TYPE_PICTURE)
    }

    /** Asks to start recording after delayMs. */
    fun requestRecord(delayMs: Long) {
        // The start is only scheduled; several calls schedule several starts.
        handler.postDelayed({ RecordStateBroadCastReceive.sendRecorderState(RECORDING) }, delayMs)
    }

    /** Drops a pending start and asks to stop recording. */
    fun stopRecord() {
        // Removes every pending message on this handler, so any scheduled start is dropped before
        // the stop is sent.
        handler.removeCallbacksAndMessages(null)
        RecordStateBroadCastReceive.sendRecorderState(IDLE)
    }
}
