/*
 * Holds the state shared by all effects: the movable and scalable switches and the user's offset
 * and zoom, which CustomGestureFrameLayout changes directly. Subclasses supply loading, placement,
 * drawing and release.
 */
package com.syneno.ui.view.camera.effect

import android.graphics.Canvas
import android.graphics.RectF

/** Something shown over the camera preview by a CustomGestureFrameLayout, which the user may move and zoom. */
abstract class EffectBean {
    /**
     * Both start true, so a new effect is editable until it is told otherwise.
     */
    private var movable = true
    private var scalable = true

    /** The user's move (px) and zoom. */
    internal var offsetX = 0f
    internal var offsetY = 0f
    internal var zoom = 1f

    fun setMovable(movable: Boolean) {
        this.movable = movable
    }

    fun setScalable(scalable: Boolean) {
        this.scalable = scalable
    }

    fun isMovable() = movable

    fun isScalable() = scalable

    /** Loads what it shows, sized for a frame of width x height px. */
    internal abstract fun load(width: Int, height: Int)

    /** Where it shows in the frame, or null before it is loaded. */
    internal abstract fun bounds(frame: RectF): RectF?

    internal abstract fun draw(canvas: Canvas, frame: RectF)

    internal abstract fun release()
}
