/*
 * Draws a border rectangle and a single line of text, and a progress value from 0 to 100 thickens
 * the border and raises the band the text is centered in. Attributes are read in the constructor,
 * but the paints, rectangles and StaticLayout are built only on the first changed layout. Until
 * then onDraw draws nothing and the setters only store their values. After that, setText,
 * setTextColor, setBgColor and setProgress rebuild or adjust those objects in place and then
 * invalidate.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syneno.R;
import com.syneno.utils.ViewLocator;

public class AnimationTextView extends View {

    private int bottomInset;
    private StaticLayout layout;
    private int textColor;
    private int bgColor;

    private Paint bgPaint;

    private TextPaint textPaint;
    private Paint borderPaint;

    private String text;
    private float textWidth;
    private float textX;
    private float textY;

    private int textSize;
    private int progress = 0;

    private RectF viewRect;
    /**
     * The band at the bottom where the text is centered vertically; its top moves up as progress
     * grows.
     */
    private RectF progressRect;
    private RectF borderRect;
    private float baseBorderWidth;

    private float borderStrokeWidth;
    /**
     * This height minus the border width is passed to StaticLayout as the ellipsize width.
     */
    private int maxLayoutHeight;

    private boolean initialized = false;
    private boolean showText = true;
    private boolean progressEnabled = true;

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until layoutText has created the rectangles and paints, which are null
        // before that.
        if (!initialized) {
            return;
        }

        // The stroke is centered on the view's edges, so half of its width falls outside the view.
        canvas.drawRect(borderRect, borderPaint);
        if (showText && layout != null) {
            // Save and restore keep the translation from affecting later drawing.
            int i = canvas.save();
            canvas.translate(textX, textY);
            layout.draw(canvas);
            canvas.restoreToCount(i);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // layoutText does its work only once, so later size changes do not rebuild the rectangles.
        if (changed) {
            layoutText();
        }
    }

    private void readAttributes(AttributeSet attrs) {
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        Resources res = getResources();

        if (attrs != null) {
            TypedArray a = getResources().obtainAttributes(attrs, R.styleable.AnimationTextView);
            textColor = a.getColor(R.styleable.AnimationTextView_atv1TextColor, Color.WHITE);
            bgColor = a.getColor(R.styleable.AnimationTextView_atv3BorderColor, Color.TRANSPARENT);
            textSize = a.getDimensionPixelSize(R.styleable.AnimationTextView_atv2TextSize,
                    res.getDimensionPixelSize(R.dimen.image_edit_seekbar_num_size));
            bottomInset = a.getDimensionPixelSize(R.styleable.AnimationTextView_atv4BottomInset,
                    0);
            maxLayoutHeight = a.getDimensionPixelSize(R.styleable.AnimationTextView_atv5MaxLayoutHeight, 0);
            baseBorderWidth = a.getDimensionPixelSize(R.styleable.AnimationTextView_atv6BorderWidth,
                    res.getDimensionPixelSize(R.dimen.animation_textview_border_width));
            a.recycle();
        } else {
            textColor = Color.WHITE;
            bgColor = Color.TRANSPARENT;
            textSize = res.getDimensionPixelSize(R.dimen.image_edit_seekbar_num_size);
            bottomInset = 0;
            maxLayoutHeight = 0;
            baseBorderWidth = res.getDimensionPixelSize(R.dimen.animation_textview_border_width);
        }
        // The stroke starts at the base width and grows with progress.
        borderStrokeWidth = baseBorderWidth;
        // Starting with empty text lets layoutText measure and build a layout before any setText
        // call.
        text = "";
    }

    private void layoutText() {
        if (!initialized) {
            initialized = true;
            viewRect = ViewLocator.getViewRect(this);
            // The band starts as a strip bottomInset high along the bottom edge.
            progressRect = new RectF(0, viewRect.height() - bottomInset, viewRect.width(), viewRect.height());

            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setFakeBoldText(true);
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(bgColor);

            if (progress != 0) {
                // Example: a 100px high, 200px wide view with bottomInset 10, base border 4 and
                // progress 50 gives top = 100 - (90 / 100 * 50 + 10) = 45 and stroke = 196 / 100 *
                // 50 + 4 = 102.
                progressRect.top = viewRect.height() - ((viewRect.height() - bottomInset) / 100.0f * progress + bottomInset);
                borderStrokeWidth = (viewRect.width() - baseBorderWidth) / 100.0f * progress + baseBorderWidth;
            }

            borderRect = new RectF();
            borderRect.set(0, 0, viewRect.width(), viewRect.height());
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(bgColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderStrokeWidth);

            textWidth = StaticLayout.getDesiredWidth(text, textPaint);

            // The layout is one pixel wider than the measured width, so truncating the float does
            // not force the text to wrap.
            layout = new StaticLayout(text, 0, text.length(), textPaint, (int) (textWidth + 1),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false,
                    TextUtils.TruncateAt.END, maxLayoutHeight - (int) baseBorderWidth);
            int layoutHeight = layout.getHeight();
            // The text is centered horizontally in the band but never starts left of half the
            // border width; text wider than the view would otherwise get a negative x.
            textX = progressRect.left + (progressRect.width() - textWidth) / 2.0f;
            textX = Math.max(textX, baseBorderWidth / 2.0f);
            // The text is centered vertically in the band.
            textY = progressRect.top + (progressRect.height() - layoutHeight) / 2.0f;
            invalidate();
        }
    }

    public void setText(String text) {

        // null and an empty string are both stored as an empty string.
        if (TextUtils.isEmpty(text)) {
            this.text = "";
        } else {
            this.text = text;
        }

        if (initialized) {
            textWidth = StaticLayout.getDesiredWidth(this.text, textPaint);
            layout = new StaticLayout(this.text, 0, this.text.length(), textPaint, (int) (textWidth + 1),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false,
                    TextUtils.TruncateAt.END, maxLayoutHeight - (int) baseBorderWidth);
            int layoutHeight = layout.getHeight();
            textX = progressRect.left + (progressRect.width() - textWidth) / 2.0f;
            textX = Math.max(textX, baseBorderWidth / 2.0f);
            textY = progressRect.top + (progressRect.height() - layoutHeight) / 2.0f;
            invalidate();
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        if (initialized) {
            textPaint.setColor(color);
            textWidth = StaticLayout.getDesiredWidth(text, textPaint);
            // Color does not change the measured width, so the layout is rebuilt but textX and
            // textY stay as they are.
            layout = new StaticLayout(text, 0, text.length(), textPaint, (int) (textWidth + 1),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false,
                    TextUtils.TruncateAt.END, maxLayoutHeight - (int) baseBorderWidth);
            invalidate();
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        if (initialized) {
            // Both paints take the new color, but only borderPaint is used by onDraw.
            bgPaint.setColor(this.bgColor);

            borderPaint.setColor(bgColor);
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // When progressEnabled is false, the value is dropped rather than stored.
        if (progressEnabled) {
            this.progress = progress;
            // Before initialization the value is only stored, and layoutText applies it later with
            // the same formulas.
            if (initialized) {
                progressRect.top = viewRect.height() - ((viewRect.height() - bottomInset) / 100.0f * progress + bottomInset);
                borderStrokeWidth = (viewRect.width() - baseBorderWidth) / 100.0f * progress + baseBorderWidth;
                borderPaint.setStrokeWidth(borderStrokeWidth);

                // Only the vertical position is recomputed, because the band's width does not
                // change with progress.
                int layoutHeight = layout.getHeight();
                textY = progressRect.top + (progressRect.height() - layoutHeight) / 2.0f;

                invalidate();
            }
        }
    }
}
