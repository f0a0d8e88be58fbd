/*
 * Every touch goes first to a scale detector, then to a gesture detector. Taps hit-test the
 * effects of all layers against frameRect, and drags and pinches then change the selected effect's
 * offset and zoom. dispatchDraw paints the children, then the layers from bottom to top inside the
 * frame, then four dark strips around it.
 */
package com.syneno.ui.view.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import com.syneno.ui.view.camera.effect.EffectBean
import com.syneno.ui.view.camera.effect.EffectLayer

/**
 * Lies over the camera preview: shows the picture ratio as a frame (dimming what lies outside it) and the effects
 * of its layers inside that frame. A tap selects the effect under it or, on none, unselects; the selected effect
 * follows drags when movable and pinches when scalable.
 */
class CustomGestureFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnEffectSelectListener {
        fun onEffectUnselected()
        fun onEffectSelected(effectBean: EffectBean)
        fun onEffectDeleted(effectBean: EffectBean)
    }

    private var listener: OnEffectSelectListener? = null
    /**
     * Index 0 is the bottom layer, drawn first; addEffect puts new effects there.
     */
    private var layers = listOf(EffectLayer(), EffectLayer())
    private var ratioType = 0
    private var ratio: RatioCamera? = null
    private var selected: EffectBean? = null
    /**
     * Translucent black, so the preview stays visible but dimmed outside the frame.
     */
    private val maskPaint = Paint().apply { color = 0xB3000000.toInt() }

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown is needed for the detector to report the later tap and
        // scroll.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val frame = frameRect()
            // The list runs bottom to top, so taking the last hit picks the effect drawn on top
            // where several overlap. Unloaded effects have null bounds and are never hit.
            selected = layers.flatMap { it.effects }.lastOrNull { it.bounds(frame)?.contains(e.x, e.y) == true }
            selected.let { if (it == null) listener?.onEffectUnselected() else listener?.onEffectSelected(it) }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            val effect = selected?.takeIf { it.isMovable() } ?: return false
            // dx and dy are the distance moved since the previous event, measured against the
            // finger's direction, so subtracting them makes the effect follow the finger.
            effect.offsetX -= dx
            effect.offsetY -= dy
            invalidate()
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val effect = selected?.takeIf { it.isScalable() } ?: return false
            // Multiplies by the pinch factor and keeps the result between 0.2 and 5; for example,
            // 4.5 × 1.2 = 5.4 is clamped to 5.
            effect.zoom = (effect.zoom * detector.scaleFactor).coerceIn(0.2f, 5f)
            invalidate()
            return true
        }
    })

    fun setOnEffectSelectListener(listener: OnEffectSelectListener?) {
        this.listener = listener
    }

    /** needScale fits the effects to the new frame again, dropping the user's move and zoom. */
    fun updateRatio(type: Int, ratio: RatioCamera, needScale: Boolean = false) {
        ratioType = type
        this.ratio = ratio
        if (needScale) layers.flatMap { it.effects }.forEach { it.offsetX = 0f; it.offsetY = 0f; it.zoom = 1f }
        invalidate()
    }

    fun getRatioType() = ratioType

    fun getRatio() = ratio

    fun setEffectLayers(bottom: EffectLayer, top: EffectLayer) {
        layers = listOf(bottom, top)
        invalidate()
    }

    /** Shows the effect, in the bottom layer unless a layer holds it already. */
    fun addEffect(effect: EffectBean) {
        // An effect already in a layer keeps its place, but it is still loaded and redrawn.
        if (layers.none { it.effects.contains(effect) }) layers[0].addEffect(effect)
        effect.load(width, height)
        invalidate()
    }

    fun removeEffect(effect: EffectBean) {
        layers.forEach { it.effects.remove(effect) }
        // Clears the selection so that later drags and pinches cannot act on the released effect.
        if (selected === effect) selected = null
        effect.release()
        listener?.onEffectDeleted(effect)
        invalidate()
    }

    fun refresh() = invalidate()

    /** The area of the picture ratio, centred, as large as fits; the whole view for the screen's own ratio. */
    fun frameRect(): RectF {
        val w = width.toFloat()
        val h = height.toFloat()
        val value = ratio?.value ?: -1f
        // A value of -1, no ratio, or a view not yet laid out gives the whole view.
        if (value <= 0 || w == 0f || h == 0f) return RectF(0f, 0f, w, h)
        // Uses the full width unless the height limits it. A 1080 × 1920 view with 3:4 gives a
        // width of min(1080, 1440) = 1080, a height of 1440 and a top of 240.
        val frameWidth = minOf(w, h * value)
        val frameHeight = frameWidth / value
        return RectF((w - frameWidth) / 2, (h - frameHeight) / 2, (w + frameWidth) / 2, (h + frameHeight) / 2)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val frame = frameRect()
        layers.forEach { layer -> layer.effects.forEach { it.draw(canvas, frame) } }
        // Top and bottom strips span the full width; the side strips span only the frame's height,
        // so no area is dimmed twice.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, maskPaint)
        canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, maskPaint)
        canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, maskPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event; the scale detector's result is ignored so that taps and
        // scrolls are still reported.
        scaleDetector.onTouchEvent(event)
        return tapDetector.onTouchEvent(event)
    }
}
