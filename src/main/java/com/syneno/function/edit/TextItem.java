/*
 * Represents one piece of text placed on the edit screen and keeps its screen rectangle, handle
 * rectangles, rotation angle and rendered bitmap in step. Content and look change through
 * applyStyle, setColors, setFont and setText, and each of them ends in rebuild. Rebuild lays the
 * text out again with StaticLayout around the current center and redraws the bitmap. Gestures
 * arrive through moveBy, scaleBy, rotateBy and transformByPoints. Scaling multiplies padding,
 * corner radius, text size and wrap width by the same ratio. Text holding characters outside the
 * accepted ranges, such as surrogate chars, is drawn instead by drawBackground with a separate
 * paint and fixed padding.
 */
package com.syneno.function.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.android.absbase.ContextHolder;
import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.bean.EditEmojiBean;
import com.syneno.function.collage.GeometryUtils;
import com.syneno.function.orientation.BitmapLoader;

/**
 * Class used to handle text item screen content in edit mode.
 */

public class TextItem implements EditableItem {

    /**
     * Base values for default text settings
     */
    public static final int MIN_SCALE_SIZE = ContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.scale_smallest_size);
    /**
     * Together with MIN_SCALE_SIZE this bounds the width scaleBy will accept; only the width of
     * the scaled rect is checked, never its height.
     */
    private static final float MAX_SCALE_SIZE = 1.5f * BitmapLoader.COLLAGE_ITEM_MAX_SIZE;
    /**
     * These are the starting values of padding and cornerRadius, which scaleBy later multiplies,
     * while drawBackground keeps using the constants unscaled. Like the other statics here they
     * call ContextHolder.getContext() when the class loads, so a context must already be set by
     * the time TextItem is first used.
     */
    private static final float BG_PADDING = DisplayUtils.dpToPx(ContextHolder.getContext(), 8f);
    private static final float BG_RADIUS = DisplayUtils.dpToPx(ContextHolder.getContext(), 4f);

    public static final int BLACK = Color.rgb(0, 0, 0);
    public static final int SHADOW_DX = DisplayUtils.dpToPx(ContextHolder.getContext(), 0f);
    public static final int SHADOW_DY = DisplayUtils.dpToPx(ContextHolder.getContext(), 0f);
    public static final int SHADOW_RADIUS = DisplayUtils.dpToPx(ContextHolder.getContext(), 5f);

    /**
     * The zOrder associated with the text item.
     */
    private int zOrder;

    /**
     * Max width of the layout
     */
    private float maxWidth = DisplayUtils.getScreenWidth(ContextHolder.getContext()) - DisplayUtils.dpToPx(ContextHolder.getContext(), 40f);

    /**
     * No method in this class writes these four rects; their getters return these same empty
     * instances.
     */
    private RectF flipRect = new RectF();
    private RectF editRect = new RectF();
    private RectF copyRect = new RectF();
    private RectF touchRect = new RectF();
    private boolean needsRefresh = false;

    /**
     * Canvas over the current bitmap; rebuild and scaleBy replace it together with the bitmap,
     * while drawBackground draws through its own local canvas.
     */
    private Canvas canvas;

    /**
     * Text paint
     */
    private TextPaint textPaint;

    /**
     * Bitmap paint
     */
    private TextPaint bitmapPaint;

    /**
     * Background paint
     */
    private Paint bgPaint;

    /**
     * Text content
     */
    private SpannableString text;

    /**
     * Static layout
     */
    private StaticLayout layout;

    /**
     * Background radius
     */
    private float cornerRadius = BG_RADIUS;

    /**
     * Padding
     */
    private float padding = BG_PADDING;

    /**
     * rotation
     */
    private float rotation = 0f;
    /**
     * The bitmap to store item result
     */
    private Bitmap bitmap;
    /**
     * Status to show whether the text would be wrappered or not
     */
    private boolean autoWrap = true;

    private boolean shadowEnabled = false;

    /**
     * Save text color
     */
    private int textColor = Color.WHITE;

    /**
     * Save text style index
     */
    private int colorStyle = 0;

    /**
     * Save font name
     */
    private String fontName = "DEFAULT";

    /**
     * Bounds for the text item in screen coordinates.
     */
    private RectF bounds;

    /**
     * Stores the bounds for the delete handle.
     */
    private RectF deleteHandleRect;

    /**
     * Stores the bounds for the scale handle.
     */
    private RectF scaleHandleRect;

    /**
     * Stores the rect for the hit region of the item.
     */
    private RectF hitRect = new RectF();

    /**
     * Shared matrix that getRotationMatrix overwrites on every call, so a matrix a caller got
     * earlier changes along with it.
     */
    private Matrix rotationMatrix;

    /**
     * Flag to indicate whether the text item is selected.
     */
    private boolean selected;
    /**
     * Flip status
     */
    private boolean flipped = false;

    /**
     * Mirror status
     */
    private boolean mirrored = false;

    /**
     * Set while the text of this item is being edited in the input popup.
     */
    private boolean editing;

    /**
     * Constructor for the TextItem.
     */
    public TextItem(String text, float x, float y, int color) {
        // With null text all setup is skipped: paints, text, layout, bounds and handle rects stay
        // null, so none of the methods that read them may be called on such an item.
        if (null != text) {
            // 初始化文字画笔
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            // Only textPaint is fake-bold; bitmapPaint from initBitmapPaint is not, so the two can
            // measure the same string to different widths.
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(DisplayUtils.spToPx(ContextHolder.getContext(), 32f));

            // 初始化背景画笔
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(Paint.Style.FILL);

            this.text = new SpannableString(text);

            bounds = new RectF();

            // The handle rects must exist before setCenter runs, because its updateHandles call
            // writes into them.
            scaleHandleRect = new RectF();
            deleteHandleRect = new RectF();
            rotationMatrix = new Matrix();

            // 初始化位图文字画笔
            initBitmapPaint();

            // setCenter fixes the first bounds around (x, y) without drawing anything. applyStyle
            // then rebuilds around that center and creates the first bitmap, so this order
            // matters.
            setCenter(x, y);
            // Style 0 draws the text in the given color over a transparent background.
            applyStyle(color, 0, text);
        }
    }

    private void initBitmapPaint() {
        // 初始化文字画笔
        bitmapPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(Color.WHITE);
        // bitmapPaint starts at the same 32sp as textPaint, but scaleBy never changes it, so
        // drawBackground always lays text out at this size.
        bitmapPaint.setTextSize(DisplayUtils.spToPx(ContextHolder.getContext(), 32f));
    }

    /**
     * Centers the item on (x, y) with a fresh layout; unlike rebuild it draws no bitmap.
     */
    public void setCenter(float x, float y) {
        // Create layout
        float maxLineWidth = StaticLayout.getDesiredWidth(text, textPaint);
        if (maxLineWidth > maxWidth) {
            maxLineWidth = maxWidth;
        }
        // The +1 keeps the truncated int width at or above the measured width so the widest line
        // does not wrap: a measured 300.4 gives width 301. Text wider than maxWidth wraps within
        // maxWidth + 1.
        layout = new StaticLayout(text, textPaint, (int) (maxLineWidth + 1), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        float layoutHeight = layout.getHeight();
        // Bounds add padding on every side. For example, x = 500, y = 400, measured width 200,
        // layout height 80 and padding 24 give bounds (376, 336, 624, 464).
        bounds.left = x - maxLineWidth / 2 - padding;
        bounds.top = y - layoutHeight / 2 - padding;
        bounds.right = bounds.left + maxLineWidth + padding * 2;
        bounds.bottom = bounds.top + layoutHeight + padding * 2;

        updateHandles();

        // hitRect gets a copy of the values, not the same object, so it has to be reset after
        // every change to bounds.
        hitRect.set(bounds);
    }

    public void applyStyle(int color, int style, String text) {
        colorStyle = style;
        textColor = color;
        this.text = new SpannableString(text);
        // Style 1 swaps roles: the chosen color fills the background, and the text becomes black
        // when that color is white and white otherwise, so red gives white text on red. Styles 2
        // and 3 keep the text color over a gray or black resource background. Any other value
        // leaves the paints unchanged but still stores the style and text and rebuilds.
        switch (colorStyle) {
            case 0:
                textPaint.setColor(textColor);
                bitmapPaint.setColor(textColor);
                bgPaint.setColor(Color.TRANSPARENT);
                break;
            case 1:
                if (textColor == Color.WHITE) {
                    textPaint.setColor(Color.BLACK);
                    bitmapPaint.setColor(Color.BLACK);
                } else {
                    textPaint.setColor(Color.WHITE);
                    bitmapPaint.setColor(Color.WHITE);
                }
                bgPaint.setColor(textColor);
                break;
            case 2:
                textPaint.setColor(textColor);
                bitmapPaint.setColor(textColor);
                bgPaint.setColor(ContextHolder.getContext().getResources().getColor(R.color.text_bg_color_gray));
                break;
            case 3:
                textPaint.setColor(textColor);
                bitmapPaint.setColor(textColor);
                bgPaint.setColor(ContextHolder.getContext().getResources().getColor(R.color.text_bg_color_black));
                break;
        }

        rebuild(true);
    }

    /**
     * Sets the paints directly without updating textColor or colorStyle, so getColorStyle keeps
     * reporting the last style given to applyStyle.
     */
    public void setColors(int color, int bgColor) {
        textPaint.setColor(color);
        bitmapPaint.setColor(color);
        bgPaint.setColor(bgColor);
        rebuild(true);
    }

    /**
     * Both paints get the typeface so both rendering paths use it; fontName is only stored for
     * getFontName.
     */
    public void setFont(Typeface typeface, String fontName) {
        textPaint.setTypeface(typeface);
        bitmapPaint.setTypeface(typeface);
        this.fontName = fontName;
        rebuild(true);
    }

    /**
     * Only records the index for getColorStyle. The paints are not changed and nothing is redrawn,
     * and a later applyStyle overwrites the value.
     */
    public void setColorStyle(int style) {
        colorStyle = style;
    }

    /**
     * Set the zOrder of the text item.
     */
    public void setZOrder(int zOrder) {
        // Negative values are ignored and the previous order, 0 at first, is kept.
        if (zOrder >= 0) {
            this.zOrder = zOrder;
        }
    }

    /**
     * Get the zOrder of the text item.
     */
    public int getZOrder() {
        return zOrder;
    }

    // Rebuilds the static layout and, for text without special characters, the bitmap.
    private void rebuild(boolean recreateBitmap) {

        // Create bitmap
        if (hasSpecialChars()) {
            // Text with special chars gets its bitmap from drawBackground here, before the layout
            // below is remade. That bitmap is sized independently of the bounds computed
            // afterwards.
            drawBackground();
        }

        // Create layout
        float widestLineWidth = StaticLayout.getDesiredWidth(text, textPaint);
        if (widestLineWidth > maxWidth) {
            widestLineWidth = maxWidth;
        }
        layout = new StaticLayout(text, textPaint, (int) (widestLineWidth + 1),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        float layoutHeight = layout.getHeight();
        // The old center is kept, so a text change grows or shrinks the item where it sits. With
        // center (500, 400), measured width 300, layout height 80 and padding 24, the bounds
        // become (326, 336, 674, 464).
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        bounds.left = centerX - widestLineWidth / 2 - padding;
        bounds.top = centerY - layoutHeight / 2 - padding;
        bounds.right = bounds.left + widestLineWidth + padding * 2;
        bounds.bottom = bounds.top + layoutHeight + padding * 2;

        updateHandles();

        hitRect.set(bounds);


        // The text has not changed since the first check, so exactly one of the two bitmap paths
        // runs.
        if (!hasSpecialChars()) {

            // Recreate the bitmap
            if (null != bitmap) {
                // Recycling invalidates any bitmap returned earlier by getBitmap or
                // getCurrentBitmap, so callers must fetch it again after each rebuild.
                bitmap.recycle();
            }

            // Sizes are truncated to whole pixels, so a bounds width of 248.6 gives 248. The floor
            // of 1 keeps createBitmap from being asked for a zero width or height.
            int width = (int) bounds.width();
            int height = (int) bounds.height();

            width = Math.max(1, width);
            height = Math.max(1, height);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            // Draw background
            canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, bgPaint);
            // Shifting by padding matches the padding added to bounds, so the text lands inside
            // the rounded background.
            canvas.translate(padding, padding);
            layout.draw(canvas);
        }
    }

    private void drawBackground() {
        // Measures with bitmapPaint and pads by the fixed BG_PADDING, so neither textPaint's fake
        // bold nor the padding and text size that scaleBy changes affect this bitmap.
        float bitmapTextWidth = StaticLayout.getDesiredWidth(text, bitmapPaint);
        if (bitmapTextWidth > maxWidth) {
            bitmapTextWidth = maxWidth;
        }
        StaticLayout bitmapLayout = new StaticLayout(text, bitmapPaint, (int) (bitmapTextWidth + 1),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        int layoutHeight = bitmapLayout.getHeight();
        // For example, a measured width of 150.7, layout height 76 and BG_PADDING 24 give width
        // 150 and a 198 × 124 bitmap, with the padding term truncated on its own.
        int width = Math.max(1, (int) bitmapTextWidth);
        int height = Math.max(1, layoutHeight);
        if (null != bitmap) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(width + (int) (BG_PADDING * 2), height + (int) (BG_PADDING * 2),
                Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawRoundRect(new RectF(0, 0, width + (int) (BG_PADDING * 2),
                height + (int) (BG_PADDING * 2)), BG_RADIUS, BG_RADIUS, bgPaint);

        bitmapCanvas.translate(BG_PADDING, BG_PADDING);
        bitmapLayout.draw(bitmapCanvas);
    }

    @Override
    public void setNeedsRefresh(boolean b) {
        needsRefresh = b;
    }

    @Override
    public Matrix getRotationMatrix() {
        // The angle is negated and the pivot is the current bounds center, so a rotation of 30
        // gives a -30 degree matrix around that center. It has to be requested again after a move
        // or scale.
        rotationMatrix.setRotate(-rotation, bounds.centerX(), bounds.centerY());
        return rotationMatrix;
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public void rotateBy(float rotation) {
        // Angles accumulate without wrapping: 350 followed by +20 gives 370.
        this.rotation += rotation;
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void transformByPoints(float x0, float y0, float x1, float y1) {
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        float lastDx = x0 - cx;
        float lastDy = y0 - cy;
        float newDx = x1 - cx;
        float newDy = y1 - cy;

        // This is the ratio of the new to the old distance from the center: with center (0, 0),
        // old point (100, 0) and new point (200, 0) it is 2. If the old point is the center, the
        // division yields infinity or NaN, and scaleBy's range check then rejects it.
        float ratio = (float) (Math.sqrt(newDx * newDx + newDy * newDy) / Math.sqrt(lastDx * lastDx + lastDy * lastDy));

        // The reference point lies one unit right of the center, so both angles from
        // GeometryUtils.getAngle are taken against the same horizontal ray.
        float lastX = cx + 1;
        float lastY = cy;

        double lastAngle = GeometryUtils.getAngle(cx, cy, x0, y0, lastX, lastY);
        double nowAngle = GeometryUtils.getAngle(cx, cy, x1, y1, lastX, lastY);

        //计算象限
        int lastQuadrant = GeometryUtils.getQuadrant(lastDx, lastDy);
        int nowQuadrant = GeometryUtils.getQuadrant(newDx, newDy);

        // Angles whose point getQuadrant places in quadrant 1 or 2 get their sign flipped before
        // the difference is taken.
        if (nowQuadrant == 1 || nowQuadrant == 2) {
            nowAngle = -nowAngle;
        }
        if (lastQuadrant == 1 || lastQuadrant == 2) {
            lastAngle = -lastAngle;
        }

        double deltaAngle = nowAngle - lastAngle;

        // Scaling runs first and may be refused by scaleBy's size limits; the rotation below is
        // applied either way.
        scaleBy(ratio);
        rotateBy((float) deltaAngle);
    }

    @Override
    public void scaleBy(float ratio) {
        Matrix matrix = new Matrix();
        // Scales about the bounds center so the item stays in place: a width of 248 at ratio 1.5
        // becomes 372.
        matrix.setScale(ratio, ratio, bounds.centerX(), bounds.centerY());
        RectF newBounds = new RectF();
        matrix.mapRect(newBounds, bounds);

        // An out-of-range result returns before any field changes, leaving the item exactly as it
        // was.
        if (!(newBounds.width() >= MIN_SCALE_SIZE && newBounds.width() <= MAX_SCALE_SIZE)) {
            return;
        }

        // Padding, corner radius, text size and wrap width all take the same ratio, so the new
        // layout stays proportional to the scaled bounds. At ratio 1.5, padding 24 becomes 36 and
        // a 96 px text size becomes 144.
        padding *= ratio;

        cornerRadius *= ratio;

        textPaint.setTextSize(textPaint.getTextSize() * ratio);

        maxWidth *= ratio;

        // Update layout
        float widestLineWidth = StaticLayout.getDesiredWidth(text, textPaint);
        if (widestLineWidth > maxWidth) {
            widestLineWidth = maxWidth;
        }
        layout = new StaticLayout(text, textPaint, (int) (widestLineWidth + 1),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);

        // bounds becomes a new RectF here, while moveBy and fitToRect edit it in place. A
        // reference kept from an earlier getBounds call stops following the item after a scale.
        bounds = newBounds;
        updateHandles();
        hitRect.set(bounds);

        // Text with special chars keeps the bitmap drawBackground made; scaling does not redraw
        // it.
        if (!hasSpecialChars()) {
            // Update bitmap
            if (null != bitmap) {
                bitmap.recycle();
            }
            // The bitmap is sized from the scaled bounds, truncated to whole pixels.
            bitmap = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // Draw background
            canvas.drawRoundRect(new RectF(0, 0, bounds.width(), bounds.height()), cornerRadius,
                    cornerRadius, bgPaint);
            canvas.translate(padding, padding);
            layout.draw(canvas);
        }
    }

    @Override
    public void moveBy(float dx, float dy) {
        // Moves bounds, both handles and the hit rect in place by the same delta, with no relayout
        // or redraw, so the bitmap is reused as it is.
        bounds.offset(dx, dy);
        scaleHandleRect.offset(dx, dy);
        deleteHandleRect.offset(dx, dy);
        hitRect.offset(dx, dy);
    }

    @Override
    public void fitToRect(RectF rect, float offsetX, float offsetY) {
        // Bounds become rect shifted by (-offsetX, -offsetY); the size follows rect, not
        // the text.
        bounds.left = rect.left - offsetX;
        bounds.right = rect.right - offsetX;
        bounds.top = rect.top - offsetY;
        bounds.bottom = rect.bottom - offsetY;

        // Handles and hit rect follow the new bounds, while text size, padding and bitmap stay as
        // they were.
        updateHandles();
        hitRect.set(bounds);
    }

    @Override
    public void setStrokeWidth(boolean isDeep, float width) {

    }

    @Override
    public void setShadowDx(float shadowDx) {

    }

    @Override
    public void setShadowDy(float shadowDy) {

    }

    @Override
    public RectF getBackgroundRect() {
        return null;
    }

    @Override
    public void setShadowRadius(float radius) {

    }

    /**
     * Scanning stops at the first special char; empty text has none and takes the normal bitmap
     * path.
     */
    private boolean hasSpecialChars() {
        boolean hasSpecialChars = false;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            if (isSpecialChar(text.charAt(i))) {
                hasSpecialChars = true;
                break;
            }
        }
        return hasSpecialChars;
    }

    @Override
    public RectF getHitRect() {
        return hitRect;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public Integer getOpacity() {
        return 0;
    }

    @Override
    public void recycle() {
        // The field keeps the recycled bitmap, so getBitmap returns a bitmap that cannot be drawn
        // until rebuild or scaleBy creates a new one.
        if (null != bitmap) {
            bitmap.recycle();
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    private void updateHandles() {
        // Each handle is a square of side 2 × HANDLE_HALF_SIZE centered on a corner: the scale
        // handle on bottom-right and the delete handle on top-left. With bounds right 624, bottom
        // 464 and a half size of 20, the scale handle is (604, 444, 644, 484).
        scaleHandleRect.left = bounds.right - EditEmojiBean.HANDLE_HALF_SIZE;
        scaleHandleRect.top = bounds.bottom - EditEmojiBean.HANDLE_HALF_SIZE;
        scaleHandleRect.right = bounds.right + EditEmojiBean.HANDLE_HALF_SIZE;
        scaleHandleRect.bottom = bounds.bottom + EditEmojiBean.HANDLE_HALF_SIZE;

        deleteHandleRect.left = bounds.left - EditEmojiBean.HANDLE_HALF_SIZE;
        deleteHandleRect.top = bounds.top - EditEmojiBean.HANDLE_HALF_SIZE;
        deleteHandleRect.right = bounds.left + EditEmojiBean.HANDLE_HALF_SIZE;
        deleteHandleRect.bottom = bounds.top + EditEmojiBean.HANDLE_HALF_SIZE;
    }

    @Override
    public RectF getScaleHandleRect() {
        return scaleHandleRect;
    }

    @Override
    public RectF getDeleteHandleRect() {
        return deleteHandleRect;
    }

    @Override
    public RectF getFlipRect() {
        return flipRect;
    }

    @Override
    public RectF getEditRect() {
        return editRect;
    }

    @Override
    public RectF getCopyRect() {
        return copyRect;
    }

    @Override
    public RectF getTouchRect() {
        return touchRect;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public Bitmap getBitmap(boolean useOriginal, boolean isRender) {
        return null;
    }

    @Override
    public Bitmap getCurrentBitmap() {
        return bitmap;
    }

    @Override
    public int getOriginalHashCode() {
        // TextItem does not override hashCode, so the value is tied to this object rather than to
        // its text.
        return hashCode();
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        // Only stored for isEditing; it does not change drawing or hit testing.
        this.editing = editing;
    }

    @Override
    public void setScale(float scale) {

    }

    @Override
    public void invalidate() {

    }

    public int getColorStyle() {
        return colorStyle;
    }

    public String getText() {
        // toString drops any spans, returning the plain text last passed to the constructor,
        // applyStyle or setText.
        return text.toString();
    }

    public void setText(String text) {
        // Style, paints and center carry over, and rebuild refits the bounds around the current
        // center.
        this.text = new SpannableString(text);
        rebuild(true);
    }

    public String getFontName() {
        return fontName;
    }


    /**
     * Special characters that require use of a Bitmap for the text
     */
    private boolean isSpecialChar(char c) {
        // A char is special when it falls outside the listed ranges. That means control codes
        // other than 0x0, tab, line feed and carriage return, the surrogate range 0xD800 to
        // 0xDFFF, and 0xFFFE or 0xFFFF. Characters beyond the Basic Multilingual Plane, such as
        // most emoji, are stored as two surrogate chars and so always count as special.
        if ((c == 0x0) ||
                (c == 0x9) || (c == 0xA) ||
                (c == 0xD) ||
                ((c >= 0x20) && (c <= 0xD7FF)) ||
                ((c >= 0xE000) && (c <= 0xFFFD)) ||
                ((c >= 0x10000) && (c <= 0x10FFFF))) {
            return false;
        }
        return true;
    }

}
