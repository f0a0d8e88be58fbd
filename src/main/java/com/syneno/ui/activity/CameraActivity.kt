/*
 * The camera permission is requested only when the container holds no fragment, and showCamera
 * adds CameraFragment from that request's callback. onResume closes the screen when it returns
 * with no fragment and no camera permission, and key presses and activity results go to whatever
 * fragment is present.
 */
package com.syneno.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.syneno.R
import com.syneno.function.camera.CameraPermissionHelper
import com.syneno.ui.fragment.CameraFragment

/**
 * The camera screen: hosts [CameraFragment] once the camera may be used, and hands it keys and results that come
 * to the activity.
 */
class CameraActivity : AppCompatActivity() {

    interface OnKeyEventListener {
        fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    }

    /**
     * The fragment is looked up on every access, so it is null before showCamera commits and
     * whenever the camera was refused.
     */
    private val fragment get() = supportFragmentManager.findFragmentById(R.id.camera_container) as? CameraFragment
    /**
     * This keeps the first onResume, which follows onCreate before any answer, from closing the
     * screen.
     */
    private var resumedBefore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // After a recreation the fragment manager restores the fragment, so the permission is not
        // requested again.
        if (fragment == null) CameraPermissionHelper.request(this) { showCamera() }
    }

    override fun onResume() {
        super.onResume()
        // Back from the camera request with the camera still refused: there is nothing to show, so the screen closes.
        if (resumedBefore && fragment == null && !CameraPermissionHelper.granted(this, Manifest.permission.CAMERA)) {
            finish()
        }
        resumedBefore = true
    }

    private fun showCamera() {
        // The callback may come after the screen started finishing; commitAllowingStateLoss avoids
        // an exception if the state was already saved.
        if (isFinishing || supportFragmentManager.isDestroyed) return
        val camera = CameraFragment().apply {
            // The fragment reads the mode from its arguments under enter_age_camera, copied from
            // the intent extra; the value is false when the extra is absent.
            arguments = Bundle().apply { putBoolean("enter_age_camera", intent.getBooleanExtra(EXTRA_AGE_CAMERA, false)) }
        }
        supportFragmentManager.beginTransaction().replace(R.id.camera_container, camera).commitAllowingStateLoss()
    }

    /**
     * The fragment sees the key first; the activity's default handling runs only when the fragment
     * returns false or is absent.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        fragment?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The companion is named companion, so Java code calls CameraActivity.companion.start.
     */
    companion object companion {
        const val EXTRA_AGE_CAMERA = "extra_age_camera"

        /** entrance names the screen that opens the camera; ageCamera opens it in face (age) mode. */
        fun start(context: Context, entrance: String?, ageCamera: Boolean) {
            val intent = Intent(context, CameraActivity::class.java)
                .putExtra(EXTRA_AGE_CAMERA, ageCamera)
                .putExtra("entrance", entrance)
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
