/*
 * Paints a filled dot at a given horizontal centre on the vertical middle, plus a check ring while
 * checked. setDimensions supplies every size; all sizes are 0 until it is called, so nothing shows
 * before then. setColor sets the dot colour and picks a contrasting ring colour, and setChecked
 * toggles the ring. Every setter invalidates.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch: a dot of the colour, and when checked a ring inside it that contrasts with the
 * colour.
 */
public class ColorView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These sizes are pixels, exactly as passed to setDimensions.
     */
    private int dotRadius;
    private int centerX;
    private int ringRadius;
    private boolean checked;

    public ColorView(Context context) {
        this(context, null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * dotRadius is the swatch's radius, centerX its centre from the left edge (it is centred
     * vertically), and the check ring has strokeWidth and ringRadius.
     */
    public void setDimensions(int dotRadius, int centerX, int strokeWidth, int ringRadius) {
        this.dotRadius = dotRadius;
        this.centerX = centerX;
        this.ringRadius = ringRadius;
        ringPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setColor(int color) {
        dotPaint.setColor(color);
        // A light colour gets a dark ring, a dark one a white ring
        boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 160000;
        // The weights sum to 1000, so the test means a weighted brightness above 160 out of 255.
        // Pure white scores 255000 and gets DKGRAY; pure red scores 76245 and gets WHITE.
        ringPaint.setColor(light ? Color.DKGRAY : Color.WHITE);
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        // The ring shares the dot's centre and is drawn over it, so a ringRadius below dotRadius
        // places the ring inside the dot.
        canvas.drawCircle(centerX, cy, dotRadius, dotPaint);
        if (checked) {
            canvas.drawCircle(centerX, cy, ringRadius, ringPaint);
        }
    }
}
