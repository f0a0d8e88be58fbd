/*
 * Draws a numeric keypad of eleven circle-outlined keys (1–9, 0 and an "X" delete key), sized from
 * the display's pixel dimensions, and reports presses to a single OnNumberClickListener.
 * initLayout computes the key centers once during construction. ACTION_DOWN runs adjustTouch,
 * which snaps the press to a key center, sets pressedKey and touchState, and requests a redraw so
 * onDraw fills that key. ACTION_UP passes pressedKey to the listener and then clears the shared
 * touch state with resetFocus; ACTION_CANCEL only clears the state and reports a release.
 */
package com.syneno.function.gallery.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.android.absbase.utils.DisplayUtils

/**
 * 自定义数字键盘
 *
 */
class NumberKeyboard @JvmOverloads constructor(private val context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * Radius of every drawn key circle; touchRadius copies it as the half-width of each key's hit
     * box.
     */
    private var radius: Float = 0.toFloat()
    val paint = Paint()
    /**
     * A quarter of the display width, used as both the column spacing and the row spacing, so keys
     * sit on a square grid.
     */
    private var stepX: Float = 0.toFloat()
    /**
     * Key centers filled by initLayout and read by adjustTouch: three columns here and four rows
     * in yArray.
     */
    private val xArray = FloatArray(3)
    private val yArray = FloatArray(4)

    private var xOffset: Int = 0
    private var yOffset: Int = 0
    /**
     * Snapped center of the pressed key; zero means there is nothing to highlight, which onDraw
     * checks.
     */
    private var touchX: Float = 0.toFloat()
    private var touchY: Float = 0.toFloat()
    private var baseY: Float = 0.toFloat()
    private var touchRadius: Int = 0
    //按下的按键，-1 为无，-2 为删除键
    private var pressedKey = -1
    /**
     * 触摸状态
     */
    private var touchState = -1
    //数字点击事件
    private var numberClickListener: OnNumberClickListener? = null

    /**
     * Read from display metrics on each access, not from the view's measured size, so the layout
     * follows the screen rather than the view bounds.
     */
    private val windowWidth: Int
        get() = context.resources.displayMetrics.widthPixels

    private val windowHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    init {
        // The offsets are assigned before initLayout because initLayout reads them; the layout is
        // computed only here, so later size changes do not move the keys.
        radius = DisplayUtils.dpToPx(30f).toFloat()
        yOffset = DisplayUtils.dpToPx(7.5f)
        xOffset = DisplayUtils.dpToPx(5f)
        touchRadius = radius.toInt()
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val windowWidth = windowWidth
        val windowHeight = windowHeight
        // For example, at 1080×1920 stepX = 1080 / 4 = 270 and baseY = (1920 − 640) / 2 = 640, so
        // the top row's baseline is a third of the way down.
        stepX = (windowWidth / 4).toFloat()
        //数字是个长方形，上下留点空白间距  这里上下居中即可
        baseY = ((windowHeight - windowHeight / 3) / 2).toFloat()
        // Key centers are shifted right by xOffset and up by yOffset from where the digit text
        // is drawn, because drawText puts the text's left edge and baseline at that point.
        // adjustTouch and the circles use these same centers.
        xArray[0] = stepX + xOffset
        xArray[1] = stepX * 2 + xOffset
        xArray[2] = stepX * 3 + xOffset
        yArray[0] = baseY - yOffset
        yArray[1] = baseY + stepX - yOffset
        yArray[2] = baseY + stepX * 2 - yOffset
        yArray[3] = baseY + stepX * 3 - yOffset
    }

    /**
     * 设置点击事件
     *
     * @param onNumberClick
     */
    fun setOnNumberClick(onNumberClick: OnNumberClickListener) {
        // Only one listener is kept; a second call replaces the first.
        numberClickListener = onNumberClick
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        //绘制输入的数字
        paint.reset()
        // The reset above clears the centered alignment and fill style left by the previous press
        // highlight, so digits are drawn from their left edge at multiples of stepX.
        paint.color = Color.WHITE
        paint.textSize = DisplayUtils.dpToPx(20f).toFloat()
        paint.strokeWidth = 2f
        canvas.drawText("1", stepX, baseY, paint)
        canvas.drawText("2", stepX * 2, baseY, paint)
        canvas.drawText("3", stepX * 3, baseY, paint)

        canvas.drawText("4", stepX, baseY + stepX, paint)
        canvas.drawText("5", stepX * 2, baseY + stepX, paint)
        canvas.drawText("6", stepX * 3, baseY + stepX, paint)

        canvas.drawText("7", stepX, baseY + stepX * 2, paint)
        canvas.drawText("8", stepX * 2, baseY + stepX * 2, paint)
        canvas.drawText("9", stepX * 3, baseY + stepX * 2, paint)


        // The bottom row has no left key; "X" is the delete key, which adjustTouch maps to
        // pressedKey −2.
        canvas.drawText("0", stepX * 2, baseY + stepX * 3, paint)
        canvas.drawText("X", stepX * 3, baseY + stepX * 3, paint)

        //绘制键盘的背景框
        // 设置颜色
        paint.color = Color.WHITE
        // 设置是否抗锯齿
        paint.isAntiAlias = true
        // 设置画笔的样式 空心
        paint.style = Paint.Style.STROKE
        //画圆 下面三行都是这个样子，圆圈和数字
        canvas.drawCircle(stepX + xOffset, baseY - yOffset, radius, paint)
        canvas.drawCircle(stepX * 2 + xOffset, baseY - yOffset, radius, paint)
        canvas.drawCircle(stepX * 3 + xOffset, baseY - yOffset, radius, paint)

        canvas.drawCircle(stepX + xOffset, baseY + stepX - yOffset, radius, paint)
        canvas.drawCircle(stepX * 2 + xOffset, baseY + stepX - yOffset, radius, paint)
        canvas.drawCircle(stepX * 3 + xOffset, baseY + stepX - yOffset, radius, paint)

        canvas.drawCircle(stepX + xOffset, baseY + stepX * 2 - yOffset, radius, paint)
        canvas.drawCircle(stepX * 2 + xOffset, baseY + stepX * 2 - yOffset, radius, paint)
        canvas.drawCircle(stepX * 3 + xOffset, baseY + stepX * 2 - yOffset, radius, paint)


        canvas.drawCircle(stepX * 2 + xOffset, baseY + stepX * 3 - yOffset, radius, paint)
        canvas.drawCircle(stepX * 3 + xOffset, baseY + stepX * 3 - yOffset, radius, paint)
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL_AND_STROKE
        // Both coordinates are positive only when adjustTouch matched both a column and a row; a
        // press that matches a column but falls between rows leaves touchY at 0, so no highlight
        // is drawn.
        if (touchX > 0 && touchY > 0) {
            if (touchState == TOUCHSTATE_DOWN) {
                // 按下去的状态
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawCircle(touchX, touchY, radius, paint)
                paint.textAlign = Paint.Align.CENTER
                paint.color = Color.BLACK
                // pressedKey −2 shows "X"; any other value is drawn as its number. The label is
                // shifted down 10dp so that the centered text's baseline falls below the circle
                // center.
                canvas.drawText(if (pressedKey == -2) "X" else "" + pressedKey, touchX, DisplayUtils.dpToPx(10f) + touchY, paint)
            } else if (touchState == TOUCHSTATE_UP) {
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(touchX, touchY, radius, paint)
                // Clearing the coordinates makes later draws skip the highlight until the next
                // press.
                touchX = 0f
                touchY = 0f
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        //按下抬起的动作响应都在本方法里，必须接收ACTION_DOWN，否则不会响应ACTION_UP
        //执行点击事件
        val numberClickListener = this.numberClickListener

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                adjustTouch(event.x, event.y)

                // adjustTouch has already set pressedKey, so onPress fires only when the press
                // lands on a key.
                if (numberClickListener != null && pressedKey != -1) {
                    //分发按下按键的事件
                    numberClickListener.onPress()
                }
                // Returning true on down claims the gesture, so the matching ACTION_UP is
                // delivered here.
                return true
            }
            MotionEvent.ACTION_UP -> {
                touchState = TOUCHSTATE_UP
                invalidate()
                // The listener reads pressedKey before resetFocus below sets it back to −1.
                if (numberClickListener != null) {
                    if (pressedKey == -2) {
                        //删除键
                        numberClickListener.onDelete()
                    } else if (pressedKey != -1) {
                        numberClickListener.onNumber(pressedKey)
                    }
                    // onRelease fires whenever a listener is set, even if the press hit no key.
                    numberClickListener.onRelease()
                }
                resetFocus()

                return true
            }
            MotionEvent.ACTION_CANCEL ->{
                // A cancelled press reports no number and no delete, only a release.
                resetFocus()
                numberClickListener?.onRelease()
                return true
            }
            else -> {
                // Other actions, such as ACTION_MOVE, leave pressedKey unchanged, so the key
                // chosen on down is the one reported on release even if the finger slides off it.
                return false
            }
        }
    }

    /**
     * Returns to the idle state: no key (−1), no touch state (−1) and zero coordinates.
     */
    private fun resetFocus() {
        touchX = 0f
        touchY = 0f
        touchState = -1
        pressedKey = -1
    }

    /**
     * Maps a press to the key whose center lies within touchRadius on both axes, so the hit area
     * is a square, not the drawn circle. Columns are tested in order and the first matching column
     * wins. Only the middle and right columns have a fourth row. A press outside every key leaves
     * pressedKey at -1 but still marks the state as pressed.
     */
    private fun adjustTouch(x: Float, y: Float) {
        // For example, with stepX 270, xOffset 15 and touchRadius 90, column 0 is centered at 285
        // and accepts x from 195 to 375, and column 1 accepts 465 to 645; x = 400 matches no
        // column.
        if (x >= xArray[0] - touchRadius && x <= xArray[0] + touchRadius) {
            touchX = xArray[0]
            if (y >= yArray[0] - touchRadius && y <= yArray[0] + touchRadius) {
                touchY = yArray[0]
                pressedKey = 1
            } else if (y >= yArray[1] - touchRadius && y <= yArray[1] + touchRadius) {
                touchY = yArray[1]
                pressedKey = 4
            } else if (y >= yArray[2] - touchRadius && y <= yArray[2] + touchRadius) {
                touchY = yArray[2]
                pressedKey = 7
            }
        } else if (x >= xArray[1] - touchRadius && x <= xArray[1] + touchRadius) {
            touchX = xArray[1]
            if (y >= yArray[0] - touchRadius && y <= yArray[0] + touchRadius) {
                touchY = yArray[0]
                pressedKey = 2
            } else if (y >= yArray[1] - touchRadius && y <= yArray[1] + touchRadius) {
                touchY = yArray[1]
                pressedKey = 5
            } else if (y >= yArray[2] - touchRadius && y <= yArray[2] + touchRadius) {
                touchY = yArray[2]
                pressedKey = 8
            } else if (y >= yArray[3] - touchRadius && y <= yArray[3] + touchRadius) {
                touchY = yArray[3]
                pressedKey = 0
            }
        } else if (x >= xArray[2] - touchRadius && x <= xArray[2] + touchRadius) {
            touchX = xArray[2]
            if (y >= yArray[0] - touchRadius && y <= yArray[0] + touchRadius) {
                touchY = yArray[0]
                pressedKey = 3
            } else if (y >= yArray[1] - touchRadius && y <= yArray[1] + touchRadius) {
                touchY = yArray[1]
                pressedKey = 6
            } else if (y >= yArray[2] - touchRadius && y <= yArray[2] + touchRadius) {
                touchY = yArray[2]
                pressedKey = 9
            } else if (y >= yArray[3] - touchRadius && y <= yArray[3] + touchRadius) {
                touchY = yArray[3]
                pressedKey = -2
            }
        }
        touchState = TOUCHSTATE_DOWN
        invalidate()
    }

    /**
     * onRelease and onPress have empty default bodies, so an implementer only has to provide
     * onNumber and onDelete.
     */
    interface OnNumberClickListener {
        fun onNumber(number: Int)
        fun onDelete()
        fun onRelease() {}
        fun onPress() {}
    }

    companion object {
        /**
         * touchState takes the values UP (1) and DOWN (0), and −1 means idle.
         */
        private const val TOUCHSTATE_UP = 1
        private const val TOUCHSTATE_DOWN = 0
    }
}
