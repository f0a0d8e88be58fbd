/*
 * Runs the face search on a background thread and reports back on the main thread. doInBackground
 * returns either FaceLandmarks or an Int error code, and onPostExecute tells the two apart by
 * type.
 */
package com.syneno.function.camera.face.detect

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import com.android.absbase.ContextHolder
import com.syneno.function.camera.face.FaceDetector
import com.syneno.function.camera.outline.FaceLandmarks

/**
 * Looks for a face in a picture off the main thread: execute(path) or execute(bitmap). The face found is kept by
 * [FaceDetector] for the ageing effect.
 */
class FaceDetectTask(private val callback: FaceDetectCallback) : AsyncTask<Any, Void, Any>() {

    override fun doInBackground(vararg params: Any): Any = try {
        val source = params.firstOrNull()
        // A Bitmap is used as it is and a String is decoded as a file path. Any other argument, no
        // argument at all, or a file that cannot be decoded gives null and so ERROR_READ.
        val picture = source as? Bitmap ?: (source as? String)?.let { BitmapFactory.decodeFile(it) }
        if (picture == null) ERROR_READ
        else FaceDetector.getInstance(ContextHolder.getContext()).detect(picture) ?: ERROR_NO_FACE
    } catch (e: Exception) {
        // Any exception from decoding or detecting becomes ERROR_UNKNOWN, so onPostExecute always
        // receives a non-null result.
        ERROR_UNKNOWN
    }

    override fun onPostExecute(result: Any) {
        // An Int can only be an error code here, because detect returns FaceLandmarks or null,
        // never an Int.
        if (result is Int) callback.onFailed(result)
        else callback.onSuccess(result as FaceLandmarks)
    }

    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_READ = 2
        const val ERROR_NO_FACE = 3
    }
}
