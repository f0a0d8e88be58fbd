/*
 * Home screen that opens the edit, camera, crop and collage pickers, settings, billing and a guide
 * video, and gates the camera and the store refresh on storage access. Storage access here means
 * the WRITE_EXTERNAL_STORAGE, CAMERA and RECORD_AUDIO grants plus a readable external storage
 * directory. checkStoragePermission asks for the grants or opens app settings when access is
 * missing, and the permission and billing callbacks retry the store refresh or the request. A
 * successful camera result with request code 3 becomes a one-image collage. The guide video view
 * is inflated lazily and is refreshed or reset by a screen-status listener added in onCreate and
 * removed in onDestroy.
 */
package com.syneno.function.collage.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.Toast
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver
import com.android.absbase.ui.widget.RippleImageView
import com.android.permissions.compat.PermissionCallbacks
import com.android.permissions.compat.PermissionHelper
import com.android.permissions.compat.PermissionHelperFactory
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.app.Base2Activity
import com.syneno.billing.BillingActivity
import com.syneno.function.billing.BillingPresenter
import com.syneno.function.camera.CameraLauncher
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.orientation.BitmapLoader
import com.syneno.function.store.StoreManager
import com.syneno.ui.ItemViewHolder
import com.syneno.ui.PromptHelper
import com.syneno.ui.activity.SettingsActivity
import com.syneno.ui.view.GuideVideoView
import java.io.File

class MainActivity : Base2Activity(), View.OnClickListener, PermissionCallbacks, BillingActivity.ResultListener {
    /**
     * Time in milliseconds of the last back press that showed the exit toast; the start value of 0
     * makes the first press always show the toast.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Stays null until the guide is first shown, because the view comes from a ViewStub that is
     * inflated on demand.
     */
    private var guideVideoView: GuideVideoView? = null


    private lateinit var mIvSetting: ImageView
    private lateinit var mIvCrown: ImageView
    private lateinit var mIvGuide: ImageView
    private lateinit var mIvAgeCamera: RippleImageView
    /**
     * Read from the launch intent in onCreate and cleared in onResume after the prompt has been
     * shown once.
     */
    private var showRatePrompt = false

