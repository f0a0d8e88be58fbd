/*
 * Runs a camera screen: it binds CameraX preview, photo and video use cases to the fragment
 * lifecycle and turns taps, drags and record broadcasts into capture, recording, zoom, flash and
 * timer actions. Captures are written to timestamped files, pushed to the media scanner and shown
 * as the album thumbnail. In face mode (`CAPTURE_FACE`) a captured or picked image replaces the
 * live camera and goes to `FaceDetectTask`, whose callbacks `onSuccess` and `onFailed` end the
 * flow. On success the collected `faceDetectBean` is parked in `DelayedCache` and
 * `PlaceSignsActivity` is started. Lens switches play a two-stage 3D flip whose end calls
 * `restartCamera`, and every lens or ratio change has to go through `bindCameraUseCases` before
 * capture works again.
 */
package com.syneno.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.camera.camera2.impl.compat.CameraManagerCompat
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraX
import androidx.camera.core.FlashMode
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.camera.core.UseCase
import androidx.camera.core.VideoCapture
import androidx.camera.core.VideoCaptureConfig
import androidx.fragment.app.Fragment

import com.android.absbase.ContextHolder
import com.android.absbase.helper.log.Logger
import com.android.absbase.utils.FileUtils
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.thread.ThreadPool
import com.android.image.loader.core.util.ThumbnailDecoder
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.app.AppPrefs
import com.syneno.bean.ThumbnailBean
import com.syneno.function.DelayedCache
import com.syneno.function.camera.AutoFitPreviewBuilder
import com.syneno.function.camera.CameraConfig
import com.syneno.function.camera.LuminosityAnalyzer
import com.syneno.function.camera.RecordState
import com.syneno.function.camera.ScreenBrightness
import com.syneno.function.camera.animation.Rotate3dAnimation
import com.syneno.function.camera.broadcast.RecordStateBroadCastReceive
import com.syneno.function.camera.outline.FaceLandmarks
import com.syneno.function.camera.face.detect.FaceDetectCallback
import com.syneno.function.camera.face.detect.FaceDetectTask
import com.syneno.function.edit.ui.PlaceSignsActivity
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.orientation.BitmapLoader
import com.syneno.function.orientation.OrientationRotator
import com.syneno.media.BitmapUtils
import com.syneno.media.MediaType
import com.syneno.storage.PathUtils
import com.syneno.ui.ItemViewHolder
import com.syneno.ui.activity.CameraActivity
import com.syneno.ui.view.CameraCollageItemView
import com.syneno.ui.view.dialog.TipDialog
import com.syneno.ui.view.FaceDetectView
import com.syneno.ui.view.IndicativeHorizontalScrollView
import com.syneno.ui.view.camera.CameraTouchListener
import com.syneno.ui.view.camera.ClickThrottle
import com.syneno.ui.view.camera.CustomGestureFrameLayout
import com.syneno.ui.view.camera.RatioCamera
import com.syneno.ui.view.camera.TakePictureView
import com.syneno.ui.view.camera.effect.EffectBean
import com.syneno.ui.view.camera.effect.EffectLayer
import com.syneno.ui.view.camera.effect.ImageEffect
import com.syneno.utils.AsyncTask
import com.tracking.EventTracker

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import jp.co.cyberagent.android.gpuimage.GPUImageView

/**
 * Fragment which uses CameraX to show the preview, take photos, record videos and detect faces.
 */
