/*
 * Connects a CameraX Preview to a TextureView. Each time the preview's output changes, the view is
 * attached again and given the new SurfaceTexture. Once the view is laid out, fit rescales it so
 * the buffer's aspect ratio is kept.
 */
package com.syneno.function.camera

import android.graphics.Matrix
import android.util.Size
import android.view.TextureView
import android.view.ViewGroup
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig

/** Builds a preview that shows its output in a TextureView, scaled to fill it without distortion. */
object AutoFitPreviewBuilder {

    fun build(config: PreviewConfig, viewFinder: TextureView): Preview {
        val preview = Preview(config)
        preview.onPreviewOutputUpdateListener = Preview.OnPreviewOutputUpdateListener { output ->
            // A TextureView takes a new SurfaceTexture only once re-attached.
            (viewFinder.parent as? ViewGroup)?.let { parent ->
                val index = parent.indexOfChild(viewFinder)
                // Removing and re-adding at the same index keeps the view's place among its
                // siblings.
                parent.removeView(viewFinder)
                parent.addView(viewFinder, index)
            }
            viewFinder.setSurfaceTexture(output.surfaceTexture)
            // Posted so that fit reads the view's size after layout; a zero size makes fit return
            // without setting a transform.
            viewFinder.post { fit(viewFinder, output.textureSize) }
        }
        return preview
    }

    /** Centre-crops a buffer of the given size into the view. */
    private fun fit(viewFinder: TextureView, buffer: Size) {
        val width = viewFinder.width.toFloat()
        val height = viewFinder.height.toFloat()
        if (width == 0f || height == 0f || buffer.width == 0 || buffer.height == 0) return
        val bufferRatio = buffer.width.toFloat() / buffer.height
        val viewRatio = width / height
        val matrix = Matrix()
        // The TextureView stretches the buffer to its bounds, so one axis is widened back. A
        // 1920x1080 buffer (1.78) in a 1080x1920 view (0.56) gets x scaled by about 3.16, which
        // crops the sides.
        if (bufferRatio > viewRatio) matrix.setScale(bufferRatio / viewRatio, 1f, width / 2, height / 2)
        else matrix.setScale(1f, viewRatio / bufferRatio, width / 2, height / 2)
        viewFinder.setTransform(matrix)
    }
}
