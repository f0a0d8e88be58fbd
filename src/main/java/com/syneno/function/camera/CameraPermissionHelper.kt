/*
 * Holds one pending action between a request and the answer from PermissionRequestActivity, so
 * only one request is in flight at a time and a newer one replaces the older.
 */
package com.syneno.function.camera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.syneno.ui.activity.PermissionRequestActivity

/**
 * Gets the camera screen its permissions: the camera, then the microphone (for video sound; the screen opens
 * without it when refused). [PermissionRequestActivity] asks and reports back here.
 */
object CameraPermissionHelper {
    private var pending: (() -> Unit)? = null

    /** Runs onReady once the camera may be used, asking for what is missing first. */
    fun request(activity: Activity, onReady: () -> Unit) {
        pending = null
        when {
            !granted(activity, Manifest.permission.CAMERA) -> {
                // Once the camera is granted, request runs again, so the microphone check comes
                // before onReady.
                pending = { request(activity, onReady) }
                PermissionRequestActivity.start(activity, 1000)
            }
            !granted(activity, Manifest.permission.RECORD_AUDIO) -> {
                // onReady runs after the microphone answer, whether it was granted or not.
                pending = onReady
                PermissionRequestActivity.start(activity, 1001)
            }
            else -> onReady()
        }
    }

    fun setCameraPermissionGranted(granted: Boolean) {
        // A denial drops the pending action, so onReady never runs.
        val next = pending.takeIf { granted }
        pending = null
        next?.invoke()
    }

    /**
     * denied is not read; the pending action runs in either case.
     */
    fun onAudioPermissionChanged(denied: Boolean = false) {
        val next = pending
        pending = null
        next?.invoke()
    }

    fun granted(activity: Activity, permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
