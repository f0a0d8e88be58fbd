/*
 * Keeps one integer progress in 0..MAX. A touch maps the finger's x to a value, and both touches
 * and setProgress pass values through update. update clamps the value, skips it if unchanged,
 * repaints and notifies the listener. Each drag is bracketed by onStartTrackingTouch on down and
 * onStopTrackingTouch on up or cancel. onDraw places the thumb near the bottom of the view and
 * draws getLabel above it, so a subclass changes the readout by overriding getLabel.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar from 0 to 100 that shows its value above the thumb. Dragging reports to the
 * CustomNumSeekBarListener; setProgress reports a changed value with fromUser false.
 */
public class CustomNumSeekBar extends View {

    protected static final int MAX = 100;
    protected final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumb radius of 8 dp also insets both ends of the track, so the thumb never leaves the
     * view.
     */
    protected final float thumbRadius;
    protected int progress;
    private CustomNumSeekBarListener listener;

    public CustomNumSeekBar(Context context) {
        this(context, null);
    }

    public CustomNumSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSeekBarChangeListener(CustomNumSeekBarListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        update(progress, false);
    }

    private void update(int value, boolean fromUser) {
        value = Math.max(0, Math.min(MAX, value));
        // Equal values are dropped. The listener gets no call when a drag stays on the same
        // number, or when setProgress(-10) is called while the value is already 0.
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The usable track is the width minus padding and one thumb radius at each end. For
        // example, width 232 with no padding and thumbRadius 16 gives 200.
        float trackWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // Continuing the example, x = 116 gives (116 - 16) / 200 * 100 = 50. Touches past either
        // end give values outside 0..100, which update clamps. Math.max(1, ...) avoids dividing by
        // zero or by a negative width in a view that is too narrow.
        int value = Math.round((event.getX() - getPaddingLeft() - thumbRadius) / Math.max(1f, trackWidth) * MAX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag once it has started here.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The down position already sets the value, so a tap moves the thumb straight to
                // that point.
                update(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before onStopTrackingTouch, so the listener can
                // read the last value there.
                update(value, true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        // The thumb centre sits one radius above the bottom padding, and the label baseline sits
        // 1.5 radii above that centre. The view's height must leave room for both.
        float y = getHeight() - getPaddingBottom() - thumbRadius;
        // This is the inverse of the mapping in onTouchEvent: progress 50 on the 200 px track puts
        // x at 16 + 100 = 116.
        float x = left + (right - left) * progress / MAX;
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, progressPaint);
        canvas.drawCircle(x, y, thumbRadius, progressPaint);
        canvas.drawText(getLabel(), x, y - thumbRadius * 1.5f, textPaint);
    }

    /**
     * The readout above the thumb: the value itself here.
     */
    protected String getLabel() {
        return String.valueOf(progress);
    }
}
