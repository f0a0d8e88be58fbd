/*
 * Draws a camera overlay that fills the preview area with a shadow colour, cuts a transparent oval
 * at faceRect and draws the face-outline bitmap inside it. All geometry is fixed in the
 * constructors from dimension resources, the screen width and CameraConfig's preview height, while
 * paint styling and the child views are set up in onFinishInflate. startAnimation plays the Lottie
 * scan once and, through ScanAnimatorListener, restarts it in looping mode while the view is not
 * GONE. stopAnimation undoes this and restores the placement tip. The view consumes every touch it
 * receives.
 */
package com.syneno.ui.view

import android.animation.Animator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.function.camera.CameraConfig

class FaceDetectView : FrameLayout, View.OnTouchListener {

    private var drawFilter: PaintFlagsDrawFilter? = null
    private lateinit var animView: LottieAnimationView
    private lateinit var tipView: TextView
    /**
     * Width and height of the oval window in pixels, from dimension resources.
     */
    private val widthPx: Float
    private val heightPx: Float
    private val strokeWidth: Float
    /**
     * Vertical offset of the oval window from the top of the view.
     */
    private val topPx: Float
    private val shadowColor: Int
    private val paint: Paint
    /**
     * Must be a BitmapDrawable; the constructors and onDraw cast it and would throw otherwise.
     */
    private val faceSetDrawable: Drawable
    private val clearMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    /**
     * The oval window and the bitmap's target; its left edge centres the bitmap's own width on the
     * screen.
     */
    private var faceRect: RectF
    /**
     * Covers the full screen width and the camera preview height, which bounds both the shaded
     * area and the offscreen layer.
     */
    private var canvasRect: RectF

    private val animListener: ScanAnimatorListener = ScanAnimatorListener()

    /**
     * All three constructors compute the same fields; only the super call differs.
     */
    constructor(context: Context) : super(context) {

        // Init the attrs.
        widthPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_width)
        heightPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_height)
        strokeWidth = ResourceUtils.getDimension(R.dimen.age_camera_scan_store)
        topPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_top)
        shadowColor = ResourceUtils.getColor(R.color.detect_ellipse_shadow)
        paint = Paint()
        faceSetDrawable = resources.getDrawable(R.drawable.time_machine_face_set)

        // Init the faceRect.
        val screenWidth = DisplayUtils.getScreenWidth().toFloat()
        // Example: screen 1080 px with a 600 px bitmap gives left (1080 - 600) / 2 = 240, so the
        // oval runs from 240 to 240 + widthPx.
        val left = (screenWidth - (faceSetDrawable as BitmapDrawable).bitmap.width) / 2
        faceRect = RectF(left, topPx, left + widthPx, topPx + heightPx)
        canvasRect = RectF(0f, 0f, DisplayUtils.getScreenWidth().toFloat(), CameraConfig.instance.getPreviewHeight())
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Init the atts.
        widthPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_width)
        heightPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_height)
        strokeWidth = ResourceUtils.getDimension(R.dimen.age_camera_scan_store)
        topPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_top)
        shadowColor = ResourceUtils.getColor(R.color.detect_ellipse_shadow)
        paint = Paint()
        faceSetDrawable = resources.getDrawable(R.drawable.time_machine_face_set)

        // Init the faceRect.
        val screenWidth = DisplayUtils.getScreenWidth().toFloat()
        val left = (screenWidth - (faceSetDrawable as BitmapDrawable).bitmap.width) / 2
        faceRect = RectF(left, topPx, left + widthPx, topPx + heightPx)
        canvasRect = RectF(0f, 0f, DisplayUtils.getScreenWidth().toFloat(), CameraConfig.instance.getPreviewHeight())
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {

        // Init the atts.
        widthPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_width)
        heightPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_height)
        strokeWidth = ResourceUtils.getDimension(R.dimen.age_camera_scan_store)
        topPx = ResourceUtils.getDimension(R.dimen.age_camera_scan_top)
        shadowColor = ResourceUtils.getColor(R.color.detect_ellipse_shadow)
        paint = Paint()
        faceSetDrawable = resources.getDrawable(R.drawable.time_machine_face_set)

        // Init the faceRect.
        val screenWidth = DisplayUtils.getScreenWidth().toFloat()
        val left = (screenWidth - (faceSetDrawable as BitmapDrawable).bitmap.width) / 2
        faceRect = RectF(left, topPx, left + widthPx, topPx + heightPx)
        canvasRect = RectF(0f, 0f, DisplayUtils.getScreenWidth().toFloat(), CameraConfig.instance.getPreviewHeight())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.run {
            // The offscreen layer keeps the CLEAR oval limited to this layer's own pixels;
            // restoreToCount then composites the layer, so the oval shows what lies behind the
            // view.
            val count = run {
                // The two-argument saveLayer overload exists only from API 21, so older releases
                // use the flag version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    saveLayer(canvasRect, paint)
                else
                    saveLayer(canvasRect, paint, Canvas.ALL_SAVE_FLAG)
            }
            // Order matters: fill with the shadow colour, clear the oval, then reset the xfermode
            // so the bitmap draws normally rather than erasing.
            drawRect(canvasRect, paint)
            paint.xfermode = clearMode
            drawOval(faceRect, paint)
            paint.xfermode = null
            drawBitmap((faceSetDrawable as BitmapDrawable).bitmap, null, faceRect, paint)
            restoreToCount(count)
        }
    }

    /**
     * The !! makes inflation fail if either child id is missing; the placement tip is shown until
     * scanning starts.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        animView = findViewById(R.id.anim_view)!!
        tipView = findViewById(R.id.face_detect_tip)!!
        tipView.setText(ResourceUtils.getString(R.string.camera_age_place_tip))

        setOnTouchListener(this)
        paint.isAntiAlias = true
        paint.isFilterBitmap = true

        drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG)
        paint.strokeWidth = strokeWidth
        // The shadow colour here is the fill used by onDraw's drawRect.
        paint.color = shadowColor
    }

    fun startAnimation() {
        // Stopping first removes the listener and cancels any play in progress, so the listener is
        // never registered twice.
        stopAnimation()
        animView.visibility = View.VISIBLE
        animView.addAnimatorListener(animListener)
        animView.setImageAssetsFolder("images/")
        animView.setAnimation("face_scan.json")
        // The first pass runs once; looping begins only when onAnimationEnd restarts it.
        animView.loop(false)
        animView.playAnimation()
        tipView.setText(ResourceUtils.getString(R.string.camera_age_detect_tip))
    }

    fun stopAnimation() {
        // The listener is removed before cancelling, so the cancellation cannot reach
        // onAnimationEnd and restart the scan.
        animView.removeAnimatorListener(animListener)
        animView.cancelAnimation()
        animView.refreshDrawableState()
        tipView.setText(ResourceUtils.getString(R.string.camera_age_place_tip))
        animView.visibility = View.GONE
    }

    /**
     * Returning true marks every touch on the overlay as handled, so it does not reach views
     * behind it.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    private inner class ScanAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // A GONE overlay does not restart, which ends the cycle when the view is hidden.
            if (this@FaceDetectView.visibility == View.GONE) return
            animView.setImageAssetsFolder("images/")
            animView.setAnimation("face_scan.json")
            animView.loop(true)
            animView.playAnimation()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }
}
