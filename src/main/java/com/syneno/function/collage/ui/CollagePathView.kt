/*
 * Shows one collage cell: a bitmap, or the frames of a GIF, drawn through a chain of matrices and
 * cut to a path, with a selection border and touch-driven pan, pinch, rotate and flip.
 * getCombinedMatrix builds the drawing transform from baseMatrix (fit to baseRect), then
 * transformMatrix (rotation and flips), then translateMatrix (pan and pinch), then alignMatrix
 * (offset to the current rect), and setDrawMatrix stores it and posts a redraw through the
 * main-thread handler. A bitmap must first arrive through setBitmap or setFilterBitmap, because
 * onDraw and most gesture handlers return early while initialized is false. For GIF beans, one
 * GifDrawable plays frames into filterBitmap and a second one is seeked for getFrameBitmap. A
 * GPUImageView child can be added to preview filters, and its capture becomes the drawn bitmap.
 */
package com.syneno.function.collage.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.FrameLayout
import com.android.absbase.ContextHolder
import com.android.absbase.ui.BaseActivity
import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.function.camera.filter.GPUImageFilterTools
import com.syneno.function.collage.model.CollageData
import com.syneno.function.collage.state.CollageItemState
import com.syneno.function.filter.FilterAdjustItem
import com.syneno.function.orientation.MatrixAnimation
import com.syneno.ui.view.TextureVideoView
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import pl.droidsonroids.gif.AnimationListener
import pl.droidsonroids.gif.GifDrawable
import java.io.IOException

/**
 * Implements CollageItemView so a collage container can drive it, and AnimationListener so it can
 * be registered on the playing GifDrawable.
 */
class CollagePathView : FrameLayout, CollageItemView, AnimationListener {

    companion object {

        /**
         * Width of the selected border
         */
        private val borderWidth: Int
        /**
         * The `what` code that scheduleInvalidate posts and the handler matches; it sits in the
         * companion and is shared, but each view has its own handler, so views never consume each
         * other's messages.
         */
        private var invalidateMessage = 1
        /**
         * Length in milliseconds of the matrix animation that setAnimationImageMatrix starts.
         */
        private var animDuration: Long = 150

        /**
         * The static [PorterDuffXfermode] to clip bitmap
         */
        private val dstInXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        /**
         * Runs once, when the class is first used, and reads the border width through the context
         * held by ContextHolder rather than any one view's context.
         */
        init {
            val context = ContextHolder.getContext()
            borderWidth = context.resources.getDimensionPixelSize(R.dimen.image_collage_border_width)
        }


    }

    /**
     * Created lazily by setAnimationImageMatrix; onDraw and snapshot read the current animated
     * matrix from them on each frame.
     */
    private var animation: MatrixAnimation? = null
    private var transformation: Transformation? = null

    /**
     * The [Paint] with [dstInXfermode] to clip the bitmap by the path
     */
    private var clipPaint: Paint? = null
    /**
     * Opaque, anti-aliased paint passed to every drawBitmap call in onDraw and snapshot.
     */
    private var fillPaint: Paint? = null

    /**
     * The [Paint] for the selected border
     */
    private var strokePaint: Paint? = null

    /**
     * The clip path and its region
     */
    private var path: Path? = null
    private var region: Region? = null

    /**
     * The bounds of the [path]
     */
    private var bounds = RectF()

    /**
     * The base rect.
     */
    private var baseRect = RectF()
    /**
     * baseMatrix holds the centre-crop fit from fitBitmapToRect, transformMatrix holds rotation
     * and flips about the centre of baseRect, and translateMatrix holds user pans and pinch
     * scaling.
     */
    private var baseMatrix = Matrix()
    private var transformMatrix = Matrix()
    private var translateMatrix = Matrix()

    /**
     * Shift from the top-left of currentRect to the top-left of baseRect, set in setBounds and
     * applied last in the chain.
     */
    private var alignMatrix = Matrix()

    /**
     * The current draw matrix. This matrix result from the chain matrices
     *
     * @see getDrawMatrix
     */
    private var currentDrawMatrix = Matrix()
    /**
     * Scratch matrix that every getCombinedMatrix call resets and returns, so a reference kept by
     * a caller changes on the next call.
     */
    private var combinedMatrix = Matrix()

    /**
     * tempRect is written by fitBitmapToRect. mappedRect is the shared result of getMappedBounds,
     * so its values must be read before the next call.
     */
    private var tempRect = RectF()
    private var mappedRect = RectF()
    /**
     * Set by onRotateBegin and cleared by onRotateEnd.
     */
    private var touchActive = false
    private var collage: CollageData? = null
    /**
     * Set by setBounds: scaleX and scaleY shrink the path by one border width, and offsetX and
     * offsetY shift it by half a border plus the outer-rect offset, for the stroke drawn in
     * dispatchDraw.
     */
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    private var scaleX = 1f
    private var scaleY = 1f
    /**
     * originalBitmap is the unfiltered source given to the GPU preview. filterBitmap is the bitmap
     * actually drawn, and it also receives GIF frames and captured filter output.
     */
    private var originalBitmap: Bitmap? = null
    private var filterBitmap: Bitmap? = null
    private var dragging: Boolean = false
    private var initialized: Boolean = false
    /**
     * Milliseconds of playback time before GIF time starts counting in getFrameBitmap.
     */
    private var startOffset: Int = 0
    private var gifDrawable: GifDrawable? = null
    /**
     * gifFrameDrawable is a stopped decoder used only for seeking. staticBitmap is a copy of the
     * frame at gifDuration, and staticFrameIndex is that frame's index, so getFrameBitmap can
     * return the copy without seeking.
     */
    private var gifFrameDrawable: GifDrawable? = null
    private var staticFrameIndex: Int = 0
    private var staticBitmap: Bitmap? = null
    private var gpuImageView: GPUImageView? = null
    /**
     * Copy of the rect last passed to setBounds.
     */
    private var currentRect = RectF()
    /**
     * While true, onDraw draws nothing into its layer and does not advance the animation, and
     * setAnimationImageMatrix jumps straight to its target.
     */
    private var isInChange: Boolean = false
    private var activity: BaseActivity? = null
    private var bitmapBean: BitmapBean? = null
    private var animating: Boolean = false
    private var isTouch = false
    /**
     * Offset from the current rect's corner to the outer rect's corner; onDraw shifts the canvas
     * by it only while clipping to the path.
     */
    private var translateX: Float = 0f
    private var translateY: Float = 0f
    /**
     * Pixel size of the bitmap at the last fitBitmapToRect, used as the layout size of the GPU
     * preview child.
     */
    private var bitmapWidth: Float = 0f
    private var bitmapHeight: Float = 0f
    /**
     * Saved cell state that applyAdjustments replays and that flipPoint reads for its signs.
     */
    private var preAttr: CollageItemState? = null
    private var mediaCallback: TextureVideoView.PlaybackCallback? = null
    private var callbackIndex = 0
    private var filterController: GPUImageFilterTools.FilterAdjuster? = null
    /**
     * Last value passed to setFilterValue; updateGpuView returns it in both branches.
     */
    var currentPercentage: Int = 0
    /**
     * Toggled on each flip, so after two flips on one axis it is false again; updateGpuView reads
     * it to mirror the preview.
     */
    private var flipHorizontal: Boolean = false
    private var flipVertical: Boolean = false

