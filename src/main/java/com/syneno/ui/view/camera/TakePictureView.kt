/*
 * A shutter button view that draws a gradient-filled circle with a centred bitmap, and a progress
 * arc while it records. Touches go through a GestureController: a single tap calls onTakePicture,
 * a long press starts recording when canRecordVideo is set, and lifting or cancelling stops it.
 * While recording, a main-looper handler reruns progressTicker every tickDelay ms to update
 * progress and redraw until maxDuration passes. Move events during recording are forwarded to
 * onScale.
 */
package com.syneno.ui.view.camera

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.alexvasilkov.gestures.GestureController
import com.alexvasilkov.gestures.Settings
import com.alexvasilkov.gestures.State
import com.android.absbase.utils.ResourceUtils
import com.syneno.R

class TakePictureView @JvmOverloads constructor(
	private val context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr), com.alexvasilkov.gestures.views.interfaces.GestureView {

	// Arc styles drawn while recording
	private val modeSweep = 0
	private val modeGrow = 1
	/**
	 * Never reassigned in this class, so the sweep style is the one drawn.
	 */
	private var mode = modeSweep
	private var circleStartColor = 0
	private var circleEndColor = 0
	private var width = 0f
	private var height = 0f
	private var strokeWidth = 0f
	private var shutterStartColor = 0
	private var shutterEndColor = 0
	/**
	 * The view scales up to this factor over animDuration ms when recording starts and back to 1
	 * when it stops.
	 */
	private var scaleFactor = 1.5f
	private var animDuration = 200L
	/**
	 * The recording limit in ms and the denominator that turns progress into arc degrees.
	 */
	private var maxDuration = 30 * 1000L
	/**
	 * arcRect is inset by half of this on every side.
	 */
	private var radius = 0
	/**
	 * About one frame at 60 fps between progress updates.
	 */
	private var tickDelay = 16L

	private var isRecording = false
	private var recordStartTime: Long = 0
	/**
	 * Elapsed ms since recordStartTime, set only through setProgress.
	 */
	private var progress: Long = 0

	private var centerBitmap: Bitmap? = null
	private var arcRect: RectF? = null

	private var drawFilter: PaintFlagsDrawFilter? = null
	private val strokePaint = Paint()
	private val fillPaint = Paint()
	var takePictureActionListener: CameraTouchListener? = null

	var canRecordVideo = true

	/**
	 * A copy of the latest down event, passed to onScale as the reference point for moves.
	 */
	private var downEvent: MotionEvent? = null
	private lateinit var gestureController: GestureController

	/**
	 * Bound to the main looper, so progressTicker and its invalidate calls run on the UI thread.
	 */
	private var handler: Handler? = Handler(context.mainLooper)

	// Advances the recording progress every tick and stops once the maximum duration is exceeded
	private val progressTicker: Runnable = object : Runnable {
		override fun run() {
			val now = System.currentTimeMillis()
			val elapsed = now - recordStartTime
			// Example: at 30000 ms the arc is set to a full 360°, and at the first tick past 30000
			// recording stops instead.
			if (elapsed > maxDuration) {
				stopRecording()
				return
			}
			setProgress(elapsed)
			handler?.postDelayed(this, tickDelay)
		}
	}


	init {
		circleStartColor = ResourceUtils.getColor(R.color.camera_take_picture_circle_start)
		circleEndColor = ResourceUtils.getColor(R.color.camera_take_picture_circle_end)
		width = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_take_picture_width)
		// Both sides come from the width dimension, so the default box is square.
		height = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_take_picture_width)
		strokeWidth = ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_take_picture_stroke)

		shutterStartColor = ResourceUtils.getColor(R.color.shutter_start_color)
		shutterEndColor = ResourceUtils.getColor(R.color.shutter_end_color)

		radius = ResourceUtils.getDimension(R.dimen.camera_effect_edit_take_picture_radius).toInt()
		attrs?.let {
			// The centre bitmap is decoded from the resource id held in the first attribute of the
			// TakePictureView styleable.
			val typedArray = resources.obtainAttributes(it, R.styleable.TakePictureView)
			val drawable = typedArray.getResourceId(0, -1)
			centerBitmap = BitmapFactory.decodeResource(resources, drawable)
			typedArray.recycle()
		}
		// Example: a width of 200 and a radius of 20 give an arc box from (10,10) to (190,190).
		arcRect = RectF().apply {
			set(
				(radius / 2.0f), (radius / 2.0f),
				(width - radius / 2.0f), (height - radius / 2.0f)
			)
		}

		strokePaint.apply {
			isAntiAlias = true
			isFilterBitmap = true
			drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG)
			// The diagonal gradient runs from the top-left corner to (width, height), using the
			// sizes known at init.
			shader = LinearGradient(
				0.0f, 0.0f, width, height, circleStartColor, circleEndColor,
				Shader.TileMode.CLAMP
			)
			style = Paint.Style.STROKE
			// Qualified so that it reads the view's field rather than the Paint's own strokeWidth.
			strokeWidth = this@TakePictureView.strokeWidth
		}

		fillPaint.apply {
			isAntiAlias = true
			isFilterBitmap = true
			drawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG)
			shader = LinearGradient(
				0.0f, 0.0f, width, height, shutterStartColor, shutterEndColor,
				Shader.TileMode.CLAMP
			)
			style = Paint.Style.FILL
		}

		initGestureController()
	}


	/**
	 * Draws on top of the ImageView content, inside save/restoreToCount so the canvas state is
	 * left unchanged.
	 */
	override fun draw(canvas: Canvas) {
		super.draw(canvas)
		canvas.apply {
			val snapshotCount = save()
			// Centred on the pivot, which by default is the view centre, with a diameter equal to
			// width.
			drawCircle(pivotX, pivotY, this@TakePictureView.width / 2, fillPaint)
			centerBitmap?.let {
				drawBitmap(it, (pivotX - it.width / 2), (pivotY - it.height / 2), strokePaint)
			}
			if (isRecording && arcRect != null) {
				if (mode == modeSweep) {
					// Starts at 12 o'clock; at 15000 of 30000 ms it sweeps 180° clockwise.
					drawArc(
						arcRect!!,
						-90f,
						progress.toFloat() / maxDuration * 360,
						false,
						strokePaint
					)
				} else if (mode == modeGrow) {
					// At 15000 ms it starts at 90° and sweeps 180°, so the remaining arc shrinks
					// back toward 12 o'clock.
					drawArc(
						arcRect!!,
						-90 + progress.toFloat() / maxDuration * 360,
						(maxDuration - progress).toFloat() / maxDuration * 360,
						false,
						strokePaint
					)
				}
			}
			restoreToCount(snapshotCount)
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		val measuredWidth = getWidth().toFloat()
		val measuredHeight = getHeight().toFloat()
		// Falls back to the resource dimension when the view still reports a zero size.
		this.width = if (measuredWidth == 0f) ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_take_picture_width) else measuredWidth
		this.height = if (measuredHeight == 0f) ResourceUtils.getDimension(R.dimen.camera_effect_edit_bottom_take_picture_width) else measuredHeight
	}

	private fun setProgress(value: Long) {
		this.progress = value
		// Triggers draw, which recomputes the arc angles from the new progress.
		invalidate()
	}

	private fun initGestureController() {
		isLongClickable = true
		gestureController = GestureController(this)
		gestureController
			.settings
			.setPanEnabled(true)
			.setZoomEnabled(true)
			.setFitMethod(Settings.Fit.INSIDE)
			.setBoundsType(Settings.Bounds.INSIDE)
			.setMinZoom(0.5f)
			.setMaxZoom(0f)
			.setImage(1, 1)
			.enableBounds()
		// Maps gestures onto camera actions through takePictureActionListener.
		gestureController.setOnGesturesListener(
			object : GestureController.SimpleOnGestureListener() {

				override fun onDown(e: MotionEvent) {
					super.onDown(e)
					// Copied because the framework may reuse the event object it passed in.
					downEvent = MotionEvent.obtain(e)
				}

				override fun onSingleTapUp(e: MotionEvent): Boolean {
					// Fires on tap-up without waiting for double-tap confirmation.
					takePictureActionListener?.onTakePicture()
					return super.onSingleTapUp(e)
				}

				override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
					return super.onSingleTapConfirmed(e)
				}

				override fun onUpOrCancel(event: MotionEvent) {
					// Every release or cancel calls this; it does nothing when no recording is
					// running.
					stopRecording()
					super.onUpOrCancel(event)
				}

				override fun onLongPress(event: MotionEvent) {
					// When video is disabled, a long press produces no action at all.
					if (canRecordVideo) {
						startRecording(event)
					}
					super.onLongPress(event)
				}
			}
		)

		// Redraws whenever the controller's state changes or is reset.
		gestureController.addOnStateChangeListener(object : GestureController.OnStateChangeListener {
			override fun onStateChanged(state: State) {
				invalidate()
			}

			override fun onStateReset(oldState: State, newState: State) {
				invalidate()
			}
		})
	}

	private fun acceptsTouchOn(v: View): Boolean {
		return true
	}

	/**
	 * Order: notify the listener, cancel the ticker, animate the size back, then clear the flag
	 * and redraw so the arc disappears.
	 */
	private fun stopRecording() {
		if (isRecording) {
			takePictureActionListener?.onStopRecording()
			// Removes the pending progressTicker along with any other message posted to this
			// handler.
			handler?.removeCallbacksAndMessages(null)

			ObjectAnimator.ofFloat(this, "scaleX", scaleFactor, 1f)
				.setDuration(animDuration)
				.start()
			ObjectAnimator.ofFloat(this, "scaleY", scaleFactor, 1f)
				.setDuration(animDuration)
				.start()

			isRecording = false
			invalidate()
		}
	}

	private fun startRecording(event: MotionEvent) {
		if (!isRecording) {
			// Set before the ticker is posted so that the first tick measures from this moment.
			recordStartTime = System.currentTimeMillis()
			takePictureActionListener?.onStartRecording()
			isRecording = true

			ObjectAnimator.ofFloat(this, "scaleX", 1.0f, scaleFactor)
				.setDuration(animDuration)
				.start()
			ObjectAnimator.ofFloat(this, "scaleY", 1.0f, scaleFactor)
				.setDuration(animDuration)
				.start()

			// Resets the previous recording's progress so the first frame shows an empty arc.
			setProgress(0)
			handler?.post(progressTicker)
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(e: MotionEvent): Boolean {
		if (e.action == MotionEvent.ACTION_MOVE) {
			if (isRecording) {
				// The zero offsets are passed as they are; the listener gets the down and current
				// events to measure the drag.
				takePictureActionListener?.onScale(downEvent, e, 0f, 0f)
			}
		}
		// Every event, including ones forwarded above, is also handed to the controller, whose
		// result decides whether the touch is consumed.
		return gestureController.onTouch(this, e)
	}

	override fun getController(): GestureController {
		return gestureController
	}
}
