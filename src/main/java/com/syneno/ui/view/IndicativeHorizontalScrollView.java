/*
 * A HorizontalScrollView that draws indicator bitmaps near its edges while content lies off-screen
 * on that side, and reports each change of horizontal scroll to a listener. Both happen in
 * dispatchDraw, and only when the first child is wider than the view; the current getScrollX is
 * compared with the value from the previous draw. The indicators switch between full and half
 * alpha on a timer kept in lastTime. A new frame is requested after each draw while both bitmaps
 * are set. setScrollable(false) swallows move events.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 滚动时两边有渐变色指示条的HorizontalScrollView
 */
public class IndicativeHorizontalScrollView extends HorizontalScrollView {
    private Bitmap leftIndicator;
    private Bitmap rightIndicator;
    private OnScrollXListener scrollListener;
    private int lastScrollX = 0;
    private long lastTime;
    private Paint paint;
    private Paint fadedPaint;
    /**
     * Length in ms of each phase of the full/half alpha blink.
     */
    private final int fadeDelayMs = 500;
    private boolean scrollable = true;

    public IndicativeHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public IndicativeHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicativeHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        lastTime = System.currentTimeMillis();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 127 is about half of 255, the faded state.
        fadedPaint.setAlpha(127);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_MOVE is dropped when not scrollable; down and up still reach the view, so
        // taps keep working.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!scrollable) {
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View child = getChildAt(0);
        if (null != child) {
            if (child.getWidth() > getWidth()) { // 只有子view猜宽大于scrollView才发生滚动效果
                int scrollX = getScrollX();
                // Shown once scrolled away from the start; scrollX is added because the canvas is
                // in scrolled coordinates, so the bitmap lands 2 px in from the visible left edge.
                if (0 != scrollX && null != leftIndicator) {
                    int left = scrollX + 2;
                    int top = (getHeight() - leftIndicator.getHeight()) / 2;
                    long current = System.currentTimeMillis();
                    // Within 500 ms of lastTime the bitmap is drawn at full alpha, from 500 to
                    // 1000 ms faded, and past 1000 ms lastTime resets, giving a blink of about one
                    // second.
                    if (current - lastTime > fadeDelayMs) {
                        if (current - lastTime > 2 * fadeDelayMs) {
                            lastTime = current;
                        }
                        canvas.drawBitmap(leftIndicator, left, top, fadedPaint);
                    } else {
                        canvas.drawBitmap(leftIndicator, left, top, paint);
                    }
                }
                // scrollX equals child width minus inner width only at the far end; a child of
                // 1000 in a 400 px view with no padding ends at scrollX 600, where the right
                // indicator hides.
                int scrollViewWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
                if ((0 != scrollX - child.getWidth() + scrollViewWidth) & (null != rightIndicator)) {
                    // Placed 2 px in from the visible right edge, again offset by scrollX.
                    int left = getWidth() - rightIndicator.getWidth() + scrollX - 2;
                    int top = (getHeight() - rightIndicator.getHeight()) / 2;
                    long current = System.currentTimeMillis();
                    if (current - lastTime > fadeDelayMs) {
                        if (current - lastTime > 2 * fadeDelayMs) {
                            lastTime = current;
                        }
                        canvas.drawBitmap(rightIndicator, left, top, fadedPaint);
                    } else {
                        canvas.drawBitmap(rightIndicator, left, top, paint);
                    }
                }
                if (scrollX != lastScrollX) {
                    if (null != scrollListener) {
                        // toRight is true when scrollX rose; equal values never reach this call.
                        scrollListener.onScrollX(scrollX, scrollX - lastScrollX >= 0);
                    }
                    lastScrollX = scrollX;
                }
                if (null != leftIndicator && null != rightIndicator) {
                    // Asks for another draw so the blink keeps advancing even when nothing
                    // scrolls.
                    postInvalidate();
                }
            }
        }
    }

    /** 监听左右滚动回调 */
    public interface OnScrollXListener {
        /**
         * called on scrolling horizontally
         *
         * @param currentX the currentScroll X
         * @param toRight true means scrolling to the right
         */
        void onScrollX(int currentX, boolean toRight);
    }

    /** 设置左右滚动监听 */
    public void setOnScrollXListener(OnScrollXListener scrollXListener) {
        scrollListener = scrollXListener;
    }
}