    private val billingHelper: BillingPresenter = BillingPresenter.getInstance()
    private val permissionHelper: PermissionHelper = PermissionHelperFactory.create()
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    /**
     * Because of the spread, every storage check also requires the camera and audio grants, so a
     * user who granted storage but not the microphone is still asked.
     */
    private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, *cameraPermissions)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Reads the extra under the same key that start writes; a missing intent or extra keeps
        // false.
        showRatePrompt = intent?.getBooleanExtra("check_rg_dkdkfs", showRatePrompt) ?: showRatePrompt
        initViews()
        ScreenStatusBroadcastReceiver.getInstance().addListener(screenStatusListener)
        billingHelper.initBilling(this, false)
    }

    private fun initViews() {
        mIvSetting = findViewById(R.id.iv_setting)!!
        mIvCrown = findViewById(R.id.iv_crown)!!
        mIvGuide = findViewById(R.id.iv_guide)!!
        mIvAgeCamera = findViewById(R.id.iv_age_camera)!!

        mIvSetting.setOnClickListener(this)
        mIvCrown.setOnClickListener(this)
        mIvGuide.setOnClickListener(this)
        mIvAgeCamera.setOnClickListener(this)

        // Each of the four entries reports clicks to this activity, and onClick has one branch for
        // each of these four view ids.
        ItemViewHolder.Factory.create(this, findViewById(R.id.btn_fun_edit), R.string.entrance_edit).apply {
            setOnClickListener(this@MainActivity)
            setImageResource(R.drawable.index_icon_edit)
            setText(R.string.entrance_edit)
        }
        ItemViewHolder.Factory.create(this, findViewById(R.id.btn_fun_camera), R.string.entrance_camera).apply {
            setOnClickListener(this@MainActivity)
            setImageResource(R.drawable.index_icon_camera)
            setText(R.string.entrance_camera)
        }
        ItemViewHolder.Factory.create(this, findViewById(R.id.btn_fun_crop), R.string.entrance_crop).apply {
            setOnClickListener(this@MainActivity)
            setImageResource(R.drawable.index_icon_crop)
            setText(R.string.entrance_crop)
        }
        ItemViewHolder.Factory.create(this, findViewById(R.id.btn_fun_grid), R.string.entrance_collage).apply {
            setOnClickListener(this@MainActivity)
            setImageResource(R.drawable.index_icon_gird)
            setText(R.string.entrance_collage)
        }
    }

    private fun showGuideVideo(show: Boolean) {
        // Inflates the stub only on the first show; after inflation the stub is no longer in the
        // layout, so findViewById would return null and the !! would throw if this ran twice.
        if (guideVideoView == null && show) {
            guideVideoView = findViewById<ViewStub>(R.id.guide_video_view)!!.inflate() as GuideVideoView
            // The cancel button goes through showGuideVideo(false), so the adapter is reset as
            // well as the view being hidden.
            guideVideoView!!.setCancelClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showGuideVideo(false)
                }
            })
        }
        if (show) {
            guideVideoView?.visibility = View.VISIBLE
            guideVideoView?.refreshKeepingPosition()
        } else {
            guideVideoView?.visibility = View.GONE
            guideVideoView?.resetAdapter()
        }
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start, so the billing state is checked again each time the screen comes
        // back.
        refreshBillingState()
        // checkStoragePermission may itself start the permission request or open app settings, so
        // this can prompt on every start until access is given.
        if (checkStoragePermission()) {
            StoreManager.getInstance().refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        if (showRatePrompt) {
            PromptHelper.Prompt().show(this)
            showRatePrompt = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ScreenStatusBroadcastReceiver.getInstance().removeListener(screenStatusListener)
        billingHelper.onUnload()
        guideVideoView?.refreshAdapter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 3 is the request code of the camera opened from the home screen
        if (requestCode == 3 && RESULT_OK == resultCode) {
            // Nothing happens when the launcher has no output URI, even if a path was recorded.
            val outputUri = CameraLauncher.lastUri()
            if (outputUri != null) {
                val croppedFile = CameraLauncher.lastPath()
                // A recorded path takes priority over the URI and is turned into a file URI; the
                // launcher URI is used only when there is no path.
                val uri = croppedFile?.let { Uri.fromFile(File(it)) } ?: outputUri
                CameraLauncher.handleResult(this, uri)
                val bean = BitmapLoader.loadBitmapBean(this, uri)
                // The loaded bean is the only image in the list handed to the collage.
                CollageActivity.startCollage(this, arrayListOf(bean), 4, "main_camera", 0)
            }
        }
    }

    private fun checkStoragePermission(): Boolean {
        // With grants missing, the request is started with code 2 and false is returned; the
        // outcome arrives in onPermissionsGranted or onPermissionsDenied.
        return if (!permissionHelper.hasPermissions(this, *storagePermissions)) {
            requestStoragePermission()
            false
        } else {
            // With the grants present, API 23 and below send the user to app settings when the
            // directory cannot be read; above that the read test alone decides, and settings are
            // not opened.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                if (!canReadStorage()) {
                    permissionHelper.openAppSettings(this)
                    false
                } else {
                    true
                }
            } else {
                canReadStorage()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the helper together with this activity as its PermissionCallbacks.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun requestStoragePermission() {
        permissionHelper.requestPermissions(this, resources.getString(R.string.tips_ration_storate), 2, *storagePermissions)
    }

    private fun canReadStorage(): Boolean {
        return try {
            // Any error while resolving or reading the directory counts as not readable.
            File(Environment.getExternalStorageDirectory().absolutePath).canRead()
        } catch (e: Throwable) {
            false
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial of any permission in the storage set opens settings; after a
        // plain denial, checkStoragePermission asks again on the next start or camera tap.
        if (permissionHelper.somePermissionPermanentlyDenied(this, *storagePermissions)) {
            permissionHelper.openAppSettings(this)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // A grant alone is not enough; the directory must also be readable before the store is
        // refreshed.
        if (canReadStorage()) {
            StoreManager.getInstance().refresh()
        }
    }

    /**
     * BillingActivity.ResultListener callback: asks for storage again if the directory still
     * cannot be read.
     */
    override fun onResult() {
        if (!canReadStorage()) {
            requestStoragePermission()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_setting -> SettingsActivity.start(this)
            R.id.iv_crown -> BillingActivity.enterWithResult(this, "home")
            // Launched with request code 5 and no storage check; onActivityResult acts only on
            // code 3.
            R.id.iv_age_camera -> CameraLauncher.launch(this, 5, true)
            R.id.iv_guide -> showGuideVideo(true)
            R.id.btn_fun_camera -> {
                // The camera opens only when the check passes; otherwise the check has already
                // started a request or opened settings.
                if (checkStoragePermission()) {
                    CameraLauncher.launch(this, 3)
                }
            }
            R.id.btn_fun_edit -> GalleryActivity.startCollagePicker(this, "main", false)
            R.id.btn_fun_crop -> GalleryActivity.startFunctionPicker(this, "main", false, 4)
            R.id.btn_fun_grid -> GalleryActivity.startFunctionPicker(this, "main", false, 5)
        }
    }

    override fun onBackPressed() {
        // A visible guide video takes the back press: it is hidden and the app stays open.
        if (guideVideoView != null && guideVideoView!!.visibility == View.VISIBLE) {
            guideVideoView!!.visibility = View.GONE
            return
        }
        // Exiting needs two presses less than 2000 ms apart. For example, a press at 10000 ms
        // shows the toast and stores 10000. A press at 11500 ms (1500 ms later) exits, while one
        // at 12500 ms shows the toast again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            super.onBackPressed()
        } else {
            Toast.makeText(baseContext, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    private fun refreshBillingState() {
        // Billing data is loaded only when AppBootstrap.mode() returns 1 and value() is not
        // negative.
        if (AppBootstrap.mode() == 1 && AppBootstrap.value() >= 0) {
            billingHelper.onLoad()
        }
    }

    private fun updateGuideVideo(appBackground: Boolean) {
        if (guideVideoView != null) {
            // Refreshes while keeping the position only when the view is visible and the argument
            // is true. Any other case, including a hidden view, resets the adapter, and screen-off
            // passes false, so it always resets there.
            if (guideVideoView!!.visibility == View.VISIBLE && appBackground) {
                guideVideoView!!.refreshKeepingPosition()
            } else {
                guideVideoView!!.resetAdapter()
            }
        }
    }

    /**
     * Screen-off resets the guide adapter, while screen-on without a lock or a user-present event
     * refreshes a visible guide.
     */
    private val screenStatusListener = object : ScreenStatusBroadcastReceiver.Listener {
        override fun onReceiveStatus(context: Context, intent: Intent) {
            super.onReceiveStatus(context, intent)
        }

        override fun onScreenOff(context: Context, intent: Intent) {
            super.onScreenOff(context, intent)
            this@MainActivity.updateGuideVideo(false)
        }

        override fun onScreenOn(context: Context, intent: Intent) {
            super.onScreenOn(context, intent)
            // When the screen comes on while locked, nothing is done here; onUserPresent does the
            // refresh after unlock.
            if (!ScreenStatusBroadcastReceiver.isScreenLocked(this@MainActivity)) {
                this@MainActivity.updateGuideVideo(true)
            }
        }

        override fun onUserPresent(context: Context, intent: Intent) {
            super.onUserPresent(context, intent)
            this@MainActivity.updateGuideVideo(true)
        }
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName

        @JvmStatic
        fun start(context: Context, showRatePrompt: Boolean) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("check_rg_dkdkfs", showRatePrompt)
            context.startActivity(intent)
        }

    }
}