class CameraFragment : Fragment(), View.OnClickListener, UseCase.EventListener,
    FaceDetectCallback, CameraActivity.OnKeyEventListener, CustomGestureFrameLayout.OnEffectSelectListener, CameraTouchListener {

    //region widget

    private lateinit var rootContainer: RelativeLayout
    /**
     * Target of the two-stage flip animations started on lens switches and face-mode changes.
     */
    private lateinit var cameraLayout: FrameLayout
    /**
     * Taken from `gpuImageView.surfaceView` in `onViewCreated`; its display supplies the rotation,
     * display id and metrics used by every bind.
     */
    private lateinit var viewFinder: TextureView
    private lateinit var gpuImageView: GPUImageView
    /**
     * Registered in `onViewCreated` and unregistered in `onDestroyView`, so the listener lives
     * exactly as long as the view.
     */
    private lateinit var displayManager: DisplayManager
    /**
     * Set once from `getOutputDirectory`; photos outside face mode, recorded videos and copies of
     * detected faces go here under timestamped names.
     */
    private lateinit var outputDirectory: File
    private lateinit var bottomFunScrollView: IndicativeHorizontalScrollView
    private lateinit var bottomFunLayout: LinearLayout
    private lateinit var sizeFunContainer: ViewGroup
    /**
     * Made visible when the first half of a flip starts and hidden when the second half ends.
     */
    private lateinit var cameraBg: ImageView
    private lateinit var size9x16View: CameraCollageItemView
    private lateinit var size1x1View: CameraCollageItemView
    private lateinit var size3x4View: CameraCollageItemView
    private lateinit var sizeOriginalView: CameraCollageItemView
    private lateinit var sizeFrameView: CameraCollageItemView
    /**
     * The size option currently marked selected; `onClick` clears its state before marking the new
     * one, so only one option shows as selected.
     */
    private lateinit var selectedSizeView: CameraCollageItemView
    /**
     * Shared by the flash, screen-light and timer hints and by the countdown digits; `tipHandler`
     * hides it after `tipDurationMs`.
     */
    private lateinit var tipText: TextView
    private lateinit var closeView: ImageView
    private lateinit var flashView: ImageView
    private lateinit var timeDelayView: ImageView
    private lateinit var bottomBarContainer: RelativeLayout
    private lateinit var bottomBarSecondContainer: RelativeLayout
    private lateinit var switchCaptureView: ImageView
    private lateinit var gestureFrame: CustomGestureFrameLayout
    /**
     * Its action listener is this fragment, so shutter taps, record start and stop and drags
     * arrive as `onTakePicture`, `onStartRecording`, `onStopRecording` and `onScale`.
     */
    private lateinit var takePictureView: TakePictureView
    private lateinit var spaceView: View
    private lateinit var bottomFunSecondLayout: LinearLayout
    private lateinit var bottomFunSecondScrollView: IndicativeHorizontalScrollView
    private lateinit var functionContainer: ViewGroup
    /**
     * Looked up only on the first launch outside age-camera entry, so it stays null on every later
     * launch; the same holds for `firstMaskView`.
     */
    private var tipTakePicture: TextView? = null
    private var firstMaskView: View? = null
    /**
     * Inflated from a ViewStub the first time face detection is shown, then reused.
     */
    private var faceDetectView: FaceDetectView? = null

    //endregion

    //region data

    private val mainColor = ResourceUtils.getColor(R.color.main_color_tone)
    /**
     * Filled once by `setupBottomItems`; a non-empty list tells later calls that the holders
     * already exist and only need laying out again.
     */
    private val bottomList = ArrayList<ItemViewHolder>()
    private val bottomListNotUsed = ArrayList<ItemViewHolder>()
    private val bottomListExtra = ArrayList<ItemViewHolder>()
    /**
     * Bottom entry that opens the gallery; its image view also shows a rounded thumbnail of the
     * latest capture.
     */
    private var albumHolder: ItemViewHolder? = null
    private var ratioItemHolder: ItemViewHolder? = null
    private var thirdItemHolder: ItemViewHolder? = null
    private var ageCameraHolder: ItemViewHolder? = null
    private var extraHolder: ItemViewHolder? = null
    private var switchHolder: ItemViewHolder? = null
    private var otherHolder: ItemViewHolder? = null
    private var bottomTabRight1Holder: ItemViewHolder? = null
    private var bottomTabRight2Holder: ItemViewHolder? = null
    /**
     * Ratio icon inside `ratioItemHolder`; `setRatio` and `refreshDottedLines` keep it in step
     * with the size panel.
     */
    private var collageRatioView: CameraCollageItemView? = null
    /**
     * Current frame ratio; `setRatio` changes it and rebinds the camera with the matching aspect
     * ratio.
     */
    private var ratio: RatioCamera = RatioCamera.RATIO_ORIGINAL
    /**
     * Stays -1 until the first post on `viewFinder`, so `displayListener` ignores every display
     * change before then.
     */
    private var displayId = -1
    /**
     * Changed in `onClick` before the flip starts; the camera is rebound to the new lens only when
     * the flip's second half ends and calls `restartCamera`.
     */
    private var lensFacing = CameraX.LensFacing.BACK
    /**
     * Passed to `setAudioBitRate` of the video config; the video stream itself uses `maxBitRate`.
     */
    private val videoBitRate = 128000
    /**
     * Computed during construction by `audioRate`, giving 44100 unless the device reports an
     * output sample rate.
     */
    private val audioSampleRate = audioRate()
    private val audioChannels = 2
    private val frameRate = 30
    /**
     * 8 * 1024 * 1024 = 8,388,608, passed to `setBitRate` of the video config.
     */
    private val maxBitRate = 8 * 1024 * 1024
    private val iFrameInterval = 1
    /**
     * Width of each bottom item; also used for `thirdItemHolder` and subtracted from the screen
     * width when spreading the other items.
     */
    private val bottomBtnWidth = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_btn_width)
    private val takePictureWidth = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_take_picture_width)
    private val mainImageWidth =
        ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_main_image_width).toInt()
    /**
     * Corner radius applied to the album thumbnail in `setGalleryThumbnail`.
     */
    private val galleryRadius = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_gallery_radius)
    private val mainMargin = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_main_margin)
    /**
     * Created per view in `onViewCreated`, enabled in `onStart`, disabled in `onStop` and released
     * in `onDestroyView`; views added to it turn with the device.
     */
    private var orientationRotator: OrientationRotator? = null
    /**
     * Main-looper handler for hiding hints; every post is preceded by
     * `removeCallbacksAndMessages(null)`, so a newer hint cancels the hide timer of an older one.
     */
    private var tipHandler: Handler? = null

    /**
     * Keeps the target rotation of all four use cases in step with the display that shows the view
     * finder; other displays are ignored.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // The elvis `Unit` gives the callback a Unit result when the view is already gone, in
        // which case nothing is updated.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == this@CameraFragment.displayId) {
                preview?.setTargetRotation(view.display.rotation)
                imageCapture?.setTargetRotation(view.display.rotation)
                videoCapture?.setTargetRotation(view.display.rotation)
                imageAnalysis?.setTargetRotation(view.display.rotation)
            }
        } ?: Unit
    }

    /**
     * Front-camera substitute for flash: when true the screen is driven to brightness 255.
     */
    private var flashScreenOn: Boolean = false
    /**
     * One of the `FLASH_*` constants; `cycleFlash` steps through it and `restoreFlash` reapplies
     * it to the back camera after a rebind.
     */
    private var flashMode: Int = FLASH_AUTO
    /**
     * Brightness read in `onViewCreated`, restored whenever the screen light goes off.
     */
    private var defaultBrightness = 1
    /**
     * `CAPTURE_PHOTO` or `CAPTURE_FACE`; `isFaceMode` reads it.
     */
    private var captureMode: Int = CAPTURE_PHOTO
    /**
     * `timeLabels`, `timeIcons` and `timeValues` are indexed with the same index in `onClick`, so
     * they must have the same length; `timeIcons` has three entries.
     */
    private val timeLabels = ResourceUtils.getStringArray(R.array.camera_time_count)
    private val timeIcons = arrayOf(
        R.drawable.icon_timing_close,
        R.drawable.icon_timing_3s,
        R.drawable.icon_timing_10s
    )
    private val timeValues = ResourceUtils.getIntArray(R.array.camera_time_count_data)
    /**
     * Selected timer length in seconds; 0 means a photo request is taken at once, anything above
     * goes through `beginCountdown`.
     */
    private var countdownSeconds: Int = 0
    /**
     * Number shown on the next countdown tick; reset to `countdownSeconds` in `beginCountdown` and
     * decremented after each tick.
     */
    private var countdownValue: Int = 0
    private var countdownTimer: CountdownTimer? = null
    /**
     * Guards both `startCountdown` and `beginCountdown`, so the timer is neither replaced nor
     * started twice while it runs.
     */
    private var countdownRunning: Boolean = false

    /**
     * How long a hint stays visible before `tipHandler` hides it.
     */
    private val tipDurationMs = 1000L
    /**
     * Pivot of the 3D flips: the centre of the real screen, with depth `mDepth`; each half lasts
     * `mDuration`, so a full flip takes 240 ms.
     */
    private val mTargetX = DisplayUtils.getRealMetrics().widthPixels / 2f
    private val mTargetY = DisplayUtils.getRealMetrics().heightPixels / 2f
    private val mDepth = 400f
    private val mDuration = 120L

    /**
     * Runs after CameraX has written the photo; the front-camera mirror pass runs on a background
     * executor and the follow-up runs in `onPostExecute` on the main thread.
     */
    private val photoCaptureListener = object : ImageCapture.OnImageSavedListener {
        override fun onError(error: ImageCapture.UseCaseError, message: String, throwable: Throwable?) {
            Log.e(TAG, "Photo capture failed: $message")
            throwable?.printStackTrace()
        }

        override fun onImageSaved(photoFile: File) {
            val value = photoFile.absolutePath
            Logger.debug(TAG, "Photo capture succeeded: $value")

            // Decoding and rewriting a full-size photo is kept off the main thread here.
            object : android.os.AsyncTask<String?, Void?, String?>() {
                override fun doInBackground(vararg params: String?): String? {
                    // Mirror the front camera photo horizontally
                    if (lensFacing == CameraX.LensFacing.FRONT && photoFile.exists()) {
                        try {
                            // Scaling x by -1 and y by 1 mirrors the image left to right; the
                            // decode uses -1, -1 for both size limits.
                            val bitmap = BitmapUtils.scale(
                                BitmapUtils.decodeFile(value, -1, -1),
                                -1f,
                                1f
                            )
                            if (bitmap != null) {
                                // The original is deleted and the mirrored bitmap is written to
                                // the same path at quality 100, so later steps see only the
                                // mirrored file.
                                FileUtils.delete(photoFile)
                                BitmapUtils.save(bitmap, value, 100)
                                bitmap.recycle()
                            }
                        } catch (e: CameraInfoUnavailableException) {
                            Logger.warn(TAG, "Unable to retrieve camera sensor orientation.", e)
                        }

                    }
                    return value
                }

                override fun onPostExecute(result: String?) {
                    result?.let {
                        // A fresh capture in face mode is marked as not from the album, so
                        // `onFailed`'s cancel path may delete it and `onSuccess` copies it to the
                        // output directory.
                        if (isFaceMode) {
                            detectFromAlbum = false
                            pickImage(it, false)
                        } else {
                            addToGallery(it)
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null)
        }
    }

    /**
     * Publishes a finished video: album thumbnail on M and above, the legacy new-video broadcast
     * below N, then a media scan.
     */
    private val videoCaptureListener = object : VideoCapture.OnVideoSavedListener {
        override fun onError(error: VideoCapture.UseCaseError?, message: String?, throwable: Throwable?) {
            Logger.error(TAG, "Photo capture failed: $message")
            throwable?.printStackTrace()
        }

        override fun onVideoSaved(file: File?) {
            file?.also { f ->
                Logger.debug(TAG, "Photo capture succeeded: ${f.absolutePath}")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setGalleryThumbnail(f, true)
                }
                // The NEW_VIDEO broadcast is only sent below Android N.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) requireActivity().sendBroadcast(
                    Intent("android.hardware.action.NEW_VIDEO")
                        .setData(
                            Uri.fromFile(
                                f
                            )
                        )
                )

                // The MIME type comes from the file extension, for example "mp4" gives
                // "video/mp4"; an unknown extension yields null.
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension)
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(f.absolutePath),
                    arrayOf(mimeType),
                    null
                )
            }
        }
    }

    /**
     * True from `pickImage` until `setAgeCameraMode` rebinds the camera; while it is set the
     * camera is released and an image is shown instead.
     */
    private var imagePicked: Boolean = false
    /**
     * Image path handed to face detection; `onFailed` retries or deletes it, and `onSuccess`
     * copies it and then clears it.
     */
    private var pendingPhotoPath: String? = null
    /**
     * Effect that shows the picked image in `gestureFrame`; `removeEffect` takes it out and clears
     * the field.
     */
    private var pendingEffect: EffectBean? = null
    private var sensorSize: Size? = null // 画幅 [0, 0, width, height]
    private var maxZoom = 0f // 最大缩放
    /**
     * Taken from `CameraManagerCompat` on each bind and used only to read the characteristics of
     * `currentCameraId`.
     */
    private var cameraManager: CameraManager? = null
    /**
     * Camera id resolved for `lensFacing` at the start of every bind; the characteristics lookup
     * at the end of the bind uses it.
     */
    private var currentCameraId: String? = null
    /** Runs the analyzer of every bind; quit when the fragment is destroyed. */
    private var analysisThread: HandlerThread? = null
    /**
     * Read from the arguments; when true the screen enters face mode after the first layout and
     * the first-launch tip is not shown.
     */
    private var enterAgeCamera: Boolean = false
    /**
     * Ratio of the gesture frame saved on entering face mode and restored on leaving it through
     * the plain leave branch of `setAgeCameraMode`.
     */
    private var savedRatio: RatioCamera? = null
    /**
     * Set in `onDestroy`; the detection callbacks return at once when it is true.
     */
    private var destroyed: Boolean = false

    /**
     * Lets `setSizePanelVisible` return early when asked for the state it is already in.
     */
    private var sizePanelShown = false
    /**
     * Toggled by the frame option in the size panel and pushed to the ratio views by
     * `refreshDottedLines`.
     */
    private var dottedLines: Boolean = false

    /**
     * `needRebindVideo` and `needRebindPhoto` record that a use case had to be bound first;
     * `onBind` then starts the recording or sends the photo request.
     */
    private var needRebindVideo: Boolean = false
    private var needRebindPhoto: Boolean = false
    /**
     * True when the analysed image came from the gallery; such an image is neither deleted on
     * cancel nor copied on success.
     */
    private var detectFromAlbum: Boolean = false

    /**
     * Each flip animation starts its second half from its end listener and stores it in
     * `pendingFlipAnim`, so `releaseCamera` can cancel whichever half is running.
     */
    private var flipToFrontAnim: Rotate3dAnimation? = null
    private var flipToBackAnim: Rotate3dAnimation? = null
    private var pendingFlipAnim: Rotate3dAnimation? = null
    /**
     * When false, the next `restartCamera` skips the rebind once and then sets the flag back to
     * true.
     */
    private var resumeFlipEnabled = true
    /**
     * Ratio of the rendered width to the decoded width of a picked image; reset to 0 on each pick
     * and left at 0 when the ratio is exactly 1.
     */
    private var previewScale = 0f

    /**
     * The use cases are null after `releaseCamera`; `takePhoto` and the display listener then do
     * nothing.
     */
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * The configs are kept after the bind so `onTakePicture` and `onStartRecording` can rebuild a
     * single use case without a full rebind.
     */
    private var imageCaptureConfig: ImageCaptureConfig? = null
    private var videoConfig: VideoCaptureConfig? = null

    /**
     * Collects the original path, temporary path, scale factor and landmarks across `pickImage`
     * and `onSuccess`, then is handed on through `DelayedCache`.
     */
    private val faceDetectBean = FaceDetectBean(null, null, 0f, null)

    /**
     * Registered in `onViewCreated` and unregistered in `onDestroyView`; it turns record
     * broadcasts into photo, countdown and recording actions.
     */
    private val recordStateReceiver = object : RecordStateBroadCastReceive() {
        override fun onTakePictureState(intent: Intent) {
            intent.getStringExtra(KEY_TAKE_PICTURE_FILEPATH)
            intent.getIntExtra(KEY_TAKE_PICTURE_TYPE, 3)
            // With a timer selected the photo is taken when the countdown finishes; otherwise it
            // is taken right away.
            if (countdownSeconds > 0) {
                beginCountdown()
            } else {
                takePhoto()
            }
        }

        override fun onRecorderStateChanged(state: Int) {
            // The new state is stored first because `toggleRecording` reads it back from
            // `RecordState`.
            RecordState.setState(state)
            toggleRecording()
        }

        fun onRecordProgress(progress: Int) {
            RecordState.setProgress(progress)
        }

        fun onRecordCancel() = Unit

        override fun onCountDownTimeChanged(time: String) = Unit
    }

    private val bottomSpace = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_take_picture_bottom_space)

    //endregion


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained fragment keeps this instance, with its camera fields and analysis thread,
        // across configuration changes; only the view is recreated.
        retainInstance = true
        // Only the age-camera flag is read from the arguments; missing arguments leave it false.
        arguments?.let {
            enterAgeCamera = it.getBoolean(KEY_ENTER_AGE_CAMERA)
        }
    }


    override fun onDestroyView() {
        // Undoes the registrations from `onViewCreated`; with a retained instance the view and
        // these registrations can be created again.
        super.onDestroyView()
        orientationRotator?.release()
        displayManager.unregisterDisplayListener(displayListener)
        context?.let {
            RecordStateBroadCastReceive.unregister(it, recordStateReceiver)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onDestroy() {
        // The flag is set before `super.onDestroy`, and the analysis thread is quit only here
        // because every bind reuses it.
        destroyed = true
        analysisThread?.quitSafely()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Orientation tracking runs only while the fragment is started.
        orientationRotator?.enable()
    }

    override fun onStop() {
        super.onStop()
        orientationRotator?.disable()
    }

    //region init

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new rotator is made for every view, since `onDestroyView` releases the previous one.
        orientationRotator = OrientationRotator(requireActivity())
        context?.let {
            tipHandler = Handler(it.mainLooper)
        }

        // The layout root has to be a `RelativeLayout`; this cast fails otherwise.
        rootContainer = view as RelativeLayout
        gpuImageView = rootContainer.findViewById(R.id.view_finder)!!
        cameraLayout = rootContainer.findViewById(R.id.layout_camera)!!
        viewFinder = gpuImageView.surfaceView as TextureView
        closeView = rootContainer.findViewById(R.id.iv_close)!!
        tipText = rootContainer.findViewById(R.id.tv_tip)!!
        flashView = rootContainer.findViewById(R.id.iv_flash)!!
        timeDelayView = rootContainer.findViewById(R.id.iv_count_down_time)!!
        bottomBarContainer = rootContainer.findViewById(R.id.bottom_bar_container)!!
        bottomFunLayout = rootContainer.findViewById(R.id.bottom_fun_layout)!!
        switchCaptureView = rootContainer.findViewById(R.id.camera_switch_button)!!
        cameraBg = rootContainer.findViewById(R.id.iv_switch_camera)!!
        gestureFrame = rootContainer.findViewById(R.id.edit_gesture_container)!!
        gestureFrame.setOnEffectSelectListener(this)
        // Take picture
        takePictureView = rootContainer.findViewById(R.id.photo_capture)!!
        takePictureView.takePictureActionListener = this
        spaceView = rootContainer.findViewById(R.id.view_space)!!
        // First Open APP Mask Tip
        if (AppPrefs.isFirstShowCameraTip() && !enterAgeCamera) {
            // The preference is cleared as soon as the tip is shown, so the mask appears on one
            // launch only, whether or not it is tapped.
            AppPrefs.setFirstShowCameraTip(false)
            tipTakePicture = rootContainer.findViewById(R.id.take_picture_tip)
            firstMaskView = rootContainer.findViewById(R.id.first_mask_view)
            tipTakePicture?.visibility = View.VISIBLE
            firstMaskView?.visibility = View.VISIBLE
            tipTakePicture?.also { ClickThrottle.setThrottledClickListener(it, this) }
            firstMaskView?.also { ClickThrottle.setThrottledClickListener(it, this) }
        }
        // These buttons use throttled click listeners, unlike the size options, which get plain
        // listeners.
        ClickThrottle.setThrottledClickListener(closeView, this)
        ClickThrottle.setThrottledClickListener(flashView, this)
        ClickThrottle.setThrottledClickListener(timeDelayView, this)
        ClickThrottle.setThrottledClickListener(switchCaptureView, this)

        bottomBarSecondContainer = rootContainer.findViewById(R.id.bottom_bar_second_container)!!
        bottomFunSecondLayout = rootContainer.findViewById(R.id.bottom_fun_second_layout)!!
        bottomFunSecondScrollView =
            rootContainer.findViewById(R.id.bottom_fun_second_scroll_view)!!
        bottomFunScrollView = rootContainer.findViewById(R.id.bottom_fun_scroll_view)!!
        functionContainer = rootContainer.findViewById(R.id.rl_function_container)!!
        // Ratio
        sizeFunContainer = rootContainer.findViewById(R.id.size_list_layout)!!
        // The original ratio starts selected, matching the initial value of `ratio`.
        sizeOriginalView =
            rootContainer.findViewById<CameraCollageItemView>(R.id.size_original)!!.apply {
                setOnClickListener(this@CameraFragment)
                ratio = RatioCamera.RATIO_ORIGINAL
                selectedState = true
            }
        size9x16View = rootContainer.findViewById<CameraCollageItemView>(R.id.size_9x16)!!.apply {
            setOnClickListener(this@CameraFragment)
            ratio = RatioCamera.RATIO_9x16
        }
        size1x1View = rootContainer.findViewById<CameraCollageItemView>(R.id.size_1x1)!!.apply {
            setOnClickListener(this@CameraFragment)
            ratio = RatioCamera.RATIO_1x1
        }
        size3x4View = rootContainer.findViewById<CameraCollageItemView>(R.id.size_3x4)!!.apply {
            setOnClickListener(this@CameraFragment)
            ratio = RatioCamera.RATIO_3x4
        }
        // The frame option carries no ratio; in `onClick` it only toggles the dotted lines.
        sizeFrameView = rootContainer.findViewById<CameraCollageItemView>(R.id.size_frame)!!.apply {
            setOnClickListener(this@CameraFragment)
        }
        selectedSizeView = sizeOriginalView
        // Every time the orientation of device changes, update rotation for use cases
        displayManager = viewFinder.context
            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // A null handler means the display callbacks arrive on the looper of the calling thread,
        // here the main thread.
        displayManager.registerDisplayListener(displayListener, null)

        outputDirectory = getOutputDirectory(requireContext())

        // Wait for the views to be properly laid out
        viewFinder.post {
            // The display is only available once the view is attached, which is why this block
            // waits for the post.
            displayId = viewFinder.display.displayId

            // Order matters: bottom items exist before the thumbnail is loaded into `albumHolder`,
            // and both flips exist before `setAgeCameraMode` starts one.
            setupBottomItems()
            bindCameraUseCases(null)
            loadLastThumbnail()
            orientationRotator?.addViews(flashView)
            orientationRotator?.addViews(timeDelayView)
            orientationRotator?.addViews(switchCaptureView)
            orientationRotator?.addViews(tipText)
            initFlipToFrontAnimation()
            initFlipToBackAnimation()
            if (enterAgeCamera) {
                setAgeCameraMode(isForFace = true)
            }
        }
        context?.let {
            RecordStateBroadCastReceive.register(it, recordStateReceiver)
        }
        // Screen brightness
        (context as? Activity)?.let {
            // Screen brightness before any screen-light change, used later to restore it.
            defaultBrightness = ScreenBrightness.getBrightness(it)
        }
        // Gives the gesture frame the initial ratio before the first bind.
        gestureFrame.updateRatio(0, ratio)
    }

    //endregion

    //region function

    private fun setGalleryThumbnail(file: File, isVideo: Boolean) {
        // Builds a rounded thumbnail on the thread pool: a MINI_KIND video frame for videos, a
        // decoded image otherwise; a null bitmap leaves the album icon unchanged.
        ThreadPool.run({
            val bitmap = BitmapUtils.toRoundCorner(
                if (isVideo) ThumbnailUtils.createVideoThumbnail(
                    file.absolutePath,
                    MediaStore.Video.Thumbnails.MINI_KIND
                ) else ThumbnailDecoder.decode(file),
                galleryRadius
            )
            if (bitmap != null) {
                // A second `ThreadPool.run` call, with a different last argument, puts the bitmap
                // into the album holder's image view.
                ThreadPool.run({
                    albumHolder?.also {
                        it.imageView?.scaleType = ImageView.ScaleType.CENTER_CROP
                        it.imageView?.setImageBitmap(bitmap)
                    }
                }, 0L, 1)
            }
        }, 0L, 2)
    }

    private fun addToGallery(path: String) {
        val file = File(path)
        // A missing file is ignored, so nothing is scanned or shown.
        if (!file.exists()) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setGalleryThumbnail(file, false)
        }
        // Falls back to the application context when the fragment is detached, so the broadcast
        // and scan still run.
        val context = activity ?: ContextHolder.getContext()
        // The NEW_PICTURE broadcast is only sent below Android N; the media scan below runs on all
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) context.sendBroadcast(
            Intent("android.hardware.action.NEW_PICTURE").setData(
                Uri.fromFile(file)
            )
        )

        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        MediaScannerConnection.scanFile(
            context,
            arrayOf(path),
            arrayOf(mimeType),
            null
        )
    }

    /**
     * `image` is either a `ThumbnailBean` from the gallery or a file path `String` from a capture. A
     * path is wrapped in an image bean. The camera is released here, which is why `imagePicked`
     * is set: the next `setAgeCameraMode` call rebinds instead of switching mode.
     */
    private fun pickImage(image: Any?, isForFace: Boolean) {
        imagePicked = true
        // A path string is wrapped in a fresh bean with media type IMAGE.
        var bean: ThumbnailBean? = image as? ThumbnailBean
        if (null == bean) {
            bean = ThumbnailBean()
            bean.path = image as? String
            bean.mediaType = MediaType.IMAGE
        }
        previewScale = 0f

        // Any image shown by an earlier pick is removed before the new one is added.
        removeEffect()

        // The picked image is fixed in place: it can neither be moved nor scaled.
        val effect = ImageEffect.create(bean, false).apply {
            setMovable(false)
            setScalable(false)
        }
        val layer = EffectLayer()
        layer.addEffect(effect)
        // Fresh layers replace the current ones so the picked image is the only effect shown.
        gestureFrame.setEffectLayers(layer, EffectLayer())
        gestureFrame.addEffect(effect)
        pendingEffect = effect

        // Posted so the ratio reset and refresh run after the effect has been added to the frame.
        gestureFrame.post {
            gestureFrame.updateRatio(0, RatioCamera.RATIO_ORIGINAL)
            gestureFrame.refresh()
        }

        // The live camera stops while the picked image is analysed; `setAgeCameraMode` binds it
        // again later.
        releaseCamera()

        val thumbnail: ThumbnailBean = bean
        // Both callers in this fragment pass `isForFace` false, so this block renders the effect
        // to a new JPEG that is then analysed in place of the original.
        ThreadPool.run({
            var path: String? = null
            if (!isForFace) {
                val bitmap = BitmapUtils.decodeFile(thumbnail.path, -1, -1)
                // If rendering returns null the whole task ends here, and detection is not
                // started.
                val rendered = effect.renderBitmap(1L, gestureFrame) ?: return@run
                if (bitmap != null) {
                    // For example a 1080 wide render of a 4000 wide photo gives 0.27, which is
                    // stored and handed on as the scale factor.
                    val scale = rendered.width.toFloat() / bitmap.width
                    if (scale != 1f) {
                        previewScale = scale
                    }
                }
                path = PathUtils.createFilePath(extension = ".jpg")
                BitmapUtils.save(rendered, path, 100)
                bitmap?.recycle()
                rendered.recycle()
            }
            val resultPath = path
            // Results are applied on the UI thread; when the activity is gone nothing happens.
            activity?.runOnUiThread {
                faceDetectBean.originalPath = effect.getImagePath()
                resultPath?.let {
                    faceDetectBean.tempPath = it
                    faceDetectBean.scaleFactor = previewScale
                }
                (resultPath ?: effect.getImagePath())?.let {
                    detectFace(it)
                }
            }
        }, 0L, 2)
    }

    private fun setFaceDetectVisible(visible: Boolean) {
        // The stub is inflated only the first time detection is shown; hiding before that does
        // nothing.
        if (null == faceDetectView && visible) {
            val view = rootContainer.findViewById<ViewStub>(R.id.loading_view)!!.inflate()
            faceDetectView = (view as FaceDetectView)
        }
        if (visible) {
            faceDetectView?.visibility = View.VISIBLE
        } else {
            faceDetectView?.visibility = View.GONE
        }
    }

    private fun detectFace(path: String) {
        // The album entry and shutter are hidden while detection runs; `onSuccess` and `onFailed`
        // show them again.
        albumHolder?.setRootVisibility(View.INVISIBLE)
        takePictureView.visibility = View.INVISIBLE
        // Kept so a retry from the failure dialog can run detection on the same file.
        pendingPhotoPath = path
        faceDetectView?.startAnimation()
        // Detection starts after a 1000 ms delay; this fragment is the callback, so the result
        // arrives in `onSuccess` or `onFailed`.
        ThreadPool.run(
            {
                FaceDetectTask(this).execute(path)
            }, 1000L, 1
        )
    }

    private fun loadLastThumbnail() {

        // Loads the latest gallery item off the main thread and shows it as the album thumbnail
        // through `addCapturedFile`.
        object : android.os.AsyncTask<String?, Void?, ThumbnailBean?>() {
            override fun doInBackground(vararg params: String?): ThumbnailBean? {
                return BitmapLoader.loadThumbnail(context, params[0])
            }

            override fun onPostExecute(result: ThumbnailBean?) {
                if (result != null) {
                    result.path?.let { addCapturedFile(File(it)) }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null)


    }

    /**
     * Shows the image at `path` as the album thumbnail.
     */
    internal fun processRecognizedImage(path: String) = addCapturedFile(File(path))

    private fun addCapturedFile(file: File?) {
        if (file != null) {
            // The extension decides the thumbnail kind ignoring case: "clip.MP4" and "clip.mp4"
            // give a video frame, "photo.jpg" a decoded image.
            setGalleryThumbnail(file, file.extension.toUpperCase() == "MP4")
        }
    }

    private fun bindCameraUseCases(extraResolution: Rational?) {
        // The camera id is resolved before anything is unbound, so when no camera faces
        // `lensFacing` the use cases already bound stay.
        try {
            currentCameraId = CameraX.getCameraWithLensFacing(lensFacing)
            gpuImageView.setRenderMode(1)
        } catch (e: Exception) {
            // No camera faces that way: the use cases bound so far stay.
            return
        }

        // The old preview's output listener is cleared before unbinding; `releaseCamera` and the
        // fallback below do the same around `unbindAll`.
        preview?.onPreviewOutputUpdateListener = null
        CameraX.unbindAll()
        // Get screen metrics used to setup camera for full screen resolution
        val metrics = if (CameraConfig.hasNavigationBar()) DisplayMetrics().also {
            viewFinder.display.getMetrics(it)
        }
        else DisplayMetrics().also {
            viewFinder.display.getRealMetrics(it)
        }
        val screenSize = Size(metrics.widthPixels, metrics.heightPixels)
        // A ratio from `setRatio` takes precedence; otherwise the screen's own width to height
        // ratio is used.
        val screenAspectRatio = extraResolution
            ?: Rational(metrics.widthPixels, metrics.heightPixels)
        Log.d(javaClass.simpleName, "Metrics: ${metrics.widthPixels} x ${metrics.heightPixels}")

        // Set up the preview use case to display camera preview.
        val viewFinderConfig = PreviewConfig.Builder().apply {
            setLensFacing(lensFacing)
            setTargetResolution(screenSize)
            setTargetAspectRatio(screenAspectRatio)
            setTargetRotation(viewFinder.display.rotation)
        }.build()
        preview = AutoFitPreviewBuilder.build(viewFinderConfig, viewFinder)

        // Create configuration object for the image capture use case
        imageCaptureConfig = ImageCaptureConfig.Builder().apply {
            setLensFacing(lensFacing)
            // MIN_LATENCY favours capture speed over image quality.
            setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
            setTargetAspectRatio(screenAspectRatio)
            setTargetRotation(viewFinder.display.rotation)
            // Flash starts off on every bind; `restoreFlash` applies `flashMode` again after
            // rebinds made by `restartCamera`.
            setFlashMode(FlashMode.OFF)
            // The event listener makes CameraX call `onBind` and `onUnbind` on this fragment.
            setUseCaseEventListener(this@CameraFragment)
        }.build()
        videoConfig = VideoCaptureConfig.Builder().apply {
            setLensFacing(lensFacing)
            setAudioRecordSource(1)
            setAudioBitRate(videoBitRate)
            setAudioSampleRate(audioSampleRate)
            setAudioChannelCount(audioChannels)
            setVideoFrameRate(frameRate)
            setBitRate(maxBitRate)
            setIFrameInterval(iFrameInterval)
            setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation, we will have to call this again if rotation changes
            // during the lifecycle of this use case
            setTargetRotation(viewFinder.display.rotation)
            setUseCaseEventListener(this@CameraFragment)
        }.build()
        imageCapture = ImageCapture(imageCaptureConfig)
        videoCapture = VideoCapture(videoConfig)
        val analyzerConfig = ImageAnalysisConfig.Builder().apply {
            setLensFacing(lensFacing)
            // The analysis thread is created on the first bind and reused afterwards.
            val analyzerThread = analysisThread ?: HandlerThread(
                "LuminosityAnalysis"
            ).apply { start() }.also { analysisThread = it }
            setCallbackHandler(Handler(analyzerThread.looper))
            // ACQUIRE_LATEST_IMAGE keeps only the newest frame, so analysis never queues old
            // frames.
            setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
            setTargetRotation(viewFinder.display.rotation)
        }.build()
        imageAnalysis = ImageAnalysis(analyzerConfig).apply {
            setAnalyzer(LuminosityAnalyzer().apply {
                onFrameAnalyzed { }
            })
        }
        // Binding preview, photo and video together can fail on some devices; then only the
        // preview is bound, and `onTakePicture` or `onStartRecording` bind the needed use case on
        // demand.
        try {
            CameraX.bindToLifecycle(this, preview, imageCapture, videoCapture)
        } catch (e: Exception) {
            // Fall back to binding the preview only
            val listener = preview?.onPreviewOutputUpdateListener
            preview?.onPreviewOutputUpdateListener = null
            CameraX.unbindAll()
            preview?.onPreviewOutputUpdateListener = listener
            CameraX.bindToLifecycle(this, preview)
        }
        // Zoom uses the sensor data read below for `currentCameraId`.
        cameraManager = CameraManagerCompat.from(requireContext()).unwrap()
        // `sensorSize` and `maxZoom` feed the zoom crop in `onScale` and `onStopRecording`. A device
        // without a max-zoom value is treated as 4x.
        currentCameraId?.let { id ->
            val characteristics = cameraManager?.getCameraCharacteristics(id)
            sensorSize = characteristics?.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
            maxZoom = characteristics?.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                ?: 4.0f
        }
    }

    private fun restoreFlash() {
        // The back camera uses the hardware flash without a hint; the front camera uses screen
        // brightness and the matching icon.
        if (lensFacing == CameraX.LensFacing.BACK) {
            setFlashMode(flashMode, false)
        } else {
            if (flashScreenOn) {
                flashView.setImageResource(R.drawable.icon_increase_on)
                setScreenBrightness(255)
            } else {
                flashView.setImageResource(R.drawable.icon_increase_off)
                setScreenBrightness(defaultBrightness)
            }
        }
    }

    private fun setupBottomItems() {
        // Holders are created only on the first call; later calls just lay them out again.
        if (bottomList.isEmpty()) {
            // Without a context nothing is built or laid out.
            val context = context ?: return
            albumHolder = ItemViewHolder.Factory.createFromLayout(
                context,
                R.layout.camera_effect_edit_bottom_item_view,
                null,
                null,
                this
            ).apply {
                imageView?.scaleType = ImageView.ScaleType.FIT_XY
                imageView?.setImageResource(R.drawable.icon_camera_album)
            }
            ageCameraHolder = ItemViewHolder.Factory.createFromLayout(
                context,
                R.layout.camera_effect_edit_bottom_item_view,
                null,
                null,
                this
            ).apply {
                imageView?.scaleType = ImageView.ScaleType.FIT_XY
                imageView?.setImageResource(R.drawable.icon_agecamera_outside)
            }
            ratioItemHolder = ItemViewHolder.Factory.createFromLayout(
                context,
                R.layout.camera_ratio_item_view,
                null,
                null,
                this
            ).apply {
                // The ratio icon starts selected and shows the current ratio.
                collageRatioView = (findView(R.id.collage_item) as CameraCollageItemView?)?.let { view ->
                    view.selectedState = true
                    view.ratio = this@CameraFragment.ratio
                    view
                }
            }
            thirdItemHolder = ItemViewHolder.Factory.createFromLayout(
                context,
                R.layout.camera_effect_edit_bottom_item_view,
                null,
                null,
                this
            )
            extraHolder = ItemViewHolder.Factory.createFromLayout(
                context,
                R.layout.camera_effect_edit_bottom_item_view,
                null,
                null,
                this
            )
            //Add To List
            bottomList.add(albumHolder!!)
            bottomList.add(ratioItemHolder!!)
            bottomList.add(thirdItemHolder!!)
            bottomList.add(extraHolder!!)
            bottomList.add(ageCameraHolder!!)
            // Each bottom item turns with the device through the orientation rotator.
            bottomList.forEach { holder ->
                holder.root?.let { root ->
                    orientationRotator?.addViews(root)
                }
            }
        }
        // The free width is split into four: for example (1080 - 150 - 30) / 4 = 225 px per item
        // on a 1080 px screen with a 150 px button and 30 px margin.
        layoutBottomItems(
            bottomList,
            Gravity.CENTER,
            ((DisplayUtils.getScreenWidth() - bottomBtnWidth - mainMargin) / 4).toInt()
        )
    }

    private fun layoutBottomItems(
        list: List<ItemViewHolder>,
        gravity: Int = Gravity.CENTER,
        midWidth: Int? = null,
        midHeight: Int? = null
    ) {
        // Both right-hand tabs are hidden and the bar rebuilt from scratch on every layout.
        tabRight1(false)
        tabRight2(false)
        bottomBarContainer.visibility = View.VISIBLE
        bottomFunLayout.removeAllViews()
        bottomFunScrollView.setScrollable(true)
        // Layout params already on a root are reused, so the width given on the first layout
        // stays; `thirdItemHolder` always gets `bottomBtnWidth`.
        list.forEach { itemHolder ->
            itemHolder.root?.let { root ->
                val params = root.layoutParams
                    ?: LinearLayout.LayoutParams(
                        if (itemHolder == thirdItemHolder) bottomBtnWidth.toInt()
                        else midWidth ?: bottomBtnWidth.toInt(),
                        midHeight ?: ViewGroup.LayoutParams.MATCH_PARENT
                    ).apply {
                        this.gravity = Gravity.CENTER_VERTICAL
                    }
                bottomFunLayout.addView(root, params)
            }
        }
        (bottomFunLayout.layoutParams as? FrameLayout.LayoutParams)?.also {
            it.gravity = gravity
        }
    }

    private fun tabRight1(
        visible: Boolean,
        txtRes: Int? = null,
        icon: Int? = null,
        selected: Boolean = true,
        onClickListener: View.OnClickListener? = null
    ): ItemViewHolder {
        // The tab holder is created lazily from `rootContainer` on first use and kept.
        var holder = bottomTabRight1Holder
        if (holder == null) {
            holder = ItemViewHolder.Factory.createFromParent(
                rootContainer,
                R.id.bottom_tab_item_right_1,
                txtRes,
                icon,
                onClickListener
            )
            bottomTabRight1Holder = holder
        }
        // Every call resets the listener and tag; text and icon change only when given, and an
        // unselected tab is drawn at 0.2 alpha.
        holder.run {
            this.setOnClickListener(onClickListener)
            this.takeIf { txtRes != null }?.setText(txtRes!!)
            this.takeIf { icon != null }?.setImageResource(icon!!)
            this.root?.alpha = if (selected) 1f else 0.2f
            this.tag = null
            this.setVisible(visible)
        }
        return holder
    }

    private fun tabRight2(
        visible: Boolean,
        txtRes: Int? = null,
        icon: Int? = null,
        selected: Boolean = true,
        onClickListener: View.OnClickListener? = null
    ): ItemViewHolder {
        // Same behaviour as `tabRight1`, for the second right-hand tab.
        var holder = bottomTabRight2Holder
        if (holder == null) {
            holder = ItemViewHolder.Factory.createFromParent(
                rootContainer,
                R.id.bottom_tab_item_right_2,
                txtRes,
                icon,
                onClickListener
            )
            bottomTabRight2Holder = holder
        }
        holder.run {
            this.setOnClickListener(onClickListener)
            this.takeIf { txtRes != null }?.setText(txtRes!!)
            this.takeIf { icon != null }?.setImageResource(icon!!)
            this.root?.alpha = if (selected) 1f else 0.2f
            this.tag = null
            this.setVisible(visible)
        }
        return holder
    }

    private fun setSizePanelVisible(isVisible: Boolean) {
        val context = context ?: return
        // Asking for the state already shown does nothing.
        if (this.sizePanelShown == isVisible) {
            return
        }
        // While the size panel is open the bottom bars and shutter are hidden; closing it brings
        // back the first bar but leaves the second bar hidden.
        if (isVisible) {
            sizeFunContainer.visibility = View.VISIBLE
            bottomBarContainer.visibility = View.GONE
            bottomBarSecondContainer.visibility = View.GONE
            takePictureView.visibility = View.GONE
            spaceView.visibility = View.GONE
        } else {
            sizeFunContainer.visibility = View.GONE
            bottomBarContainer.visibility = View.VISIBLE
            takePictureView.visibility = View.VISIBLE
            spaceView.visibility = View.VISIBLE
        }
        this.sizePanelShown = isVisible
    }

    /**
     * The ratio's "width:height" text is parsed into a `Rational` and the camera is rebound with
     * it.
     */
    private fun setRatio(rawRatio: RatioCamera?) {
        val ratio = rawRatio ?: return
        this.ratio = ratio
        gestureFrame.updateRatio(gestureFrame.getRatioType(), this.ratio)
        collageRatioView?.ratio = ratio
        refreshDottedLines()
        var rational: Rational? = null
        // For example "9:16" gives Rational(9, 16); a value without two integer parts leaves
        // `rational` null, so the bind uses the screen's aspect ratio.
        val ratios = ratio.getRatioValue().split(":").map { it.toIntOrNull() }
        if (ratios.size == 2) {
            val width = ratios[0]
            val height = ratios[1]
            if (null != width && null != height) {
                rational = Rational(width, height)
            }
        }
        bindCameraUseCases(rational)
    }

    private fun refreshDottedLines() {
        // Pushes the dotted-line flag to the ratio icon and to the frame, 9:16, 1:1 and 3:4
        // options.
        collageRatioView?.dottedLine = dottedLines
        sizeFrameView.dottedLine = dottedLines
        size9x16View.dottedLine = dottedLines
        size1x1View.dottedLine = dottedLines
        size3x4View.dottedLine = dottedLines
    }

    private fun setSecondBottomVisible(visible: Boolean) {
        // Setting the layout params to themselves requests a new layout of the container.
        bottomBarSecondContainer.layoutParams = bottomBarSecondContainer.layoutParams
        bottomFunSecondScrollView.setScrollable(true)
        if (visible) {
            bottomBarSecondContainer.visibility = View.VISIBLE
        } else {
            bottomBarSecondContainer.visibility = View.GONE
        }
    }

    private fun clearCameraState() {
        // Sends a photo request to `RecordState` with a null argument; `onTakePicture` and
        // `onBind` call this once `ImageCapture` is bound.
        RecordState.requestTakePicture(null)
    }

    override fun onClick(view: View?) {
        if (view == null) return
        // Bottom items are recognised by the `ItemViewHolder` in their tag; other views are
        // compared by identity below.
        val holder = view.tag as? ItemViewHolder
        // 图库入口
        if (holder == albumHolder) {
            // In face mode the gallery returns one image for detection through `onActivityResult`;
            // otherwise it opens the collage picker.
            if (isFaceMode) {
                activity?.let {
                    GalleryActivity.startForSelectImage(it, REQUEST_SELECT_IMAGE)
                }
            } else {
                GalleryActivity.startCollagePicker(requireContext(), "camera", false)
            }
        } else if (holder == ageCameraHolder) {
            setAgeCameraMode(isForFace = true)
        } else if (holder == ratioItemHolder) {
            setSizePanelVisible(true)
        } else if (holder == switchHolder) {
        } else if (holder == otherHolder) {
        }

        // The four ratio options are exclusive: the old one is unmarked, the new one marked, and
        // the camera is rebound with its ratio.
        if (view === sizeOriginalView || view === size9x16View || view === size1x1View || view === size3x4View) {
            selectedSizeView.selectedState = false
            val sizeItemView = view as CameraCollageItemView
            sizeItemView.selectedState = true
            selectedSizeView = sizeItemView
            setRatio(sizeItemView.ratio)
            return
        }
        if (view === sizeFrameView) {
            dottedLines = !dottedLines
            refreshDottedLines()
            return
        }
        // 关闭
        if (view === closeView) {
            // In face mode the close button only leaves face mode; otherwise the camera is
            // released and the activity finished.
            if (isFaceMode) {
                setAgeCameraMode(isForFace = false)
                return
            }
            releaseCamera()
            (context as? Activity)?.finish()
            return
        }

        if (view === flashView) {
            // The back camera cycles the hardware flash; the front camera toggles the screen
            // light.
            if (lensFacing == CameraX.LensFacing.BACK) {
                cycleFlash()
                return
            }
            toggleScreenLight()
            return
        }
        // 倒计时
        if (view === timeDelayView) {
            // Picks the entry after the current timer value: with three entries, a value at index
            // 0 gives index 1, a value at index 2 wraps to 0, and a value not in the array gives
            // index 0.
            var position = 0
            var index = 0
            for (countTime in timeValues) {
                position++
                if (countTime == countdownSeconds) index = position % timeValues.size
            }
            this.countdownSeconds = timeValues[index]
            // This only prepares the timer; `beginCountdown` starts it when a photo is requested.
            startCountdown(countdownSeconds * 1000L)
            timeDelayView.setImageResource(timeIcons[index])
            if (timeLabels[index].isNotEmpty()) {
                tipText.visibility = View.VISIBLE
                tipText.text = timeLabels[index]
                tipHandler?.removeCallbacksAndMessages(null)
                tipHandler?.postDelayed({ tipText.visibility = View.GONE }, tipDurationMs)
            }
            return
        }
        // Rotate Camera
        if (view === switchCaptureView) {
            // The lens is switched at once, but the camera is rebound only when the flip's second
            // half ends in `restartCamera`.
            if (CameraX.LensFacing.FRONT == lensFacing) {
                cameraLayout.startAnimation(this.flipToBackAnim)
                lensFacing = CameraX.LensFacing.BACK
            } else {
                cameraLayout.startAnimation(this.flipToFrontAnim)
                lensFacing = CameraX.LensFacing.FRONT
            }
            return
        }
        // Tapping the first-launch tip or its mask hides both.
        if (view == tipTakePicture || view == firstMaskView) {
            firstMaskView?.visibility = View.GONE
            tipTakePicture?.visibility = View.GONE
        }
    }

    /**
     * 翻转图像
     */
    private fun startFlipAnimation(anim: Rotate3dAnimation) {
        cameraLayout.startAnimation(anim)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The gallery returns the chosen image under this extra; it is analysed as an album image,
        // so it is never deleted or copied.
        if (requestCode == REQUEST_SELECT_IMAGE && data != null) {
            val item =
                data.getParcelableExtra<ThumbnailBean>("intent_key_select_image_to_detect")
            if (item != null) {
                detectFromAlbum = true
                pickImage(item, false)
            }
        }

        if (requestCode == REQUEST_PLACE_SIGNS) {
            if (captureMode == CAPTURE_FACE) {
            }
        }
    }

    /**
     * Three paths. If an image is currently being analysed (`imagePicked`), the camera is
     * rebound and the picked image removed, and `isForFace` is ignored. Otherwise `isForFace` true
     * enters face mode and false leaves it. `CAPTURE_FACE` marks face mode: `isFaceMode`
     * drives `takePhoto`, the album entry, the close button and the photo callback.
     */
    private fun setAgeCameraMode(isForFace: Boolean) {
        if (imagePicked) {
            bindCameraUseCases(null)
            // The flip matches the current lens; for the back lens the rebind at the flip's end is
            // skipped because the camera was just bound above.
            if (this.lensFacing == CameraX.LensFacing.FRONT) {
                cameraLayout.startAnimation(this.flipToFrontAnim)
            } else {
                this.flipToBackAnim?.let {
                    resumeFlipEnabled = false
                    startFlipAnimation(it)
                }
            }
            // The frame goes back to the original ratio with scaling before the picked image is
            // removed.
            gestureFrame.updateRatio(0, RatioCamera.RATIO_ORIGINAL, needScale = true)
            this.removeEffect()
            this.imagePicked = false
            return
        }
        if (isForFace) {
            // Face mode allows only photos, and it always uses the front lens.
            takePictureView.canRecordVideo = false
            if (this.lensFacing == CameraX.LensFacing.BACK) {
                lensFacing = CameraX.LensFacing.FRONT
            } else {
                // Already on the front lens, so the flip's end does not rebind.
                resumeFlipEnabled = false
            }

            this.flipToFrontAnim?.let { startFlipAnimation(it) }
            this.savedRatio = gestureFrame.getRatio()
            gestureFrame.updateRatio(0, RatioCamera.RATIO_ORIGINAL, needScale = true)
            setFaceDetectVisible(true)
            captureMode = CAPTURE_FACE
            // The ratio and age-camera entries, flash and timer are hidden in face mode and shown
            // again on leaving it.
            ratioItemHolder?.setRootVisibility(View.INVISIBLE)
            ageCameraHolder?.setRootVisibility(View.INVISIBLE)
            flashView.visibility = View.INVISIBLE
            timeDelayView.visibility = View.INVISIBLE
        } else {
            takePictureView.canRecordVideo = true
            // The leaving flip does not rebind at its end; `lensFacing` is left unchanged here.
            this.flipToBackAnim?.let {
                resumeFlipEnabled = false
                startFlipAnimation(it)
            }
            setFaceDetectVisible(false)
            captureMode = CAPTURE_PHOTO
            ratioItemHolder?.setRootVisibility(View.VISIBLE)
            ageCameraHolder?.setRootVisibility(View.VISIBLE)
            flashView.visibility = View.VISIBLE
            timeDelayView.visibility = View.VISIBLE
            savedRatio?.let {
                gestureFrame.updateRatio(0, it)
            }
        }
    }

    private fun removeEffect() {
        // Does nothing when no picked image is shown.
        pendingEffect?.let {
            gestureFrame.removeEffect(it)
            pendingEffect = null
        }
    }

    private fun restartCamera() {
        // Called when each flip ends: rebinds for `lensFacing` and reapplies flash unless a rebind
        // was skipped once; exceptions leave the camera as it is.
        try {
            if (resumeFlipEnabled) {
                currentCameraId = CameraX.getCameraWithLensFacing(this.lensFacing)
                bindCameraUseCases(null)
                restoreFlash()
            }
            resumeFlipEnabled = true
        } catch (e: Exception) {
        }
    }

    private fun toggleScreenLight() {
        // Turning on drives the screen to 255 and shows a hint; turning off restores
        // `defaultBrightness` without a hint.
        flashScreenOn = !flashScreenOn
        if (flashScreenOn) {
            flashView.setImageResource(R.drawable.icon_increase_on)
            setScreenBrightness(255)
            tipText.visibility = View.VISIBLE
            tipText.text = ResourceUtils.getString(R.string.camera_screenlight_on)
            this.tipHandler?.removeCallbacksAndMessages(null)
            tipHandler?.postDelayed({ tipText.visibility = View.GONE }, this.tipDurationMs)
        } else {
            flashView.setImageResource(R.drawable.icon_increase_off)
            setScreenBrightness(defaultBrightness)
        }
    }

    private fun setScreenBrightness(brightness: Int) {
        (context as? Activity)?.let {
            ScreenBrightness.setBrightness(it, brightness)
        }
    }

    private fun setFlashMode(flashMode: Int, tip: Boolean) {
        // Flash and torch are reset before the new mode is applied, so no earlier mode carries
        // over.
        imageCapture?.setFlashMode(FlashMode.OFF)
        preview?.enableTorch(false)
        var modeRes = R.drawable.icon_flash_off
        var textRes = R.string.camera_flash_off
        this.flashMode = flashMode
        if (flashMode == FLASH_AUTO) {
            imageCapture?.setFlashMode(FlashMode.AUTO)
            modeRes = R.drawable.icon_flash_auto
            textRes = R.string.camera_flash_auto
        } else if (flashMode == FLASH_ON) {
            imageCapture?.setFlashMode(FlashMode.ON)
            modeRes = R.drawable.icon_flash_on
            textRes = R.string.camera_flash_on
        } else if (flashMode == FLASH_TORCH) {
            // Torch mode keeps the preview lit and also fires the flash on capture.
            imageCapture?.setFlashMode(FlashMode.ON)
            preview?.enableTorch(true)
            modeRes = R.drawable.icon_flash_last
            textRes = R.string.camera_flashlight_on
        } else {
            imageCapture?.setFlashMode(FlashMode.OFF)
            preview?.enableTorch(false)
        }
        flashView.setImageResource(modeRes)
        // The hint is shown only when `tip` is true, that is for user taps and not for
        // `restoreFlash`.
        if (tip && textRes != -1) {
            tipText.visibility = View.VISIBLE
            tipText.setText(textRes)
            this.tipHandler?.removeCallbacksAndMessages(null)
            tipHandler?.postDelayed({ tipText.visibility = View.GONE }, this.tipDurationMs)
        }
    }

    private fun cycleFlash() {
        // Order is TORCH, AUTO, ON, OFF and back to TORCH; an unknown value goes to OFF.
        val mode = when (flashMode) {
            FLASH_TORCH -> FLASH_AUTO
            FLASH_AUTO -> FLASH_ON
            FLASH_ON -> FLASH_OFF
            FLASH_OFF -> FLASH_TORCH
            else -> FLASH_OFF
        }
        setFlashMode(mode, true)
    }

    fun releaseCamera() {
        // The flips are cancelled so their end listeners do not rebind the camera that is being
        // released.
        flipToBackAnim?.cancel()
        pendingFlipAnim?.cancel()
        flipToFrontAnim?.cancel()
        preview?.onPreviewOutputUpdateListener = null
        CameraX.unbindAll()
        preview?.clear()
        imageCapture?.clear()
        videoCapture?.clear()
        imageAnalysis?.clear()
        // The fields are nulled so `takePhoto` and the display listener do nothing until the next
        // bind.
        preview = null
        imageCapture = null
        videoCapture = null
        imageAnalysis = null
    }

    private fun resetBottomUi() {
        // Brings the bottom area back to the main bar with the shutter showing.
        setSecondBottomVisible(false)
        tabRight1(false)
        tabRight2(false)
        setSizePanelVisible(false)
        setupBottomItems()
        takePictureView.visibility = View.VISIBLE
        spaceView.visibility = View.VISIBLE
    }

    fun audioRate(): Int {
        // Runs during field initialisation, before the fragment has a context, so the global
        // context is used.
        var rate = 44100
        val am = ContextHolder.getContext()
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The reported rate is a string such as "48000", parsed to 48000; when none is reported,
        // 44100 is kept.
        val value = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        if (value != null) {
            rate = Integer.parseInt(value)
        }
        return rate
    }
    //endregion

    override fun onEffectUnselected() {
        // Selecting, unselecting or deleting an effect all return the bottom area to its default
        // layout.
        resetBottomUi()
    }

    override fun onEffectSelected(effectBean: EffectBean) {
        resetBottomUi()
    }

    override fun onEffectDeleted(effectBean: EffectBean) {
        resetBottomUi()
    }

    private fun startCountdown(countdownInFuture: Long, countDownInterval: Long = 1000L) {
        // A new timer replaces the old one only while none is running; it is not started here.
        if (!countdownRunning) {
            countdownTimer?.cancel()
            countdownTimer = null
            countdownTimer = CountdownTimer(countdownInFuture, countDownInterval)
        }
    }

    private fun beginCountdown() {
        // Pending hint hides are cancelled so they cannot hide the countdown digits.
        if (!countdownRunning) {
            countdownValue = countdownSeconds
            tipHandler?.removeCallbacksAndMessages(null)
            countdownTimer?.start()
            countdownRunning = true
        }
    }

    private fun cancelCountdown(force: Boolean = false) {
        // Runs when the timer finishes, or with `force`; it hides the digits, stops the timer and
        // takes the photo.
        if ((force || countdownRunning)) {
            tipText.visibility = View.GONE
            countdownTimer?.cancel()
            countdownRunning = false
            takePhoto()
            tipHandler?.removeCallbacksAndMessages(null)
        }
    }

    private fun takePhoto() {
        // Without a bound `ImageCapture` (after `releaseCamera`) no photo is taken.
        val capture = imageCapture ?: return
        // Face-mode captures go to a new path from `PathUtils`; other photos get a timestamped
        // name in `outputDirectory`.
        val photoFile = if (isFaceMode) File(
            PathUtils.createFilePath(extension = ".jpg")
        )
        else createFile(outputDirectory, FILENAME, PHOTO_EXTENSION)
        ImageCapture.Metadata().isReversedHorizontal = lensFacing == CameraX.LensFacing.FRONT
        capture.takePicture(photoFile, photoCaptureListener)
        // On M and above the screen briefly tints as capture feedback: 100 ms after the shot for
        // 50 ms, except with the back camera's flash on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (flashMode == FLASH_ON && lensFacing == CameraX.LensFacing.BACK) {
                return
            }
            // Short screen flash as capture feedback
            rootContainer.postDelayed({
                rootContainer.foreground =
                    ColorDrawable(ResourceUtils.getColor(R.color.camera_flash_translate_color))
                rootContainer.postDelayed(
                    { rootContainer.foreground = null }, 50L
                )
            }, 100L)
        }
    }

    private val isFaceMode get() = captureMode == CAPTURE_FACE

    private fun startRecordingIfNeeded() {
        // Recording is requested only from the idle state, so a second start while recording does
        // nothing.
        if (RecordState.getState() == RECORD_IDLE) {
            RecordState.requestRecord(0L)
        }
    }

    private fun toggleRecording() {
        // Acts on the state just stored by the receiver: idle stops the recording, recording
        // starts a new timestamped MP4.
        when (RecordState.getState()) {
            RECORD_IDLE -> videoCapture?.stopRecording()
            RECORD_RECORDING -> {
                val videoFile =
                    createFile(
                        outputDirectory,
                        FILENAME,
                        VIDEO_EXTENSION
                    )
                videoCapture?.startRecording(videoFile, videoCaptureListener, VideoCapture.Metadata())
            }
            else -> Unit
        }
    }

    override fun onStopRecording() {
        // Recording is stopped only while recording and with the video use case bound.
        if (RecordState.getState() == RECORD_RECORDING) {
            if (CameraX.isBound(videoCapture)) {
                RecordState.stopRecord()
            }
        }
        // The zoom is always reset to the full sensor area when a recording stops.
        sensorSize?.let { preview?.zoom(Rect(0, 0, it.width, it.height)) }
    }

    /**
     * Switches toward photo capture. If the check on `imageCapture` fails, a bound video use case
     * is dropped and a new `ImageCapture` is bound. The follow-up then waits for `onBind` via
     * `needRebindPhoto`.
     */
    override fun onTakePicture() {
        // 隐藏首次打开APP提示Tip
        if (firstMaskView?.visibility == View.VISIBLE) {
            firstMaskView?.visibility = View.GONE
            tipTakePicture?.visibility = View.GONE
        }

        // Both pending flags are cleared so an earlier deferred action cannot fire for this tap.
        needRebindVideo = false
        needRebindPhoto = false
        if (!CameraX.isBound(this.imageCapture)) {
            needRebindPhoto = true
            videoCapture?.let {
                if (CameraX.isBound(it)) {
                    CameraX.unbind(it)
                    it.clear()
                }
            }
            // The old instance is cleared and a new one built from the saved config, then bound
            // alone.
            imageCapture?.clear()
            imageCapture = ImageCapture(imageCaptureConfig)
            CameraX.bindToLifecycle(this, imageCapture)
            return
        }
        clearCameraState()
    }

    /**
     * Counterpart for video. It rebuilds `VideoCapture` from `videoConfig` when needed. Recording
     * starts now only if no rebuild was required; otherwise it starts in `onBind`.
     */
    override fun onStartRecording() {
        // 隐藏首次打开APP提示Tip
        if (firstMaskView?.visibility == View.VISIBLE) {
            firstMaskView?.visibility = View.GONE
            tipTakePicture?.visibility = View.GONE
        }
        // Both pending flags are cleared so an earlier deferred action cannot fire for this press.
        needRebindVideo = false
        needRebindPhoto = false
        if (!CameraX.isBound(videoCapture)) {
            needRebindVideo = true
            imageCapture?.let {
                if (CameraX.isBound(it)) {
                    CameraX.unbind(it)
                    it.clear()
                }
            }
            // The old video use case is cleared and a new one built from the saved config, then
            // bound alone.
            videoCapture?.clear()
            videoCapture = VideoCapture(videoConfig)
            CameraX.bindToLifecycle(this, videoCapture)
            return
        }
        startRecordingIfNeeded()
    }

    override fun onScale(
        downEvent: MotionEvent?,
        upEvent: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ) {
        // Without sensor data from a bind no zoom is applied.
        val sensor = sensorSize ?: return
        // `start` is half the shutter height: the drag must cover it before zoom starts, and it is
        // also added to the up position.
        val start = takePictureView.height / 2f

        val left = (downEvent?.rawY ?: (DisplayUtils.getScreenHeight() - start))
        val right = (upEvent?.rawY ?: 0f) + start

        val target = DisplayUtils.getScreenHeight() / 2f - start
        // Only upward drags are used: the distance must be at least `start` and at most `target +
        // start`.
        if (right < left - target || right > left) return

        // Map the drag distance to a zoom level between 1 and maxZoom
        val scale = (left - right - start) / target * (maxZoom - 1) + 1

        if (scale < 1.0f || scale > maxZoom) return
        // The crop moves linearly between the full sensor at scale 1 and a centred 1/maxZoom crop
        // at maxZoom: a 4000x3000 sensor at 2.17 gives Rect(583, 437, 3417, 2563).
        val cropWidth = sensor.width / maxZoom
        val cropHeight = sensor.height / maxZoom
        val left1 = ((sensor.width - cropWidth) * (scale - 1) / (maxZoom - 1) / 2).toInt()
        val top = ((sensor.height - cropHeight) * (scale - 1) / (maxZoom - 1) / 2).toInt()
        val rect = Rect(
            left1, top,
            sensor.width - left1, sensor.height - top
        )
        preview?.zoom(rect)
    }

    override fun onUnbind() = Unit

    /**
     * Runs the action deferred by `onTakePicture` or `onStartRecording` and clears both flags, so it runs
     * at most once per gesture.
     */
    override fun onBind(cameraId: String?) {
        // A deferred recording is started or a deferred photo request sent, never both.
        if (needRebindVideo) {
            startRecordingIfNeeded()
        } else if (needRebindPhoto) {
            clearCameraState()
        }
        needRebindVideo = false
        needRebindPhoto = false
    }

    override fun onFailed(errorCode: Int) {
        // Callbacks arriving after the fragment is destroyed are ignored.
        if (this.destroyed) return
        albumHolder?.setRootVisibility(View.VISIBLE)
        takePictureView.visibility = View.VISIBLE

        faceDetectView?.stopAnimation()

        // Retry runs detection again on the same file, keeping it and the face mode as they are.
        val retryRunnable = Runnable {
            pendingPhotoPath?.let { detectFace(it) }
        }
        val okListener: () -> Unit = { retryRunnable.run() }

        val cancelListener: () -> Unit = {
            //未选择图库情况下，把人脸检测失败的原图删除。
            if (!detectFromAlbum) {
                pendingPhotoPath?.let { path ->
                    FileUtils.delete(File(path))
                    pendingPhotoPath = null
                }
            }
            setAgeCameraMode(isForFace = false)
        }


        activity?.let {
            TipDialog.show(
                it,
                R.string.camera_age_detect_diolag_title_tip,
                R.string.amera_age_detect_diolag_tip,
                R.string.camera_age_detect_success_cancel_tip,
                R.string.camera_age_detect_failed_retry_tip,
                okListener,
                cancelListener
            )
        }

        // Known error codes map to a reason text; any other code logs an empty reason.
        val reason = when (errorCode) {
            FaceDetectTask.ERROR_UNKNOWN -> "Unknow reason"
            FaceDetectTask.ERROR_READ -> "Img file read failed"
            FaceDetectTask.ERROR_NO_FACE -> "Face undetected"
            else -> ""
        }

        EventTracker.logEvent(
            "face_detect", arrayOf(
                "state", "failed",
                "reason", reason,
                "ageBannerStyle", AppBootstrap.AppSettings.getAgeBannerStyle().toString()
            )
        )

    }

    override fun onSuccess(result: FaceLandmarks?) {
        if (this.destroyed) return

        // With `imagePicked` still true this takes the rebind branch: the camera returns and the
        // picked image is removed, while `captureMode` stays `CAPTURE_FACE`.
        setAgeCameraMode(isForFace = false)

        albumHolder?.setRootVisibility(View.VISIBLE)
        takePictureView.visibility = View.VISIBLE
        faceDetectView?.stopAnimation()
        faceDetectBean.facePoints = result

        EventTracker.logEvent(
            "face_detect",
            arrayOf(
                "state", "success",
                "ageBannerStyle", AppBootstrap.AppSettings.getAgeBannerStyle().toString()
            )
        )

        // A fresh capture is copied at quality 100 to a timestamped file in `outputDirectory`,
        // that copy becomes the album thumbnail, and the bean keeps the original temporary path.
        if (!detectFromAlbum) {
            pendingPhotoPath?.let { tempPath ->
                val target = createFile(
                    outputDirectory,
                    FILENAME,
                    PHOTO_EXTENSION
                )
                val input = BitmapUtils.decodeFile(tempPath, -1, -1)
                val absolutePath = target.absolutePath
                BitmapUtils.save(input, absolutePath, 100)
                faceDetectBean.originalPath = tempPath
                pendingPhotoPath = null
                input.recycle()

                ThreadPool.run({
                    addCapturedFile(File(absolutePath))
                }, 0L, 1)
            }
        }
        // The bean is parked under `KEY_DETECT_FACE`, and the same key is passed to
        // `PlaceSignsActivity` so it can fetch it.
        DelayedCache.put(KEY_DETECT_FACE, faceDetectBean)
        activity?.let { it -> PlaceSignsActivity.start(it, KEY_DETECT_FACE, REQUEST_PLACE_SIGNS) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returns true only for KEYCODE_VOLUME_DOWN, marking that key as handled; no other action
        // is taken here.
        return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    }

    //region animation

    private fun initFlipToFrontAnimation() {
        // First half turns 0 to 90 degrees at a linear rate; at its end the second half, 270 to
        // 360, starts and its end hides `cameraBg` and calls `restartCamera`.
        val anim = Rotate3dAnimation(0f, 90f, mTargetX, mTargetY, mDepth, true)
        anim.duration = mDuration
        anim.fillAfter = true
        anim.interpolator = LinearInterpolator()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                val nextAnim = Rotate3dAnimation(270f, 360f, mTargetX, mTargetY, mDepth, false)
                nextAnim.duration = mDuration
                nextAnim.fillAfter = true
                nextAnim.interpolator = LinearInterpolator()
                nextAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        cameraBg.visibility = View.GONE
                        restartCamera()
                    }

                    override fun onAnimationRepeat(animation: Animation?) = Unit

                    override fun onAnimationStart(animation: Animation?) = Unit
                })
                pendingFlipAnim = nextAnim
                cameraLayout.startAnimation(pendingFlipAnim)
            }

            override fun onAnimationStart(animation: Animation?) {
                cameraBg.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) = Unit
        })
        flipToFrontAnim = anim
    }

    private fun initFlipToBackAnimation() {
        // Mirror of the front flip: 360 to 270 accelerating, then 90 to 0 decelerating, with the
        // same end handling.
        val anim = Rotate3dAnimation(360f, 270f, mTargetX, mTargetY, mDepth, true)
        anim.duration = mDuration
        anim.fillAfter = true
        anim.interpolator = AccelerateInterpolator()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                val nextAnim = Rotate3dAnimation(90f, 0f, mTargetX, mTargetY, mDepth, false)
                nextAnim.duration = mDuration
                nextAnim.fillAfter = true
                nextAnim.interpolator = DecelerateInterpolator()
                nextAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        cameraBg.visibility = View.GONE
                        restartCamera()
                    }

                    override fun onAnimationRepeat(animation: Animation?) = Unit

                    override fun onAnimationStart(animation: Animation?) = Unit
                })
                pendingFlipAnim = nextAnim
                cameraLayout.startAnimation(pendingFlipAnim)
            }

            override fun onAnimationStart(animation: Animation?) {
                cameraBg.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) = Unit
        })
        flipToBackAnim = anim
    }

    //endregion

    //region Constants

    companion object {
        internal val TAG: String = CameraFragment::class.java.name
        /**
         * Values of `captureMode`; only `CAPTURE_FACE` changes behaviour, through `isFaceMode`.
         */
        private const val CAPTURE_PHOTO: Int = 0x0
        private const val CAPTURE_FACE: Int = 0x1
        /**
         * Values of `flashMode`; `cycleFlash` steps through them in its own order, not in numeric
         * order.
         */
        private const val FLASH_OFF = 0
        private const val FLASH_AUTO = 1
        private const val FLASH_ON = 2
        private const val FLASH_TORCH = 3
        /**
         * Compared against `RecordState.getState()`, so they must match the values that state
         * uses.
         */
        private const val RECORD_IDLE = 0
        private const val RECORD_RECORDING = 1
        private const val REQUEST_SELECT_IMAGE = 819
        /**
         * 819 + 1 = 820, so the two request codes differ in `onActivityResult`.
         */
        private const val REQUEST_PLACE_SIGNS = REQUEST_SELECT_IMAGE + 1
        private const val KEY_ENTER_AGE_CAMERA = "enter_age_camera"
        private const val KEY_DETECT_FACE = "key_detect_face"
        /**
         * Date pattern down to milliseconds, formatted with Locale.US so the digits are ASCII; two
         * files created in the same millisecond would get the same name.
         */
        private const val FILENAME = "yyyy-MM-dd-HH-mm-ss-SSS"
        private const val PHOTO_EXTENSION = ".jpg"
        private const val VIDEO_EXTENSION = ".mp4"

        /** Helper function used to create a timestamped file */
        private fun createFile(baseFolder: File, format: String, extension: String) =
            File(baseFolder, SimpleDateFormat(format, Locale.US).format(System.currentTimeMillis()) + extension)

        /** Use external media if it is available, our app's file directory otherwise */
        fun getOutputDirectory(context: Context): File {
            // Uses an app-named folder in the first external media dir, creating it if needed; if
            // there is none or it could not be created, the app's files dir is used.
            val appContext = context.applicationContext
            val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
                File(it, appContext.resources.getString(R.string.app_name)).apply { mkdirs() }
            }
            return if (mediaDir != null && mediaDir.exists())
                mediaDir else appContext.filesDir
        }
    }

    /** Countdown task */
    private inner class CountdownTimer(
        countdownInFuture: Long,
        // The interval in millis that the user receives callbacks
        countdownInterval: Long
    ) :
        CountDownTimer(countdownInFuture, countdownInterval) {

        /**
         * Shows `countdownValue` and then decrements it, so the first tick shows
         * `countdownSeconds` and each later tick one less.
         */
        override fun onTick(millisUntilFinished: Long) {
            val timeCount = countdownValue
            if (tipText.visibility != View.VISIBLE) {
                tipText.visibility = View.VISIBLE
            }
            tipText.text = timeCount.toString()
            countdownValue--
        }

        override fun onFinish() {
            // The finished timer goes through `cancelCountdown`, which takes the photo.
            cancelCountdown()
        }
    }
    //endregion

}