    /**
     * Sets the flag that gates drawing and gestures without touching the bitmaps or matrices.
     */
    fun setInit(initialized: Boolean) {
        this.initialized = initialized
    }

    /**
     * The bitmap shown at time 0
     */

    val sourceBitmap: Bitmap?
        get() = getFrameBitmap(0)

    /**
     * True if a gif is set
     */
    val hasGifBitmap: Boolean
        get() = bitmapBean != null && gifDrawable != null

    /**
     * The duration of the gif in [bitmapBean], 0 otherwise
     */
    val gifDuration: Int
        get() {
            // Only a bean of type 1 reports its duration, converted to Int; a missing bean or any
            // other type gives 0, and getFrameBitmap, playGif and setBitmapBean all use this value
            // as the GIF length.
            return if (bitmapBean != null) {
                when {
                    bitmapBean!!.type == 1 -> bitmapBean!!.duration.toInt()
                    else -> 0
                }
            } else {
                0
            }

        }

    /**
     * Bound to the main looper, so scheduleInvalidate can run on any thread while invalidate still
     * runs on the UI thread.
     */
    internal var invalidateHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == invalidateMessage) {
                invalidate()
            }
        }
    }


    /**
     * Lays out the optional GPUImageView child with FrameLayout's own rules.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
    }

    /**
     * Constructor for create a new CollageItem view.
     *
     * @param context   The context
     * @param rectF     The rect the photo is fitted into
     * @param path      The clip path
     * @param rect      The current rect, or null
     * @param outSideRect The outside rect, or null
     * @param collage   The data that contains the photo path.
     * @param preAttr   The [CollageItemState] that affects the init display state
     */
    constructor(context: Context, rectF: RectF, path: Path, rect: RectF?, outSideRect: RectF?, collage: CollageData, preAttr: CollageItemState) : super(context) {
        // All setup happens in setupCollage; no bitmap is set yet, so the view draws nothing until
        // setBitmap or setFilterBitmap is called.
        setupCollage(rectF, path, rect, outSideRect, collage, preAttr)
    }


    fun setupCollage(rectF: RectF, path: Path, rect: RectF?, outSideRect: RectF?, collage: CollageData, preAttr: CollageItemState) {
        // FrameLayout does not call onDraw by default, and clearing this flag lets onDraw paint
        // the bitmap.
        setWillNotDraw(false)
        // With hardware acceleration on, the view is backed by its own hardware layer.
        if (isHardwareAccelerated) setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Casting here means a context that is not a BaseActivity makes construction throw a
        // ClassCastException.
        activity = context as BaseActivity

        // DST_IN keeps destination pixels only where the source is drawn, so painting the path
        // after the bitmap inside a layer cuts the bitmap to the path's shape.
        clipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        clipPaint!!.xfermode = dstInXfermode

        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint!!.style = Paint.Style.FILL
        fillPaint!!.color = Color.WHITE

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint!!.style = Paint.Style.STROKE
        // This colour is replaced by updateSelectionColor at the end of setup.
        strokePaint!!.color = resources.getColor(R.color.accent_color)
        strokePaint!!.strokeWidth = borderWidth.toFloat()

        // The caller's RectF and Path objects are stored themselves, not copies; setPath later
        // writes into that same Path with set.
        baseRect = rectF
        this.path = path
        path.computeBounds(bounds, false)

        /**
         * The path and path region to handle touch event
         */
        region = Region()
        // Region takes an integer clip, so the float bounds are truncated toward zero; the region
        // is the path's area inside that clip.
        region!!.setPath(path, Region(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt()))

        this.collage = collage
        this.preAttr = preAttr

        // Both rects are needed for the border inset and the alignment; if either is null,
        // alignMatrix stays at identity until setBounds is called.
        if (rect != null && outSideRect != null) {
            setBounds(rect, outSideRect)
        }

        updateSelectionColor()
    }

    /**
     * Set the original bitmap.
     */
    override fun setOriginalBitmap(bitmap: Bitmap?) {
        originalBitmap = bitmap
    }


    /**
     * Returns the result of Bitmap.createBitmap on the original, or null when no original is set.
     */
    override fun getOriginalBitmap(): Bitmap? = originalBitmap?.let { Bitmap.createBitmap(it) }

    override fun setBitmap(bitmap: Bitmap?, bitmapOrigin: Bitmap?, isGif: Boolean) {
        this.filterBitmap = bitmap

        // The first non-null origin is kept; here later calls never replace an existing
        // originalBitmap, which only setOriginalBitmap or release clears.
        if (originalBitmap == null && bitmapOrigin != null) {
            originalBitmap = bitmapOrigin
        }

        if (!isGif) {
            if (bitmap != null && !bitmap.isRecycled) {
                initialized = true
                // A new still bitmap starts from cleared matrices, so earlier pans, rotations and
                // flips are dropped; only the saved state in preAttr is replayed onto the fresh
                // fit.
                resetBaseMatrices()
                fitBitmapToRect()
                applyAdjustments()
                setDrawMatrix(getCombinedMatrix())
            } else {
                // A null or recycled bitmap turns drawing off and clears every matrix.
                initialized = false
                resetBaseMatrices()
            }
        } else {
            // Used for GIF frames and for captured filter output: the matrices stay as they are,
            // so the new bitmap is drawn with the current transform. When the bitmap is null,
            // onDraw still skips the draw.
            initialized = true
            invalidate()
        }
    }


    /**
     * The [BitmapBean] sets to this View
     */
    override fun setBitmapBean(bean: BitmapBean?) {
        this.bitmapBean = bean

        // The old player is detached and stopped before both drawables are dropped.
        if (gifDrawable != null) {
            gifDrawable!!.removeAnimationListener(this)
            gifDrawable!!.stop()
        }
        gifFrameDrawable = null
        gifDrawable = null
        if (bean == null) {
            return
        }

        // A bean of type 1 is opened as a GIF from its path; other types only set bitmapBean.
        if (bean.type == 1) {
            try {
                /**
                 * The drawable that plays the gif
                 */
                val gifPlay = GifDrawable(bean.path)
                // Plays once; completion is timed by playbackRunnable in playGif rather than read
                // from this drawable.
                gifPlay.setLoopCount(1)
                // Each frame the gif shows comes to invalidateDrawable.
                gifPlay.callback = this
                gifDrawable = gifPlay
                /**
                 * Get the static frame
                 */
                val gifFrame = GifDrawable(bean.path)

                gifFrame.stop()

                gifFrameDrawable = gifFrame

                // The frame at gifDuration, the bean's length, is drawn into a new ARGB_8888
                // bitmap of the same size, and that bitmap is what staticBitmap holds.
                staticBitmap = gifFrame.seekToPositionAndGet(gifDuration)

                var newStaticBitmap: Bitmap? = null

                if (staticBitmap != null) {
                    newStaticBitmap = Bitmap.createBitmap(staticBitmap!!.width, staticBitmap!!.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(newStaticBitmap)
                    canvas.drawBitmap(staticBitmap!!, 0f, 0f, null)
                }

                staticBitmap = newStaticBitmap
                staticFrameIndex = gifFrame.frameIndexAt(gifDuration)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Clears in turn: drawing state and matrices through setBitmap, then the original, then the
     * GIF players.
     */
    override fun release() {
        setBitmap(null, null, false)
        originalBitmap = null
        setBitmapBean(null)
    }

    override fun startPlayback() {
        if (bitmapBean != null && bitmapBean!!.type == 1) {
            playGif()
        }
    }

    override fun pausePlayback() {
        if (bitmapBean != null && bitmapBean!!.type == 1) {
            pauseGif()
        }
    }

    /**
     * Receives each played frame from invalidateDrawable and replaces filterBitmap without
     * touching the matrices, so frames follow the current transform.
     */
    override fun updateGifBitmap(bitmap: Bitmap) {
        if (bitmapBean != null && bitmapBean!!.type == 1) {
            this.filterBitmap = bitmap
            invalidate()
        }
    }

    /**
     * Unlike setBitmap, this keeps baseMatrix and the user transforms and only reapplies the
     * combined matrix, so a filtered copy of the same image keeps its fit; a recycled bitmap turns
     * drawing off and clears the matrices.
     */
    override fun setFilterBitmap(bitmap: Bitmap) {
        filterBitmap = bitmap
        if (!bitmap.isRecycled) {
            initialized = true
            setDrawMatrix(getCombinedMatrix())
        } else {
            initialized = false
            resetBaseMatrices()
        }
    }

    /**
     * Fit the bitmap to the inner [.baseRect]
     *
     *
     * fit the image to the clip area
     * 1. get the short side of the clip area
     * 2. compare width and height
     * 3. compare with the source ratio to work out how to resize the matrix
     * 4. init the basic drawing matrix to bind the bitmap and the clip graph
     *
     * @see baseMatrix
     */
    private fun fitBitmapToRect() {
        // Example with a 400x300 bitmap and a 200x200 rect: bitmapRatio = 1.33 is at least
        // rectRatio = 1, so newW = 266.67, scale = 0.667 and dx = -33.33. The height fills the rect
        // and the width is cropped equally on both sides.
        baseMatrix.reset()
        // With no bitmap, only the reset happens and baseMatrix stays at identity.
        filterBitmap?.let { filterBitmap ->
            val bw = filterBitmap.width.toFloat()
            val bh = filterBitmap.height.toFloat()
            bitmapWidth = bw
            bitmapHeight = bh
            val rw = baseRect.width()
            val rh = baseRect.height()
            val bitmapRatio = bw / bh
            val rectRatio = rw / rh
            val scale: Float
            var dx = 0f
            var dy = 0f

            // Centre-crop: the bitmap always covers the whole rect, and the axis that overflows is
            // cropped evenly on both sides.
            if (bitmapRatio >= rectRatio) {
                val newW = rh * bw / bh
                dx = (rw - newW) / 2
                scale = newW / bw
            } else {
                // Example with a 300x400 bitmap and a 200x200 rect: bitmapRatio 0.75 is below 1,
                // so scale = 200 / 300 = 0.667, the drawn height is 266.67 and dy = (200 - 266.67)
                // / 2 = -33.33.
                scale = rw / bw
                dy = (rh - rw * bh / bw) / 2
            }

            // The scale is about the origin and the shift is posted after it, so dx and dy are in
            // rect pixels and are not scaled.
            baseMatrix.postScale(scale, scale, 0f, 0f)
            baseMatrix.postTranslate(dx, dy)

            tempRect.set(0f, 0f, bw, bh)
            baseMatrix.mapRect(tempRect)
        }
    }

    /**
     * Apply the [CollageItemState] to the new photo
     */
    fun applyAdjustments() {
        // Replays saved state onto the current matrices in a fixed order: rotation, pan,
        // horizontal flip, then vertical flip. Only transformMatrix and translateMatrix change,
        // and the caller must still call setDrawMatrix to show the result.
        preAttr?.let { preAttr ->
            val rotate = preAttr.rotation
            val translate = preAttr.center
            val flipHor = preAttr.isFlipHorizontal()
            val flipVer = preAttr.isFlipVertical()

            if (rotate != 0) {
                rotateContent(rotate)
            }
            // The saved centre values are added as a pan offset; a (0, 0) centre skips this step.
            if (translate.x != 0f || translate.y != 0f) {
                translateMatrix(translate.x, translate.y)
            }
            if (flipHor) {
                flipContent(true)
            }
            if (flipVer) {
                flipContent(false)
            }
        }
    }


    /**
     * @param ix The touch x by position
     * @param iy The touch y by position
     * @return the real x and y to be translate
     */
    fun flipPoint(ix: Float, iy: Float): FloatArray {
        var x = ix
        var y = iy
        preAttr?.let { preAttr ->
            val flip = floatArrayOf(x, y)
            val rotate = preAttr.rotation
            val flipHor = preAttr.isFlipHorizontal()
            val flipVer = preAttr.isFlipVertical()
            // Brings the rotation into 0..359 so that negative angles match too, e.g. -180 gives
            // ((-180 % 360) + 360) % 360 = 180.
            val r = ((rotate % 360) + 360) % 360

            // Only a half turn changes the point, by negating both axes; every other angle leaves
            // it unchanged.
            when (r) {
                180//180°=-180° in AffineTransForm
                -> {
                    x = -x
                    y = -y
                }

            }

            // Each saved flip negates one axis after the rotation step, e.g. rotation 180 with a
            // horizontal flip turns (1, 1) into (1, -1).
            if (flipVer) {
                y = -y
            }
            if (flipHor) {
                x = -x
            }
            flip[0] = x
            flip[1] = y
            return flip
        }
        // Without saved state the point comes back unchanged.
        return floatArrayOf(x, y)
    }

    /**
     * Returns the live baseRect object, not a copy.
     */
    override fun getDefaultRect(): RectF {
        return baseRect
    }

    /**
     * Runs after the children are drawn, so the border is also painted over the GPU preview.
     * Example: a 200 px wide rect with a 4 px border gives scaleX = 196 / 200 = 0.98 and offsetX =
     * translateX + 2, which pulls the stroke in from the cell edges.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (isTouch) {
            val count = canvas.save()
            canvas.scale(scaleX, scaleY)
            canvas.translate(offsetX, offsetY)
            if (path != null && strokePaint != null) {
                canvas.drawPath(path!!, strokePaint!!)
            }
            canvas.restoreToCount(count)
        }
    }

    /**
     * 1.init clip area
     * 2.init matrix
     * 3.display bitmap
     *
     * @param canvas the canvas
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!initialized) {
            return
        }

        // Everything below is drawn into an offscreen layer the size of the view, so the DST_IN
        // mask only affects this view's pixels.
        canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null, Canvas.ALL_SAVE_FLAG)

        if (!isInChange) {
            val anim = animation
            val trans = transformation

            // Advances the animation to the current time; if its matrix already equals the draw
            // matrix, only another frame is requested, otherwise setDrawMatrix stores it and posts
            // a redraw, so each frame drives the next until the animation ends.
            if (anim != null && !anim.hasEnded()) {
                anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), trans)
                if (trans != null) {
                    if (trans.matrix == getDrawMatrix()) {
                        invalidate()
                    } else {
                        setDrawMatrix(trans.matrix)
                    }
                }
            } else {
                animating = false
            }

            if (filterBitmap != null) {
                // Below API 28 and with no child view, the bitmap is drawn first and then masked
                // by painting the path with DST_IN; otherwise the canvas is clipped to the path
                // before the bitmap is drawn. The path is in outer-rect coordinates, so the canvas
                // is shifted only around the path step, and the clip stays in place after the
                // shift back.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && childCount <= 0) {
                    canvas.drawBitmap(filterBitmap!!, getDrawMatrix(), fillPaint)
                    canvas.translate(translateX, translateY)
                    if (path != null && clipPaint != null) {
                        canvas.drawPath(path!!, clipPaint!!)
                    }
                    canvas.translate(-translateX, -translateY)
                } else {
                    canvas.translate(translateX, translateY)
                    if (path != null) {
                        canvas.clipPath(path!!)
                    }
                    canvas.translate(-translateX, -translateY)
                    canvas.drawBitmap(filterBitmap!!, getDrawMatrix(), fillPaint)
                }
            }
        }

    }

    /**
     *updateGpuView the old GPUImageView
     * @param visible 把View设置成Visibility  当为false时候会把它回收
     * @return 把当前的最新的filter选择器的value进行回传
     */
    override fun updateGpuView(visible: Boolean): Int {
        if (visible) {
           var gpuImageView = this.gpuImageView
            // Created once and reused; creating it removes every other child first, gives it the
            // bitmap's pixel size and loads the unfiltered original when that bitmap is still
            // usable.
            if (gpuImageView == null) {
                removeAllViews()
                gpuImageView = GPUImageView(context, null, 1)
                this.gpuImageView = gpuImageView
                val layoutParams = FrameLayout.LayoutParams(bitmapWidth.toInt(), bitmapHeight.toInt())
                addView(gpuImageView, layoutParams)

                originalBitmap?.let {
                    if (!it.isRecycled) {
                        gpuImageView?.setImage(it)
                    }
                }
            }
            // Reads scale and angle from the draw matrix: for rotation θ with uniform scale s,
            // MSKEW_X is -s·sinθ and MSCALE_Y is s·cosθ, so hypot gives s and atan2(MSKEW_Y,
            // MSCALE_Y) gives θ. E.g. scale 0.5 turned 90° gives values -0.5 and 0, so scale 0.5
            // and angle 90.
            val values = FloatArray(9)
            currentDrawMatrix.getValues(values)
            val scale = Math.hypot(values[1].toDouble(), values[4].toDouble()).toFloat()
            var angle = Math.toDegrees(Math.atan2(values[3].toDouble(), values[4].toDouble())).toFloat()
            val rect = getMappedBounds(currentDrawMatrix)
            val centerX = rect.centerX()
            val centerY = rect.centerY()

            // View scale and rotation pivot on the view's centre by default, so the top-left is
            // set half a bitmap size back from the centre of the mapped bounds.
            gpuImageView.run {
                val x = centerX - bitmapWidth / 2f
                val y = centerY - bitmapHeight / 2f
                translationX = x
                translationY = y
                this.scaleX = scale
                this.scaleY = scale
                // A mirror becomes a negative view scale and reverses the rotation direction, so
                // with both flips the angle's sign comes back to the original.
                if (flipHorizontal) {
                    this.scaleX = -1f * scale
                    angle = -angle
                }
                if (flipVertical) {
                    this.scaleY = -1f * scale
                    angle = -angle
                }
                setRotation(angle)
            }
            return currentPercentage
        }else{
            // The capture becomes filterBitmap through the GIF branch of setBitmap, so the current
            // matrices are kept, and it becomes originalBitmap only when none was set. If the
            // capture is interrupted, the child stays attached and the bitmap is unchanged.
            val percentage = currentPercentage
            gpuImageView?.let {
                try {
                    val filteredBitmap = it.capture()
                    setBitmap(filteredBitmap, filteredBitmap, true)
                    removeAllViews()
                    gpuImageView = null
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            return percentage
        }
    }

    /**
     * Drops the preview child without capturing, so filter changes shown in it are not kept.
     */
    override fun removeGpuView() {
        gpuImageView?.let {
            removeAllViews()
            gpuImageView = null
        }
    }

    override fun applyFilters(filters: MutableList<FilterAdjustItem>, currentAdjustItem: FilterAdjustItem) {
        setFilter(GPUImageFilterTools.createFilterGroup(filters, currentAdjustItem))
        gpuImageView?.requestRender()
    }

    override fun setFilter(filter: GPUImageFilter) {
        gpuImageView?.run {
            // Each new filter replaces the one installed; the same filter is not installed again.
            if (this.filter !== filter) {
                // The adjuster is only replaced while a preview exists; without one,
                // setFilterValue keeps driving the previous filter.
                filterController = GPUImageFilterTools.FilterAdjuster(filter)
                this.setFilter(filter)
                filterController?.initialize()
            }
        }
    }

    override fun setFilterValue(value: Int) {
        // The value is stored even when there is no preview, so updateGpuView can return it later.
        currentPercentage=value
        filterController?.adjust(value)
        gpuImageView?.requestRender()
    }

    override fun setIsTouch(isTouch: Boolean) {
        // Only a change posts a redraw, which adds or removes the border in dispatchDraw.
        if (this.isTouch != isTouch) {
            this.isTouch = isTouch
            scheduleInvalidate()
        }
    }

    override fun isTouching(): Boolean = isTouch

    /**
     * Returns the live pan matrix, so changes made by the caller affect the next
     * getCombinedMatrix.
     */
    fun getTranslateMatrix() = translateMatrix

    override fun getPath(): Path? = path

    override fun getRegion(): Region? = region

    /**
     * Copies the new outline into the Path already held instead of replacing the reference, then
     * refreshes bounds and the hit region; nothing happens when no path is held.
     */
    override fun setPath(path: Path) {
        this.path?.set(path)
        this.path?.computeBounds(bounds, false)
        this.path?.let { region?.setPath(it, Region(bounds.left.toInt(), bounds.top.toInt(),
                bounds.right.toInt(), bounds.bottom.toInt())) }
    }

    fun setDefaultRectBounds(rectF: RectF) {

    }

    override fun setBounds(currentRect: RectF, outSideRect: RectF) {
        this.currentRect.set(currentRect)
        // Example: an outer left of 0 and a current left of 10 give translateX = -10.
        translateX = outSideRect.left - this.currentRect.left
        translateY = outSideRect.top - this.currentRect.top
        scaleX = (this.currentRect.width() - borderWidth) / this.currentRect.width()
        scaleY = (this.currentRect.height() - borderWidth) / this.currentRect.height()
        offsetX = translateX + borderWidth / 2
        offsetY = translateY + borderWidth / 2

        // Example: a baseRect left of 10 and a current left of 0 shift the image by +10 on x.
        alignMatrix.reset()
        alignMatrix.postTranslate(baseRect.left - this.currentRect.left,
                baseRect.top - this.currentRect.top)

        updateRectAndMatrix(getMappedBounds(getCombinedMatrix()), null)

        // The draw matrix is updated without posting a redraw.
        setDrawMatrixAndRefresh(getCombinedMatrix(), false)

    }

    override fun getCurrentRect(): RectF {
        return currentRect
    }

    override fun getCollage(): CollageData? = collage

    /**
     * Replaces the cell geometry and starts the image over: all matrices are cleared, the bitmap
     * is refitted to the new rect, alignment is recomputed and preAttr is replayed.
     */
    override fun updateCollage(rectF: RectF, path: Path, currentRect: RectF, outSideRect: RectF, collage: CollageData, preAttr: CollageItemState) {
        resetBaseMatrices()
        baseRect = rectF
        this.path = path
        path.computeBounds(bounds, false)
        region?.setPath(path, Region(bounds.left.toInt(), bounds.top.toInt(),
                bounds.right.toInt(), bounds.bottom.toInt()))
        this.collage = collage
        this.preAttr = preAttr

        val bitmap = filterBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            initialized = true
            fitBitmapToRect()
            // setBounds needs the new baseMatrix, because it rebuilds the draw matrix from
            // getCombinedMatrix.
            setBounds(currentRect, outSideRect)
            applyAdjustments()
            setDrawMatrix(getCombinedMatrix())
        } else {
            // Without a usable bitmap, the bounds and border are still updated, but drawing stays
            // off.
            setBounds(currentRect, outSideRect)
            initialized = false
        }

    }

    /**
     * Unlike [updateCollage], keeps the transform, translate and align matrices
     */
    override fun updateCollageKeepTransform(rectF: RectF, path: Path, currentRect: RectF, outSideRect: RectF, collage: CollageData, preAttr: CollageItemState) {
        // Only the base, combined and draw matrices are cleared. User rotation, pan and alignment
        // carry over to the new rect, and so do the saved adjustments already applied to them.
        resetBaseMatricesKeepTransform()
        baseRect = rectF
        this.path = path
        path.computeBounds(bounds, false)
        region?.setPath(path, Region(bounds.left.toInt(), bounds.top.toInt(),
                bounds.right.toInt(), bounds.bottom.toInt()))
        this.collage = collage
        this.preAttr = preAttr
        // Saved adjustments are not replayed here, because they already live in the kept transform
        // and pan matrices.
        val bitmap = filterBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            initialized = true
            fitBitmapToRect()
            setBounds(currentRect, outSideRect)
            setDrawMatrix(getCombinedMatrix())
        } else {
            setBounds(currentRect, outSideRect)
            initialized = false
        }
    }

    /**
     * The flip flags are cleared together with transformMatrix, so updateGpuView's mirroring
     * matches the matrices.
     */
    fun resetBaseMatrices() {
        baseMatrix.reset()
        transformMatrix.reset()
        flipHorizontal = false
        flipVertical = false
        combinedMatrix.reset()
        translateMatrix.reset()
        currentDrawMatrix.reset()
        alignMatrix.reset()
    }

    private fun resetBaseMatricesKeepTransform() {
        baseMatrix.reset()
        combinedMatrix.reset()
        currentDrawMatrix.reset()
    }

    /**
     * Animate the draw matrix to [matrix], or set it at once while in change
     */
    fun setAnimationImageMatrix(matrix: Matrix) {
        if (!isInChange) {
            animating = true
            if (transformation == null) {
                transformation = Transformation()
            }
            // The animation is made once and reused; each call restarts it from the current draw
            // matrix, so a call during an animation starts from the last frame shown.
            var anim = animation
            if (anim == null) {
                anim = MatrixAnimation(getDrawMatrix(), matrix)
                anim.duration = animDuration
                animation = anim
            }
            anim.setStartMatrix(getDrawMatrix())
            anim.setEndMatrix(matrix)
            anim.start()
            // This redraw starts the frame loop in onDraw.
            scheduleInvalidate()
        } else {
            // onDraw does not advance animations while changing, so the target is set directly.
            setDrawMatrix(matrix)
        }
    }

    /**
     * Get the bitmap for the given time
     *
     * @param time the time in the playback
     */
    override fun getFrameBitmap(time: Long): Bitmap? {
        if (gifFrameDrawable != null) {
            var gifTime = time
            // Maps playback time onto GIF time: up to startOffset gives 0, past the end gives
            // gifDuration, and anything between has the offset subtracted. E.g. with startOffset
            // 500 and duration 2000, time 300 gives 0, 1200 gives 700 and 3000 gives 2000.
            when {
                gifTime <= startOffset -> {
                    gifTime = 0
                }
                gifTime >= startOffset + gifDuration -> {
                    gifTime = gifDuration.toLong()
                }
                else -> {
                    gifTime -= startOffset.toLong()
                }
            }
            val frameIndex = gifFrameDrawable?.frameIndexAt(gifTime.toInt())
            return when {
                // The index of the cached end frame reuses staticBitmap; any other index seeks the
                // stopped decoder.
                frameIndex == null -> return null
                frameIndex == staticFrameIndex -> staticBitmap
                else -> return gifFrameDrawable?.seekToFrameAndGet(frameIndex)
            }
        }
        // Without a GIF decoder, every time gives the current filterBitmap.
        return filterBitmap
    }

    override fun getBitmapBean(): BitmapBean? = bitmapBean

    /**
     * The drawable that plays the gif
     *
     * @see setBitmapBean
     */
    override fun getGifDrawable(): GifDrawable? = gifDrawable

    /**
     * The playing GIF has this view as its callback, so each new frame arrives here and passes its
     * currentFrame to updateGifBitmap; other drawables go to the default handling.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        if (drawable === gifDrawable) {
            updateGifBitmap((drawable as GifDrawable).currentFrame)
        } else {
            super.invalidateDrawable(drawable)
        }
    }

    /**
     * The index of the frame shown at time ms from the start
     */
    private fun GifDrawable.frameIndexAt(time: Int): Int {
        // Adds up frame durations until the running end passes time, e.g. with durations 100, 100
        // and 100, time 150 gives index 1, and time 300 or more gives the last index, 2; a GIF
        // with no frames gives -1.
        var end = 0
        for (i in 0 until numberOfFrames) {
            end += getFrameDuration(i)
            if (time < end) return i
        }
        return numberOfFrames - 1
    }


    /**
     * Removing the pending playbackRunnable stops a paused GIF from reporting completion.
     */
    fun pauseGif() {
        if (gifDrawable != null) {
            removeCallbacks(playbackRunnable)
            gifDrawable!!.removeAnimationListener(this)
            gifDrawable!!.stop()
        }
    }

    fun rewindGif() {
        gifDrawable?.seekTo(0)
    }


    /**
     * Always restarts from the first frame. Completion is posted for gifDuration milliseconds, the
     * bean's length, and replaces any completion still pending.
     */
    fun playGif() {
        if (gifDrawable != null) {
            gifDrawable!!.addAnimationListener(this)
            gifDrawable!!.seekTo(0)
            gifDrawable!!.start()
            removeCallbacks(playbackRunnable)
            postDelayed(playbackRunnable, gifDuration.toLong())
        }
    }

    fun setMediaCallback(callback: TextureVideoView.PlaybackCallback, index: Int) {
        this.mediaCallback = callback
        this.callbackIndex = index
    }

    /**
     * On completion the gif is paused, rewound and redrawn before the callback receives
     * callbackIndex.
     */
    private val playbackRunnable = Runnable {
        pauseGif()
        rewindGif()
        invalidate()
        // The callback gets null in place of a player, together with the index from
        // setMediaCallback.
        mediaCallback?.onCompletion(null, callbackIndex)
    }

    /**
     * Rebuild and return combinedMatrix
     *
     * @return the combined matrix
     */
    fun getCombinedMatrix(): Matrix {
        // Order: fit, then rotation and flips about baseRect's centre, then pan and pinch, then
        // alignment. Because pan comes after rotation, a pan always moves in screen directions
        // whatever the rotation.
        combinedMatrix.reset()
        combinedMatrix.set(baseMatrix)

        combinedMatrix.postConcat(transformMatrix)
        combinedMatrix.postConcat(translateMatrix)
        combinedMatrix.postConcat(alignMatrix)
        return combinedMatrix
    }

    /**
     * Returns a new Matrix, so changes made by the caller do not affect drawing.
     */
    override fun getDrawMatrix(): Matrix {
        return Matrix(currentDrawMatrix)
    }

    fun setDrawMatrix(matrix: Matrix) {
        currentDrawMatrix.set(matrix)
        scheduleInvalidate()
    }

    /**
     * Lets setBounds change the matrix without posting a redraw.
     */
    fun setDrawMatrixAndRefresh(currentDrawMatrix: Matrix, invalidate: Boolean) {
        this.currentDrawMatrix.set(currentDrawMatrix)
        if (invalidate) {
            scheduleInvalidate()
        }
    }

    /**
     * The pivot is the centre of baseRect in fitted coordinates, before pan and alignment are
     * applied.
     */
    override fun rotate(degree: Int) {
        transformMatrix.postRotate(degree.toFloat(), baseRect.width() / 2, baseRect.height() / 2)

        setDefaultRectBounds(getMappedBounds(getCombinedMatrix()))
        setDrawMatrix(getCombinedMatrix())
    }

    /**
     * Each call toggles the flag and mirrors about the centre, so two calls on the same axis
     * cancel out.
     */
    override fun flip(horizontal: Boolean) {
        if (horizontal) {
            flipHorizontal = !flipHorizontal
            transformMatrix.postScale(-1f, 1f, baseRect.width() / 2, baseRect.height() / 2)
        } else {
            flipVertical = !flipVertical
            transformMatrix.postScale(1f, -1f, baseRect.width() / 2, baseRect.height() / 2)
        }
        setDefaultRectBounds(getMappedBounds(getCombinedMatrix()))
        setDrawMatrix(getCombinedMatrix())
    }

    /**
     * Post a single invalidate message unless one is pending
     */
    override fun scheduleInvalidate() {
        if (!invalidateHandler.hasMessages(invalidateMessage)) {
            invalidateHandler.sendEmptyMessage(invalidateMessage)
        }
    }

    /**
     * Returns the shared mappedRect, which the next call overwrites; with no bitmap it is an empty
     * rect at the origin.
     */
    fun getMappedBounds(matrix: Matrix): RectF {
        filterBitmap?.let {
            mappedRect.set(0f, 0f, it.width.toFloat(), it.height.toFloat())
            matrix.mapRect(mappedRect)
            return mappedRect
        }
        mappedRect.set(0f, 0f, 0f, 0f)
        return mappedRect
    }

    override fun getTranslateX(): Float = translateX

    override fun getTranslateY(): Float = translateY

    fun getBitmapWidth(): Int = bitmapWidth.toInt()

    fun getBitmapHeight(): Int = bitmapHeight.toInt()

    /**
     * dragging is set by onScaleBegin and blocks panning in onScroll until the gesture ends here,
     * in onUp or in onScaleEnd.
     */
    override fun onCancel(x: Float, y: Float) {
        if (!initialized) {
            return
        }
        dragging = false
    }

    override fun onUp(x: Float, y: Float) {
        if (!initialized) {
            return
        }
        dragging = false
    }

    override fun onSingleTapUp(x: Float, y: Float): Boolean {
        return true
    }

    /**
     * Returning false while uninitialized declines the gesture.
     */
    override fun onDown(x: Float, y: Float): Boolean {
        return initialized
    }

    /**
     * The distances are subtracted from the pan, so a distanceX of -10 moves the image 10 px to
     * the right.
     */
    override fun onScroll(downX: Float, downY: Float, distanceX: Float, distanceY: Float, x: Float, y: Float): Boolean {
        if (!initialized) {
            return false
        }
        // While a pinch is in progress, scroll events do not pan.
        if (!dragging) {
            translateMatrix.postTranslate(-distanceX, -distanceY)
            setDrawMatrix(getCombinedMatrix())
        }
        return true
    }

    override fun onDoubleTap(x: Float, y: Float): Boolean {
        return false
    }

    override fun onScaleBegin(x: Float, y: Float): Boolean {
        if (!initialized) {
            return false
        }
        dragging = true
        return true
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (!initialized) {
            return false
        }

        return true
    }


    override fun onScale(focusX: Float, focusY: Float, scale: Float): Boolean {
        if (!initialized) return false
        // A NaN or infinite factor is refused and reported as not handled.
        if (!java.lang.Float.isNaN(scale) && !java.lang.Float.isInfinite(scale)) {
            val combined = getCombinedMatrix()
            val rectF = getMappedBounds(combined)


            // Scaling about the centre of the mapped bounds leaves that centre fixed. The
            // translate step below comes before the alignment, so it pivots on the same point
            // taken back through the inverse of alignMatrix.
            combined.postScale(scale, scale, rectF.centerX(), rectF.centerY())

            val newRectF = getMappedBounds(combined)
            // Example: if alignMatrix shifts by (+10, 0) and the new centre is (110, 50) in view
            // space, the pan matrix scales about (100, 50).
            val pivot = floatArrayOf(newRectF.centerX(), newRectF.centerY())
            val inverse = Matrix()
            alignMatrix.invert(inverse)
            inverse.mapPoints(pivot)

            translateMatrix.postScale(scale, scale, pivot[0], pivot[1])

            updateRectAndMatrix(newRectF, null)

            setDrawMatrix(getCombinedMatrix())
            return true
        }
        return false
    }

    override fun onScaleEnd() {
        if (!initialized) {
            return
        }
        dragging = false
    }


    /**
     * 此方法主要处理是否可以开始进行图片处理的旋转/移动/翻转，GIF不允许===
     */
    override fun onRotateBegin(): Boolean {
        if (!initialized) {
            return false
        }
        // Beans of type 1 refuse rotation, and onRotate and onRotateEnd check the same condition.
        if (bitmapBean != null && bitmapBean!!.type == 1) {
            return false
        }
        touchActive = true
        return true
    }

    override fun onRotate(degrees: Float): Boolean {
        if (bitmapBean != null && bitmapBean!!.type == 1) {
            return false
        }

        // The degrees are truncated to Int before being negated, so 2.7 becomes a step of -2
        // degrees and movements under one degree per event are lost.
        rotate(-degrees.toInt())
        return true
    }

    override fun onRotateEnd() {
        if (!initialized) {
            return
        }
        if (bitmapBean != null && bitmapBean!!.type == 1) {
            return
        }
        touchActive = false
    }

    override fun isChanging(): Boolean {
        return isInChange
    }

    override fun snapshot(alpha: Int): Bitmap {
        // At least 2x2, so a view that is not laid out yet still gives a bitmap;
        // Bitmap.createBitmap rejects sizes of zero.
        val wBitmap = Math.max(width, 2)
        val hBitmap = Math.max(height, 2)

        val result = Bitmap.createBitmap(wBitmap, hBitmap, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        // An uninitialized view gives a transparent bitmap.
        if (initialized) {
            // alpha is the layer alpha, in the range 0..255.
            val saveCount = canvas.saveLayerAlpha(0f, 0f, wBitmap.toFloat(), hBitmap.toFloat(), alpha, Canvas.ALL_SAVE_FLAG)

            val anim = animation
            val trans = transformation

            // Advances the animation in the same way as onDraw before reading the draw matrix.
            if (anim != null && !anim.hasEnded()) {

                anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), trans)
                if (trans != null) {
                    if (trans.matrix == getDrawMatrix()) {
                        invalidate()
                    } else {
                        setDrawMatrix(trans.matrix)
                    }
                }
            } else {
                animating = false
            }

            val matrix = getDrawMatrix()
            updateRectAndMatrix(getMappedBounds(matrix), matrix)

            // For a GIF this is the frame at time 0, not the one playing; the bitmap is drawn with
            // the draw matrix alone, without the path mask.
            val bitmap = sourceBitmap
            if (bitmap != null) {

                canvas.drawBitmap(bitmap, matrix, fillPaint)
            }

            canvas.restoreToCount(saveCount)
        }
        return result
    }

    /**
     * Leaving the change state posts a redraw, so onDraw starts drawing and animating again.
     */
    override fun setIsInChange(isInChange: Boolean) {
        if (this.isInChange != isInChange) {
            this.isInChange = isInChange
            scheduleInvalidate()
        }
    }

    override fun getOriginalBitmapHashCode(): Int {
        // Gives 0 when no original is set.
        return originalBitmap?.hashCode() ?: 0
    }

    fun updateSelectionColor() {
        // Replaces the accent colour set in setupCollage; the border is only redrawn when it is
        // shown.
        strokePaint?.color = resources.getColor(R.color.collage_main_selected_color)
        if (isTouch) {
            scheduleInvalidate()
        }
    }

    /**
     * Unlike translateBy, this posts no redraw; applyAdjustments relies on its caller to set the
     * draw matrix afterwards.
     */
    fun translateMatrix(x: Float, y: Float) {
        translateMatrix.postTranslate(x, y)
        setDefaultRectBounds(getMappedBounds(getCombinedMatrix()))
    }

    /**
     * rotateContent and flipContent change the same matrices as rotate and flip, without updating
     * the draw matrix.
     */
    fun rotateContent(degree: Int) {
        transformMatrix.postRotate(degree.toFloat(), baseRect.width() / 2, baseRect.height() / 2)
        setDefaultRectBounds(getMappedBounds(getCombinedMatrix()))
    }

    fun flipContent(horizontal: Boolean) {
        if (horizontal) {
            flipHorizontal = !flipHorizontal
            transformMatrix.postScale(-1f, 1f, baseRect.width() / 2, baseRect.height() / 2)
        } else {
            flipVertical = !flipVertical
            transformMatrix.postScale(1f, -1f, baseRect.width() / 2, baseRect.height() / 2)
        }
        setDefaultRectBounds(getMappedBounds(getCombinedMatrix()))
    }

    /**
     * Pans by a screen offset and returns that offset with the signs from flipPoint, which reads
     * preAttr rather than the current flags; e.g. with a saved 180° rotation, translateBy(5, 3)
     * returns (-5, -3).
     */
    override fun translateBy(px: Float, py: Float): FloatArray {
        val flip = flipPoint(1f, 1f)

        translateMatrix.postTranslate(px, py)

        setDefaultRectBounds(getMappedBounds(getCombinedMatrix()))

        setDrawMatrix(getCombinedMatrix())

        return floatArrayOf(flip[0] * px, flip[1] * py)
    }

    override fun translateFlipped(px: Float, py: Float) {
        // Here the signs from flipPoint are applied to the pan itself.
        val flip = flipPoint(px, py)
        translateMatrix.postTranslate(flip[0], flip[1])

        setDefaultRectBounds(getMappedBounds(getCombinedMatrix()))

        setDrawMatrix(getCombinedMatrix())
    }

    fun setStartOffset(startOffset: Int) {
        // The value is in milliseconds and is read by getFrameBitmap.
        this.startOffset = startOffset
    }

    /**
     * @see AnimationListener
     */
    override fun onAnimationCompleted(loopNumber: Int) {
    }

    override fun onLongPress(x: Float, y: Float) {}


    /**
     * Writes into [data] the offset that brings the displayed bitmap back to the view edges
     *
     * @return true if the offset is larger than a fifth of the view size
     */
    override fun computeEdgeOffset(data: FloatArray): Boolean {
        // Example with a 300x300 view and a shown rect 200 tall with top 10: destY = (300 - 200)
        // / 2 - 10 = 40, so data[1] = -40.
        val showRectF = getMappedBounds(getDrawMatrix())
        val bigRect = RectF()
        var destY = 0f
        var destX = 0f
        if (showRectF.height() > height) {//新矩阵高度大于View高度,竖直平移
            if (showRectF.top > 0) {//顶部的空隙
                destY = -showRectF.top
            } else if (showRectF.bottom < height) {//底部的空隙，需要向下平移
                destY = height - showRectF.bottom
            }
        } else {//缩小图像的竖直平移
            bigRect.set(0f, 0f, width.toFloat(), height.toFloat())
            destY = bigRect.top + (bigRect.height() - showRectF.height()) / 2 - showRectF.top
        }

        // Example with a 300 px wide view and a shown rect from left 20 to right 420: the gap on
        // the left gives destX = -20, so data[0] = 20.
        if (showRectF.width() > width) {
            if (showRectF.left > 0) {//左方出现空隙，需要向左平移
                destX = -showRectF.left
            } else if (showRectF.right < width) {//右方出现空隙，需要向右平移
                destX = width - showRectF.right
            }
        } else {
            bigRect.set(0f, 0f, width.toFloat(), height.toFloat())
            destX = bigRect.left + (bigRect.width() - showRectF.width()) / 2 - showRectF.left
        }
        // The stored values are the negated moves.
        data[0] = -destX
        data[1] = -destY
        // The limit uses integer division, e.g. 300 / 5 = 60 for a 300 px view, so a move of 40
        // returns false.
        return Math.abs(destX) > width / 5 || Math.abs(destY) > height / 5
    }

    private fun updateRectAndMatrix(rect: RectF?, matrix: Matrix?) {

    }

    override fun setVideoPath(path: String) {

    }


}
