/*
 * Models a sticker layer whose look is always recomputed from its unchanged source bitmap. Brush
 * strokes are recorded as paths, each with a copy of the brush paint, and render() draws them as
 * an alpha mask over a saturation- and alpha-filtered copy of the source. Setters only mark the
 * bean dirty, and getBitmap renders lazily when asked. keptStrokes and keptAdjust mark what keep()
 * made final; the strokes above that index and the saved adjust steps are what undoStroke,
 * undoAdjust, hideStrokes and revert may still take back.
 */
package com.syneno.bean;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.syneno.function.edit.BitmapItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker on the edit canvas. Besides moving and scaling like any picture layer, it can be
 * erased and restored with brush strokes, and given another saturation and transparency. Strokes
 * and adjust steps made since the last keep() can be undone or reverted.
 */
public class EditEmojiBean extends BitmapItem {

    /**
     * The paint is copied when the stroke starts, so later changes to the shared brush's width,
     * style or mode leave strokes already drawn as they were.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = new Paint(paint);
        }
    }

    private final EmojiBean emojiBean;
    private final RectF editRect = new RectF();
    private float saturation = 1f;
    private float alpha = 0f;
    private int paintStyle = 0;
    private int paintWidth = 50;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> hiddenStrokes = new ArrayList<>();
    /**
     * Number of strokes at the last keep(); strokes below this index are final and are never
     * undone or hidden.
     */
    private int keptStrokes;
    /**
     * Saved {saturation, alpha} pairs, newest last, which undoAdjust pops.
     */
    private final List<float[]> adjustSteps = new ArrayList<>();
    private float[] keptAdjust = {1f, 0f};
    private Bitmap rendered;
    /**
     * Starts true so the first getBitmap renders; only render() clears it.
     */
    private boolean dirty = true;

    public EditEmojiBean(EmojiBean emojiBean, Bitmap bitmap, RectF bounds) {
        super(bitmap, bounds);
        this.emojiBean = emojiBean;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        syncPaint();
    }

    public EmojiBean getEmojiBean() {
        return emojiBean;
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * The handle on the top right corner, which opens the refine settings.
     */
    @Override
    public RectF getEditRect() {
        // A square whose side is twice HANDLE_HALF_SIZE, centred on the top-right corner of
        // bounds. The same RectF is returned on every call, so the next call overwrites what an
        // earlier caller got.
        editRect.set(bounds.right - HANDLE_HALF_SIZE, bounds.top - HANDLE_HALF_SIZE,
                bounds.right + HANDLE_HALF_SIZE, bounds.top + HANDLE_HALF_SIZE);
        return editRect;
    }

    /**
     * 1 leaves the colors as they are, 0 is gray.
     */
    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        dirty = true;
    }

