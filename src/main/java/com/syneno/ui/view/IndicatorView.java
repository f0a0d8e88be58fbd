/*
 * Draws a bar barLength wide with a marker that moves between slots spaced slotLength plus margin
 * apart, masking the rest of the bar. The marker is an accent-coloured rectangle, or a bitmap
 * after setIndicatorBitmap. offsetX holds the marker's left edge, and leftRect and rightRect hold
 * the bar on either side of it, which is filled with the mask colour. With a background from
 * setBg, the flipped background is drawn first and a bitmap marker is combined with it through
 * DST_IN; without one, only the marker is drawn at 80 percent alpha. setIndex jumps by whole slots
 * and offsetBy moves by pixels; both refresh the side rects and invalidate.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.android.absbase.ContextHolder;
import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.function.orientation.BitmapLoader;

public class IndicatorView extends View {
    /**
     * Read from resources when the class loads, so ContextHolder must already hold a context by
     * then.
     */
    public static final float slotLength = ContextHolder.getContext().getResources().getDimension(R.dimen.image_eidt_emoji_bar_height);
    private boolean useBitmap = false;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int accentColor;
    private Bitmap indicatorBitmap;
    private PorterDuffXfermode xfermode;
    private int indicatorHeight, indicatorWidth;
    private int currentIndex;
    private float offsetX;
    private Bitmap background;
    private Rect bgDstRect, bgSrcRect;
    private RectF leftRect, rightRect;
    private final float margin;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.white_top_mask_color));
        accentColor = getResources().getColor(R.color.accent_color);
        // useBitmap is still false here, so only the else branch runs; the bitmap path is set up
        // later by setIndicatorBitmap.
        if (useBitmap) {
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        } else {
            indicatorHeight = DisplayUtils.dpToPx(3.0f);
            indicatorWidth = DisplayUtils.dpToPx(20.0f);
        }
        margin = getResources().getDimension(R.dimen.default_margin);
        // Height starts as the 3 dp rectangle height; setIndicatorBitmap updates the bottom later.
        bgDstRect = new Rect(0, 0, BitmapLoader.barLength, indicatorHeight);
        currentIndex = 0;
        // Centres the indicator in the first slot, shifted by margin; slotLength 60, width 20 and
        // margin 10 give 60/2 - 20/2 + 10 = 40.
        offsetX = (slotLength / 2) - (indicatorWidth / 2) + margin;
        leftRect = new RectF(0, 0, offsetX, indicatorHeight);
        rightRect = new RectF(offsetX + indicatorWidth, 0, BitmapLoader.barLength, indicatorHeight);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setIndicatorBitmap(Bitmap indicatorBitmap) {
        useBitmap = true;
        this.indicatorBitmap = indicatorBitmap;
        // The indicator keeps its centre, so offsetX moves by half the change in width.
        offsetX += indicatorWidth / 2 - this.indicatorBitmap.getWidth() / 2;
        // Must come after the offsetX update, which still needs the old width.
        indicatorHeight = this.indicatorBitmap.getHeight();
        indicatorWidth = this.indicatorBitmap.getWidth();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        bgDstRect.bottom = indicatorHeight;
        if (bgSrcRect != null) {
            bgSrcRect.bottom = indicatorHeight;
        }
        // Sets the side rects to the new size and redraws; the height is measured again.
        offsetBy(0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is barLength whatever the spec; height is the current indicator height.
        setMeasuredDimension(BitmapLoader.barLength, indicatorHeight);
    }

    public void setIndex(int index) {
        if (index == currentIndex) return;
        // Each index step moves by slotLength + margin; going from 0 to 2 with 60 and 10 moves 140,
        // and lower indexes move left.
        offsetX += (slotLength + margin) * (index - currentIndex);

        // Side rects follow the marker, covering 0 to offsetX and from the marker's right edge to
        // barLength.
        leftRect.set(0, 0, offsetX, indicatorHeight);
        rightRect.set(offsetX + indicatorWidth, 0, BitmapLoader.barLength, indicatorHeight);
        currentIndex = index;
        invalidate();
    }

    /**
     * Pixel shift, negative to the left; nothing clamps offsetX to the bar.
     */
    public void offsetBy(float x) {
        offsetX += x;
        leftRect.set(0, 0, offsetX, indicatorHeight);
        rightRect.set(offsetX + indicatorWidth, 0, BitmapLoader.barLength, indicatorHeight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            canvas.drawBitmap(background, bgSrcRect, bgDstRect, paint);
            if (useBitmap && indicatorBitmap != null) {
                // DST_IN keeps the drawn background only where the indicator bitmap is opaque
                // within its area; the xfermode is cleared right after so the side rects draw
                // normally.
                paint.setXfermode(xfermode);
                canvas.drawBitmap(indicatorBitmap, offsetX, 0, paint);
                paint.setXfermode(null);
            } else {
                // The rectangle marker borrows the paint with the accent colour, then restores the
                // mask colour for the side rects.
                int originalColor = paint.getColor();
                paint.setColor(accentColor);
                canvas.drawRect(offsetX, 0, offsetX + indicatorWidth, indicatorHeight, paint);
                paint.setColor(originalColor);
            }
            // The mask colour covers the bar on both sides of the marker.
            canvas.drawRect(leftRect, paint);
            canvas.drawRect(rightRect, paint);
        } else {
            // 255 * 0.8 gives 204, and this alpha stays on the paint for later draws.
            paint.setAlpha((int) (255 * 0.8f));
            if (useBitmap && indicatorBitmap != null) {
                canvas.drawBitmap(indicatorBitmap, offsetX, 0, paint);
            } else {
                int originalColor = paint.getColor();
                paint.setColor(accentColor);
                canvas.drawRect(offsetX, 0, offsetX + indicatorWidth, indicatorHeight, paint);
                paint.setColor(originalColor);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The background is a copy made in setBg, so it is recycled here and dropped; drawing
        // after a new attach goes without it until the next setBg.
        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
        background = null;
    }

    public void setBg(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        Matrix matrix = new Matrix();
        // Scale (1, -1) flips the copy upside down.
        matrix.setScale(1, -1);
        background = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // The source rect is made once, from the first background's width and the indicator
        // height; later setBg calls reuse it.
        if (bgSrcRect == null) {
            bgSrcRect = new Rect(0, 0, background.getWidth(), indicatorHeight);
        }
        invalidate();
    }
}
