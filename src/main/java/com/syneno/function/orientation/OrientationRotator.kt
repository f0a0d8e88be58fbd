/*
 * Rotates a set of registered views to follow the device's physical orientation while the screen
 * itself stays put. The sensor listener reduces each raw angle to one of four screen orientations
 * and stores it in `orientation`. Each change restarts a delayed handler message, so only an
 * orientation that holds for the delay window gets animated. The handler then animates from
 * `rotation` to `orientation` on the main thread and records the result in `rotation`. Call
 * `enable` to start listening; `release` stops the sensor, drops pending messages and forgets the
 * views.
 */
package com.syneno.function.orientation

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.OrientationEventListener
import android.view.View
import android.view.animation.AccelerateInterpolator
import java.util.concurrent.CopyOnWriteArrayList

class OrientationRotator(private val context: Context) {
    companion object {
        /**
         * Length of one rotation animation in milliseconds.
         */
        private const val ANIM_DURATION = 500
        /**
         * How long in milliseconds a new orientation must persist before the rotation animation
         * starts.
         */
        private const val ANIM_DELAY_DURATION: Long = 500
        private const val MSG_ROTATE = 1
    }

    private var orientationListener: OrientationEventListener? = null
    /**
     * Views that receive rotation deltas; iteration during an animation works on a snapshot, so
     * adding or clearing views meanwhile does not disturb the loop.
     */
    private val views = CopyOnWriteArrayList<View>()

    /**
     * Bound to the main looper so animations start, and view rotations change, on the UI thread
     * whatever thread posts the message.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            msg?.let {
                when (it.what) {
                    MSG_ROTATE -> {
                        animateRotation(rotation, orientation)
                        // Set only after the animation is started, so the next animation begins
                        // from the orientation just animated to.
                        rotation = orientation
                    }
                }
                return true
            } ?: let {
                return false
            }

        }
    })

    /**
     * Orientation the views were last animated to; it lags `orientation` by the delay and
     * animation.
     */
    private var rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * Most recent quantized sensor orientation, written by the listener and read when the delayed
     * message fires.
     */
    private var orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


    init {
        orientationListener = createOrientationListener(context)
    }

    private fun createOrientationListener(context: Context): OrientationEventListener {
        return object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientationDegree: Int) {
                val lastQuantizedOrientation = orientation
                val newQuantizedOrientation = quantizeOrientation(orientationDegree)

                // Angles in the gaps between bands quantize to unknown and are ignored, so the
                // previous orientation stays until the angle enters another band.
                if (newQuantizedOrientation != lastQuantizedOrientation
                        && ORIENTATION_UNKNOWN != newQuantizedOrientation) {
                    orientation = newQuantizedOrientation
                    scheduleUpdate()
                }
            }
        }
    }

    private fun scheduleUpdate() {
        // Drops any pending rotation so rapid changes restart the delay rather than queueing
        // several animations.
        handler.removeMessages(MSG_ROTATE)
        val msg = Message()
        msg.what = MSG_ROTATE
        handler.sendMessageDelayed(msg, ANIM_DELAY_DURATION)
    }

    private fun animateRotation(fromOrientation: Int, toOrientation: Int) {
        var from = toDegrees(fromOrientation)
        var to = toDegrees(toOrientation)

        // Takes the 90° path across portrait instead of 270° the long way: 0→270 becomes 0→−90,
        // and 270→0 becomes −90→0.
        if (from == 0f && to == 270f) {
            to = -90f
        }
        if (from == 270f && to == 0f) {
            from = -90f
        }

        ValueAnimator.ofFloat(from, to).apply {
            duration = ANIM_DURATION.toLong()
            interpolator = AccelerateInterpolator()

            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                // Tracks the previously applied value so each update adds only the step since the
                // last frame.
                private var lastValue = from
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    animation.animatedValue.let {
                        if (it is Float) {
                            for (view in views) {
                                // Adds a delta rather than setting an absolute angle, so any
                                // rotation a view already had is kept; e.g. values 0, 30, 90 add
                                // 30 then 60.
                                view.rotation += it - lastValue
                            }
                            lastValue = it
                        }
                    }
                }
            })
        }.start()

    }

    fun enable() {
        orientationListener?.enable()
    }

    fun disable() {
        orientationListener?.disable()
    }

    /** Stops listening and animating and lets go of the views. */
    fun release() {
        disable()
        // A null token removes every pending message, including a delayed MSG_ROTATE.
        handler.removeCallbacksAndMessages(null)
        clearViews()
    }

    fun clearViews() {
        views.clear()
    }

    fun addViews(vararg views: View) {
        for (view in views) {
            // Keeps each view once, so it is not rotated twice per frame.
            if (!this.views.contains(view)) {
                this.views.add(view)
            }
        }
    }

    /**
     * Any value other than the four handled orientations yields 0°.
     */
    private fun toDegrees(orientation: Int): Float {
        var degrees = 0f
        when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> degrees = 0f
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> degrees = 90f
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> degrees = 180f
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> degrees = 270f
        }
        return degrees
    }

    // Maps a sensor angle to a screen orientation; an unknown angle counts as portrait.
    private fun quantizeOrientation(orientation: Int): Int {
        return when {
            // Bands are 30° wide around 0, 90, 180 and 270; e.g. 100 gives reverse landscape and
            // 50 gives unknown.
            orientation == OrientationEventListener.ORIENTATION_UNKNOWN || 0 <= orientation && orientation <= 15 || 345 < orientation -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            76 <= orientation && orientation <= 105 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            166 <= orientation && orientation <= 195 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            256 <= orientation && orientation <= 285 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> OrientationEventListener.ORIENTATION_UNKNOWN
        }

    }

}
