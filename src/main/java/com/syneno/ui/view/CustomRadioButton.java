/*
 * Replaces the stock radio mark with its own drawing. onDraw fills an oval in the current colour
 * when colorCircle is set, draws the bitmap scaled into the same oval's bounds on top of it, and
 * adds a white ring while checked. The checked state comes from RadioButton's own isChecked. The
 * getters expose the brush fields as they were set.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RadioButton;

/**
 * A round brush choice: a color dot (type 1) or an image brush (type 0). The checked one gets a
 * white ring.
 */
public class CustomRadioButton extends RadioButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean colorCircle = true;
    private int color = Color.WHITE;
    private int type = 1;
    /**
     * setColorImage resets this to -1 to mark the brush as a bitmap brush.
     */
    private int image = -1;
    private Bitmap bitmap;

    public CustomRadioButton(Context context) {
        super(context);
        // A null button drawable removes the stock circle, so only what onDraw paints is shown.
        setButtonDrawable(null);
    }

    /**
     * Whether the color dot is drawn under the image.
     */
    public void setColorCircle(boolean colorCircle) {
        this.colorCircle = colorCircle;
        invalidate();
    }

    public void setColorImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        image = -1;
        invalidate();
    }

    public void setColorType(int type) {
        // Unlike setColorValue, this does not invalidate; type only affects what getType returns,
        // not the drawing.
        this.type = type;
    }

    /**
     * Makes this a plain color brush.
     */
    public void setColorValue(int color) {
        this.color = color;
        // A bitmap set earlier is not cleared, so it still draws over the new colour.
        type = 1;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public int getType() {
        return type;
    }

    /**
     * A drawable resource id, or -1 when the image is a bitmap.
     */
    public int getImage() {
        return image;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inset is 8% of the width on every side and also serves as the ring's stroke width. A
        // 100 px wide button gets an 8 px inset and an 8 px ring.
        float ring = getWidth() * 0.08f;
        rect.set(ring, ring, getWidth() - ring, getHeight() - ring);
        if (colorCircle) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawOval(rect, paint);
        }
        // A recycled bitmap is skipped, because drawing one throws.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
        if (isChecked()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(Color.WHITE);
            // The oval grows by half the stroke so the ring exactly fills the margin between the
            // view edge and the dot. With ring 8 the oval moves out to 4 px, and its 8 px stroke
            // spans 0 to 8 px. rect is reset at the start of each draw, so growing it here is
            // harmless.
            rect.inset(-ring / 2, -ring / 2);
            canvas.drawOval(rect, paint);
        }
    }
}
