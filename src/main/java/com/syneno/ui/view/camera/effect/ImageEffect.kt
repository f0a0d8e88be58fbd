/*
 * Decodes the picture once on load and works out its rectangle from the frame, offset and zoom.
 * draw and renderBitmap both use that rectangle, so the rendered picture matches what is shown.
 * After release the bounds are null and the effect is neither drawn nor hit.
 */
package com.syneno.ui.view.camera.effect

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.syneno.bean.ThumbnailBean
import com.syneno.media.BitmapUtils
import com.syneno.ui.view.camera.CustomGestureFrameLayout
import kotlin.math.max
import kotlin.math.roundToInt

/** A picture shown fitted inside the frame, then moved and zoomed as the user did. */
class ImageEffect private constructor(private val bean: ThumbnailBean) : EffectBean() {
    @Volatile
    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    fun getImagePath(): String? = bean.path

    override fun load(width: Int, height: Int) {
        // Decodes only once; max keeps the requested size at least 1 when the view is not yet laid
        // out.
        if (bitmap == null) bitmap = BitmapUtils.decodeFile(bean.path, max(width, 1), max(height, 1))
    }

    override fun bounds(frame: RectF): RectF? {
        val picture = bitmap ?: return null
        // The scale that fits the whole picture inside the frame, times zoom. A 2000 × 1000
        // picture in a 1000 × 1000 frame gets min(0.5, 1) = 0.5, so it shows at 1000 × 500 when
        // zoom is 1.
        val fit = minOf(frame.width() / picture.width, frame.height() / picture.height) * zoom
        val width = picture.width * fit
        val height = picture.height * fit
        val left = frame.centerX() - width / 2 + offsetX
        val top = frame.centerY() - height / 2 + offsetY
        return RectF(left, top, left + width, top + height)
    }

    override fun draw(canvas: Canvas, frame: RectF) {
        val picture = bitmap ?: return
        bounds(frame)?.let { canvas.drawBitmap(picture, null, it, paint) }
    }

    override fun release() {
        bitmap = null
    }

    /**
     * The picture at the size it shows in view, or null when it is not loaded or shows nowhere. time is the moment
     * of a moving effect to render; a picture is the same at every moment.
     */
    fun renderBitmap(time: Long, view: CustomGestureFrameLayout): Bitmap? {
        val picture = bitmap ?: return null
        val shown = bounds(view.frameRect()) ?: return null
        val width = shown.width().roundToInt()
        val height = shown.height().roundToInt()
        // createScaledBitmap needs both sizes to be at least 1.
        if (width < 1 || height < 1) return null
        return Bitmap.createScaledBitmap(picture, width, height, true)
    }

    companion object {
        /** editable: whether the user may move and zoom it. */
        fun create(bean: ThumbnailBean, editable: Boolean) = ImageEffect(bean).apply {
            setMovable(editable)
            setScalable(editable)
        }
    }
}
