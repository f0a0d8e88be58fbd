/*
 * setProgress clamps the value and invalidates. onDraw then paints a translucent white wedge whose
 * share of 360 degrees matches the progress, and draws a thin white ring around the same oval.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as a ring that fills like a pie from the top, clockwise, 0 to 100.
 */
public class CircleFillProgressView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircleFillProgressView(Context context) {
        this(context, null);
    }

    public CircleFillProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.WHITE);
        fillPaint.setColor(0x99FFFFFF);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: -5 draws nothing and 150 draws a full disc.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are inset by the 1 dp stroke on every side so the ring is not clipped at the
        // view edge.
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The wedge starts at -90 degrees, which is the top. With useCenter true it is drawn as a
        // pie slice; for example, progress 25 sweeps 90 degrees, to three o'clock.
        canvas.drawArc(bounds, -90, 360f * progress / 100, true, fillPaint);
        canvas.drawOval(bounds, ringPaint);
    }
}
