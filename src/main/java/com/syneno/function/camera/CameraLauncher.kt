/*
 * Two paths share one entry point: the age camera is this app's CameraActivity with an extra, and
 * the system capture intent gets a FileProvider Uri for a timestamped JPEG. The path and Uri of
 * that JPEG stay in this object for the caller to read when the result arrives, and each launch
 * overwrites them.
 */
package com.syneno.function.camera

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.syneno.ui.activity.CameraActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Opens a camera for a result: the age camera of this app, or the device's camera app writing a photo to a new
 * file of this app, whose path and Uri are kept for the result.
 */
object CameraLauncher {
    private var lastUri: Uri? = null
    private var lastPath: String? = null

    fun launch(activity: Activity, requestCode: Int, ageCamera: Boolean = false) {
        // No file is made for the age camera, and lastUri and lastPath keep the values from the
        // previous launch.
        if (ageCamera) {
            activity.startActivityForResult(
                Intent(activity, CameraActivity::class.java).putExtra(CameraActivity.EXTRA_AGE_CAMERA, true),
                requestCode
            )
            return
        }
        // Falls back to internal storage when external files are unavailable; mkdirs creates the
        // folder on first use.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        val file = File(dir.apply { mkdirs() }, SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg")
        // The authority must match a provider declared as the package name plus ".fileprovider",
        // or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        lastPath = file.absolutePath
        lastUri = uri
        activity.startActivityForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            requestCode
        )
    }

    fun lastUri(): Uri? = lastUri

    fun lastPath(): String? = lastPath

    /** Publishes the photo taken to the media store. */
    fun handleResult(activity: Activity, uri: Uri) {
        // Only a file: Uri has a path to scan; any other scheme does nothing.
        uri.path?.takeIf { uri.scheme == "file" }?.let {
            MediaScannerConnection.scanFile(activity, arrayOf(it), arrayOf("image/jpeg"), null)
        }
    }
}
