package com.syneno.function.camera.animation

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * An animation that rotates the view on the Y axis between two specified angles.
 * This animation also adds a translation on the Z axis (depth) to improve the effect.
 */
internal class Rotate3dAnimation constructor(// Private Variables
        private val fromDegrees: Float, private val toDegrees: Float, private val centerX: Float, private val centerY: Float, private val depthZ: Float,
        private val reverse: Boolean)
    : Animation() {

    /**
     * Stays null until initialize() runs.
     */
    private var camera: Camera? = null

    /**
     * Initialize the animation
     */
    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)

        // create a new camera
        camera = Camera()
    }

    /**
     * Transform the Camera of the current animation.
     */
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // Get the current rotation angle of the animation
        val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime

        // Get the current Camera and Matrix object
        val camera = this.camera
        // Frames applied before initialize() leave the matrix untouched.
        if (camera != null) {
            // The camera's result is written straight into the transformation's matrix. The pre-
            // and post-translate afterwards move the pivot from the view's top-left corner to
            // (centerX, centerY).
            val matrix = t.matrix

            // Save the camera state
            camera.save()

            // use of the z axis according to the animation type
            if (reverse) {
                // With reverse set, depth grows from 0 to depthZ, so the view recedes as the
                // animation ends; otherwise it starts at depthZ and comes forward to 0. With
                // depthZ = 300 and time 0.25, this gives 75 when reversed and 225 otherwise.
                camera.translate(0.0f, 0.0f, depthZ * interpolatedTime)
            } else {
                camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime))
            }

            // rotate the camera according to the current rotation angle
            camera.rotateY(degrees)

            // Get the matrix from the camera
            camera.getMatrix(matrix)

            // Restore the camera state
            camera.restore()

            // Pre-translate with the translation
            matrix.preTranslate(-centerX, -centerY)
            // Post-translate with the translation
            matrix.postTranslate(centerX, centerY)
        }
    }

}