    /**
     * Transparency, 0 (opaque) to 1.
     */
    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        dirty = true;
    }

    /**
     * 0 is the stiff brush, 1 the soft one.
     */
    public int getPaintStyle() {
        return paintStyle;
    }

    public void setPaintStyle(int paintStyle) {
        this.paintStyle = paintStyle;
        syncPaint();
    }

    /**
     * Brush width in slider units, 0 to 100; 100 is half the sticker's width.
     */
    public int getPaintWidth() {
        return paintWidth;
    }

    public void setPaintWidth(int paintWidth) {
        this.paintWidth = paintWidth;
        syncPaint();
    }

    /**
     * Brings the brush in line with the stored style and width.
     */
    public void syncPaint() {
        // The width scales with the source: for example, paintWidth 50 on a 400 px wide source
        // gives 50 * 400 / 200 = 100 px. It is never below 1 px, so a width of 0 still paints.
        float width = Math.max(1, paintWidth * source.getWidth() / 200f);
        paint.setStrokeWidth(width);
        // The soft brush blurs its edge by a quarter of the stroke width; the stiff brush clears
        // any blur left over from an earlier switch.
        paint.setMaskFilter(paintStyle == 1 ? new BlurMaskFilter(width / 4, BlurMaskFilter.Blur.NORMAL) : null);
    }

    /**
     * Starts a stroke at a point in bitmap pixels: mode 0 erases, 1 restores.
     */
    public void startStroke(int mode, float x, float y) {
        // CLEAR wipes the mask under the stroke, so the sticker disappears there. SRC writes the
        // paint's colour into the mask, and because render keeps sticker pixels only where the
        // mask has alpha, this brings them back. The mode stays set on the shared brush and is
        // copied into the stroke.
        paint.setXfermode(new PorterDuffXfermode(mode == 0 ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC));
        Stroke stroke = new Stroke(paint);
        stroke.path.moveTo(x, y);
        // A tiny segment, so that a tap with no drag still leaves a dot; a path holding only a
        // moveTo draws nothing.
        stroke.path.lineTo(x + 0.1f, y);
        strokes.add(stroke);
        hiddenStrokes.clear();
        dirty = true;
    }

    public void continueStroke(float x, float y) {
        if (!strokes.isEmpty()) {
            strokes.get(strokes.size() - 1).path.lineTo(x, y);
            dirty = true;
        }
    }

    /**
     * Removes the last stroke made since the last keep().
     */
    public void undoStroke() {
        // Stops at keptStrokes, so kept strokes remain however many times undo is pressed.
        if (strokes.size() > keptStrokes) {
            strokes.remove(strokes.size() - 1);
            dirty = true;
        }
    }

    /**
     * Takes away the strokes made since the last keep(); showStrokes() puts them back until a new
     * stroke starts.
     */
    public void hideStrokes() {
        // subList is a view of strokes, so clearing it removes those strokes from strokes itself
        // once they have been copied into hiddenStrokes.
        List<Stroke> recent = strokes.subList(keptStrokes, strokes.size());
        hiddenStrokes.addAll(recent);
        recent.clear();
        dirty = true;
    }

    public void showStrokes() {
        // Appending puts the strokes back in their original order, because any stroke started
        // after hiding would already have cleared hiddenStrokes.
        strokes.addAll(hiddenStrokes);
        hiddenStrokes.clear();
        dirty = true;
    }

    /**
     * Records the current saturation and transparency as an undo point.
     */
    public void saveAdjust() {
        // Call this before changing the values, so that undoAdjust returns to the values as they
        // were before the change.
        adjustSteps.add(new float[]{saturation, alpha});
    }

    /**
     * Goes back to the last undo point.
     */
    public void undoAdjust() {
        if (!adjustSteps.isEmpty()) {
            float[] step = adjustSteps.remove(adjustSteps.size() - 1);
            setSaturation(step[0]);
            setAlpha(step[1]);
        }
    }

    /**
     * Back to the neutral saturation and transparency.
     */
    public void resetAdjust() {
        // Also forgets the undo points, but not keptAdjust, so revert still returns to the kept
        // values.
        adjustSteps.clear();
        setSaturation(1f);
        setAlpha(0f);
    }

    /**
     * Drops every stroke and adjustment made since the last keep().
     */
    public void revert() {
        // hideStrokes moves the recent strokes into hiddenStrokes; clearing that list next stops
        // showStrokes from restoring them.
        hideStrokes();
        hiddenStrokes.clear();
        adjustSteps.clear();
        setSaturation(keptAdjust[0]);
        setAlpha(keptAdjust[1]);
    }

    /**
     * Makes the current look final: later undo and revert stop here.
     */
    public void keep() {
        keptStrokes = strokes.size();
        keptAdjust = new float[]{saturation, alpha};
        hiddenStrokes.clear();
        adjustSteps.clear();
    }

    /**
     * The sticker with its strokes, saturation and transparency applied.
     */
    @Override
    public Bitmap getBitmap() {
        return getBitmap(true, false);
    }

    /**
     * @param filtered true gives the edited sticker, false the sticker as added
     * @param force    renders again even when nothing changed
     */
    @Override
    public Bitmap getBitmap(boolean filtered, boolean force) {
        if (!filtered) {
            // Returns the unedited source itself, not a copy; drawing on it would change what
            // render starts from.
            return source;
        }
        if (rendered == null || dirty || force) {
            render();
        }
        return rendered;
    }

    private void render() {
        int width = source.getWidth();
        int height = source.getHeight();
        // The mask starts as opaque black, so with no strokes every source pixel survives the
        // DST_IN pass.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        maskCanvas.drawColor(Color.BLACK);
        for (Stroke stroke : strokes) {
            maskCanvas.drawPath(stroke.path, stroke.paint);
        }
        if (rendered == null) {
            rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(rendered);
        // Clears the previous render first; otherwise old pixels would show through where a stroke
        // has just erased.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint draw = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        draw.setColorFilter(new ColorMatrixColorFilter(matrix));
        // alpha is a transparency value, so 0 maps to 255 (opaque), and 0.4 maps to round(255 *
        // 0.6) = 153.
        draw.setAlpha(Math.round(255 * (1 - alpha)));
        canvas.drawBitmap(source, 0, 0, draw);
        Paint maskPaint = new Paint();
        // DST_IN keeps the filtered sticker only where the mask has alpha, scaled by that alpha,
        // so erase strokes cut holes and soft strokes fade their edges.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        mask.recycle();
        dirty = false;
    }
}
