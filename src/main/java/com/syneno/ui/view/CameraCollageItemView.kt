/*
 * Draws a small collage or aspect-ratio icon with a stroke paint whose color follows selectedState
 * and whose dash follows dottedLine. With a ratio and an item that has coordinates, it scales each
 * cell's normalized corners into a box of that ratio, centers the box in the view and outlines
 * every cell. An item without coordinates becomes a circle crossed by a diagonal. A ratio with no
 * item gives a centered box and its label, shrunk until it fits. The setters for ratio,
 * selectedState, dottedLine and item call invalidate; the other fields do not.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.android.absbase.utils.dpToPx
import com.android.absbase.utils.getColorCompat
import com.syneno.R
import com.syneno.function.camera.collage.model.CollageItem
import com.syneno.ui.view.camera.RatioCamera

/** Custom view to draw collage Item. */
class CameraCollageItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /** Ratio to draw; without one only a circle is drawn. */
    var ratio: RatioCamera? = null
        set(value) {
            field = value
            // A new ratio restores textSize to defaultTextSize, so a size set for the previous
            // label does not carry over.
            textSize = defaultTextSize
            invalidate()
        }

    /** Select item collage state. */
    var selectedState = false
        set(value) {
            field = value
            invalidate()
        }

    /** Draw line type, true->dotted line, false->solid line. */
    var dottedLine = false
        set(value) {
            field = value
            invalidate()
        }

    /** Line color when the item is selected. */
    var lineColor = Color.WHITE

    /** The color when the item is not selected. */
    var unSelectedColor = getColorCompat(R.color
            .camera_cameraCollageItemView_unselected_color)

    /**  Collage item. */
    var item: CollageItem? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint()
    /**
     * Also serves as the margin for the rectangle and the circle radius, and half of it extends
     * each cell edge.
     */
    private val strokeWidth = 2F.dpToPx()
    /** 描绘区域边距 dp. */
    private val lineInset = 2F.dpToPx()
    /** 线条实虚间隔. */
    private val dashEffect = DashPathEffect(floatArrayOf(8F, 4F), 0F)
    /** Default text size. */
    var defaultTextSize = 8F.dpToPx()
    /** Current text size. */
    var textSize = defaultTextSize
    /** current show gridIndex. */
    var currentSelectItemGridIndex = -1

    init {
        paint.isAntiAlias = true
    }

    /**
     * Besides setting item, which invalidates, this resets textSize, which assigning item directly
     * does not.
     */
    fun setCollageItem(item: CollageItem?) {
        this.item = item
        textSize = defaultTextSize
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (canvas != null) {
            // The paint is shared between draws, so color, width, style and path effect are reset
            // on each pass; this also undoes the FILL style that the label branch leaves behind.
            paint.color = if (selectedState) lineColor else unSelectedColor
            paint.strokeWidth = strokeWidth
            paint.style = Paint.Style.STROKE
            val cx = width / 2F
            val cy = height / 2F
            if (dottedLine) {
                paint.pathEffect = dashEffect
            } else {
                paint.pathEffect = null
            }
            if (ratio != null) {
                var xRatio = ratio!!.value
                // A ratio value of -1 is drawn as a square.
                if (xRatio == -1F) {
                    xRatio = 1F
                }
                var canvasWidth: Float = width.toFloat()
                var canvasHeight: Float = height.toFloat()
                // The box keeps the full width for ratios above 1 and the full height otherwise;
                // in a 100x100 view, 1.78 gives 100x56 and 0.75 gives 75x100.
                if (xRatio > 1) {
                    canvasHeight = canvasWidth / xRatio
                } else {
                    canvasWidth = canvasHeight * xRatio
                }
                if (item != null) {
                    val coordinate = item!!.coordinates
                    val xOffset = lineInset
                    val yOffset = lineInset
                    val inset = strokeWidth / 2
                    if (coordinate != null) {
                        // These offsets center the ratio box; each normalized coordinate is scaled
                        // by the box size and then shifted by them.
                        val leftOffset = (width - canvasWidth) / 2F
                        val topOffset = (height - canvasHeight) / 2F
                        var coordinateLength = 0
                        // Each cell holds its corners as x,y pairs: left-top, right-top, right-bottom, left-bottom.
                        for (p in coordinate) {
                            coordinateLength++
                            val leftTopX = p[0] * canvasWidth + xOffset + leftOffset
                            val leftTopY = p[1] * canvasHeight + yOffset + topOffset
                            val rightTopX = p[2] * canvasWidth - xOffset + leftOffset
                            val rightTopY = p[3] * canvasHeight + yOffset + topOffset
                            val rightBottomX = p[4] * canvasWidth - xOffset + leftOffset
                            val rightBottomY = p[5] * canvasHeight - yOffset + topOffset
                            val leftBottomX = p[6] * canvasWidth + xOffset + leftOffset
                            val leftBottomY = p[7] * canvasHeight - yOffset + topOffset
                            // Each edge is extended by half the stroke width at its ends so
                            // strokes overlap at the corners instead of leaving notches.
                            canvas.drawLines(floatArrayOf(
                                    leftTopX - inset, leftTopY, rightTopX + inset, rightTopY, // top edge
                                    rightTopX, rightTopY - inset, rightBottomX, rightBottomY + inset, // right edge
                                    rightBottomX + inset, rightBottomY, leftBottomX - inset, leftBottomY, // bottom edge
                                    leftBottomX, leftBottomY + inset, leftTopX, leftTopY - inset // left edge
                            ), paint)
                        }
                    } else {
                        // The radius leaves one stroke width of margin from the nearer edge, and
                        // the rotation turns the vertical line through the center into a diagonal.
                        val radius = Math.min(cx, cy) - strokeWidth
                        canvas.drawCircle(cx, cy, radius, paint)
                        canvas.rotate(-45f, cx, cy)
                        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint)
                    }
                } else {
                    // Every side is moved in by one stroke width so the outline stays inside the
                    // ratio box.
                    canvas.drawRect(cx - canvasWidth / 2 + strokeWidth, cy - canvasHeight /
                            2 + strokeWidth, cx + canvasWidth / 2 - strokeWidth, cy +
                            canvasHeight / 2 - strokeWidth, paint)
                    val text = ratio!!.label
                    var currentTextSize = textSize
                    paint.textSize = currentTextSize
                    paint.style = Paint.Style.FILL
                    // FILL style with a thin width draws the label as solid text rather than as an
                    // outline.
                    paint.strokeWidth = 1F
                    var textWidth = paint.measureText(text)
                    // Shrinks a local size by 1 px per step until the label fits inside the box
                    // less one stroke width per side; textSize itself is unchanged, so each draw
                    // starts from it again.
                    while (textWidth > canvasWidth - strokeWidth * 2) {
                        currentTextSize -= 1F
                        paint.textSize = currentTextSize
                        textWidth = paint.measureText(text)
                    }
                    val fontMetrics = paint.fontMetrics
                    // x subtracts half the measured width and y is offset using font metrics, so
                    // the label sits roughly centered on the middle of the view.
                    canvas.drawText(text, cx - textWidth / 2, cy - (fontMetrics.top + fontMetrics.leading) / 2 - fontMetrics.bottom / 2, paint)
                }
            } else {
                // Uses the same radius rule as the item circle but draws no diagonal.
                val clockRadius = Math.min(cx, cy) - strokeWidth
                canvas.drawCircle(cx, cy, clockRadius, paint)
            }
        }
    }
}
