/*
 * Adds two things to the inherited seek bar's drawing: a centre tick and a gradient shader on the
 * inherited track paint. It then hands drawing to the superclass, and getLabel swaps in the custom
 * text. Each setter stores its value and calls invalidate, so the next onDraw picks it up.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.syneno.ui.view.CustomNumSeekBar;

/**
 * The editor's seek bar: its readout can be any text, a range below zero marks its middle with a
 * vertical line, and the track can be a colour gradient.
 */
public class CollageSeekBar extends CustomNumSeekBar {
    private String text;
    private boolean showVerticalLine;
    private int[] gradientColors;

    public CollageSeekBar(Context context) {
        this(context, null);
    }

    public CollageSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setShowVerticalLine(boolean show) {
        showVerticalLine = show;
        invalidate();
    }

    public void setBackgroundGradientColor(int[] colors) {
        gradientColors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // left and right are the extremes of the thumb centre, inset by thumbRadius, so the
        // gradient and the centre tick line up with the thumb's travel.
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        float y = getHeight() - getPaddingBottom() - thumbRadius;
        if (gradientColors != null) {
            // A new shader is built on every draw from the current width. Null positions spread
            // the colours evenly, and CLAMP repeats the end colours beyond the ends.
            trackPaint.setShader(new LinearGradient(left, y, right, y, gradientColors, null, Shader.TileMode.CLAMP));
        }
        if (showVerticalLine) {
            // This is drawn before super.onDraw, so whatever the superclass draws lands on top.
            // The line is thumbRadius tall and centred on y.
            canvas.drawLine((left + right) / 2, y - thumbRadius / 2, (left + right) / 2, y + thumbRadius / 2, trackPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected String getLabel() {
        // Null text falls back to the inherited label; an empty string is shown as it is.
        return text != null ? text : super.getLabel();
    }
}
