/*
 * A blank activity with a translucent status bar that asks for one runtime permission chosen by an
 * int extra and reports the outcome to CameraPermissionHelper. Code 1000 asks for CAMERA and 1001
 * for RECORD_AUDIO. When the permission is already held, onPermissionsGranted is called directly;
 * otherwise PermissionCompat's helper shows the rationale and requests it, and its callbacks reach
 * onPermissionsGranted or onPermissionsDenied, each of which finishes.
 */
package com.syneno.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.android.permissions.compat.PermissionCallbacks
import com.android.permissions.compat.PermissionCompat
import com.syneno.R
import com.syneno.function.camera.CameraPermissionHelper

/**
 * 统一处理权限请求的Activity
 */
class PermissionRequestActivity : Activity(), PermissionCallbacks {
    private val permissionHelper = PermissionCompat.getHelper()
    private val permissions = ArrayList<String>()
    /**
     * Read from the launching intent with 1000 as default; the callbacks switch on this field, not
     * on the code the helper passes them.
     */
    private var requestCode = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestCode = intent.getIntExtra("asdwuhzcsd", 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setContentView(View(this))

        when (requestCode) {
            1000 -> {
                permissions.add(0, Manifest.permission.CAMERA)
                requestPermissionIfNeeded(R.string.permission_camera)
            }

            1001 -> {
                permissions.add(0, Manifest.permission.RECORD_AUDIO)
                requestPermissionIfNeeded(R.string.permission_audio)
            }

            else -> {
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun showPermissionRationale(resId: Int) {
        val message = this@PermissionRequestActivity.resources.getString(resId)
        // The helper request code is fixed at 2, the same value requestPermissionIfNeeded passes
        // when no request is needed.
        permissionHelper.requestPermissions(this, message, 2, *permissions.toTypedArray<String>())
    }

    override fun onPermissionsDenied(code: Int, list: List<String>) {
        // 检测是否需要显示权限设置提示
        if (permissionHelper.isPermanentlyDenied(this, *permissions.toTypedArray<String>())) {
            permissionHelper.showSettingsDialog(this)
        }
        // Only a denial for 1001 is reported; a denied camera request just finishes without
        // notifying.
        when (requestCode) {
            1001 -> {
                CameraPermissionHelper.onAudioPermissionChanged(denied = true)
            }
            else -> {
            }
        }
        finish()
    }

    override fun onPermissionsGranted(code: Int, list: List<String>) {
        when (requestCode) {
            1000 -> {
                // Granted state is checked again for the stored list before CameraPermissionHelper
                // is told.
                if (permissionHelper.hasPermissions(this, *permissions.toTypedArray<String>()))
                    CameraPermissionHelper.setCameraPermissionGranted(true)
            }

            1001 -> {
                if (permissionHelper.hasPermissions(this, *permissions.toTypedArray<String>()))
                    CameraPermissionHelper.onAudioPermissionChanged()
            }

            else -> {
            }
        }
        finish()
    }

    private fun requestPermissionIfNeeded(resId: Int) {
        if (!permissionHelper.hasPermissions(this, *permissions.toTypedArray<String>())) {
            showPermissionRationale(resId)
        } else {
            onPermissionsGranted(2, permissions)
        }
    }

    companion object Launcher {
        fun start(context: Context, requestCode: Int) {
            val intent = Intent(context, PermissionRequestActivity::class.java)
            // NEW_TASK is added only for an Application context; an Activity context launches into
            // its own task.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("asdwuhzcsd", requestCode)
            context.startActivity(intent)
        }
    }
}
