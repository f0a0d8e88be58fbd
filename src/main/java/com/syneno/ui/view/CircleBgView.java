/*
 * Draws one circle centred in the view. setColorRes supplies the two colours, setChecked picks one
 * of them, and setFillStyle switches between a filled disc and a ring. Each setter invalidates, so
 * onDraw repaints with the current state.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle behind a list cell, drawn in the normal or the selected colour; filled, or as a ring.
 */
public class CircleBgView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both colours are 0, which is fully transparent, until setColorRes is called.
     */
    private int normalColor;
    private int selectedColor;
    private boolean checked;

    public CircleBgView(Context context) {
        this(context, null);
    }

    public CircleBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 2 dp wide; onDraw also uses it to shrink the radius.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        setFillStyle(false);
    }

    public void setColorRes(int normalColorRes, int selectedColorRes) {
        normalColor = getResources().getColor(normalColorRes);
        selectedColor = getResources().getColor(selectedColorRes);
        invalidate();
    }

    public void setFillStyle(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(checked ? selectedColor : normalColor);
        // Half the stroke is taken off so that a ring stays inside the bounds; the same is done
        // for a filled circle. In a 48 x 40 view at density 2 the stroke is 4, so the radius is 20
        // - 2 = 18.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth() / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
