/*
 * Doodle view that keeps every stroke as a Step of points in the base bitmap's pixel space. It
 * paints them onto layer, a bitmap the size of the base bitmap that already holds the base
 * picture. Touches are mapped from view pixels to bitmap pixels through getShownRect, added to the
 * current step and painted onto layer one segment at a time. redraw rebuilds layer from the base
 * and all steps whenever the steps or the base change, and onDraw scales layer into the shown
 * rect. setBaseBitmap must come first, because without a layer touches are ignored.
 */
package com.syneno.function.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The doodle surface. Strokes are kept as steps in bitmap coordinates and painted onto a layer of
 * the base bitmap's size, which is shown over the bound rect.
 */
public class GraffitoView extends View {
    public static final int BRUSH_IMAGE = 0;
    public static final int BRUSH_COLOR = 2;
    public static final int BRUSH_ERASER = 0x10000001;

    public interface OnDrawGraffitoListener {
        void onDraw(View view, float x, float y);

        void onDrawEnd(View view, float x, float y);

        void onDrawCancel();
    }

    /**
     * One finger stroke with the brush it was drawn with.
     */
    private static class Step {
        final int type;
        final int color;
        /**
         * Width in bitmap pixels, scaled from the view-pixel width when the stroke starts.
         */
        final float width;
        /**
         * Non-null only for image steps; eraser and color steps draw a path.
         */
        final Bitmap stamp;
        final List<PointF> points = new ArrayList<>();

        Step(int type, int color, float width, Bitmap stamp) {
            this.type = type;
            this.color = color;
            this.width = width;
            this.stamp = stamp;
        }
    }

    private final List<Step> steps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF boundRect = new RectF();
    private Bitmap baseBitmap;
    /**
     * Owned by this view and recycled in release; baseBitmap is never recycled here.
     */
    private Bitmap layer;
    /**
     * The stroke in progress between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; null otherwise.
     */
    private Step current;
    private OnDrawGraffitoListener listener;
    private int brushType = BRUSH_COLOR;
    private int colorType = 1;
    private int brushColor = Color.WHITE;
    private float brushWidth = 20;
    private float eraserWidth = 20;
    private Bitmap customBitmap;
    private float contentPadding;
    private boolean hasPopView;
    /**
     * Diameter of the preview circle in view pixels; 0 hides it.
     */
    private float previewWidth;

    public GraffitoView(Context context) {
        this(context, null);
    }

    public GraffitoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnDrawGraffitoListener(OnDrawGraffitoListener listener) {
        this.listener = listener;
    }

    /**
     * @param rect where the base bitmap is shown, in screen coordinates; it is kept without this
     *             view's translation, which the picture shares while the top bar slides
     */
    public void setBoundRect(RectF rect) {
        if (rect != null) {
            boundRect.set(rect);
            // Removing the translation here and adding the current one back in getShownRect keeps
            // the rect on the picture while the view slides.
            boundRect.offset(-getTranslationX(), -getTranslationY());
            invalidate();
        }
    }

    /**
     * @param clearSteps true drops the strokes drawn so far
     */
    public void setBaseBitmap(Bitmap bitmap, boolean clearSteps) {
        baseBitmap = bitmap;
        // Without clearing, the old steps are replayed onto the new bitmap at the same pixel
        // positions.
        if (clearSteps) {
            steps.clear();
        }
        redraw();
    }

    public void replaceBaseBitmap(Bitmap bitmap) {
        setBaseBitmap(bitmap, false);
    }

    public void setContentPadding(float padding) {
        contentPadding = padding;
    }

    public int getBrushType() {
        return brushType;
    }

    public void setBrushType(int brushType) {
        this.brushType = brushType;
    }

    public int getColorType() {
        return colorType;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public int getBrushColor() {
        return brushColor;
    }

    public void setBrushColor(int color) {
        brushColor = color;
    }

    public void setBrushWidth(float width) {
        brushWidth = width;
    }

    public void setEraserWidth(float width) {
        eraserWidth = width;
    }

    /**
     * Whether a width change shows its size as a circle in the middle of the view.
     */
    public void setHasPopView(boolean hasPopView) {
        this.hasPopView = hasPopView;
    }

    public void updateBrushWidth(float width, boolean show) {
        brushWidth = width;
        showPreview(width, show);
    }

    public void updateEraserWidth(float width, boolean show) {
        eraserWidth = width;
        showPreview(width, show);
    }

    private void showPreview(float width, boolean show) {
        // Stays 0 when hasPopView is false, so the width is stored but nothing is shown; the next
        // touch down also hides the circle.
        previewWidth = show && hasPopView ? width : 0;
        invalidate();
    }

    /**
     * Switches to the image brush that stamps this bitmap along the stroke.
     */
    public void setCustomResource(Bitmap bitmap) {
        customBitmap = bitmap;
        brushType = BRUSH_IMAGE;
    }

    public void setCustomResource(int resId) {
        setCustomResource(BitmapFactory.decodeResource(getResources(), resId));
    }

    public int getStepCount() {
        return steps.size();
    }

    public boolean isUnchanged() {
        return steps.isEmpty();
    }

    public void undo() {
        if (!steps.isEmpty()) {
            // Each step is a whole stroke, so undo removes one stroke however many points it
            // holds.
            steps.remove(steps.size() - 1);
            redraw();
        }
    }

    /**
     * Starts over: every stroke is dropped, whatever the brush.
     */
    public void reset(int mosaicType) {
        clear();
    }

    public void clear() {
        steps.clear();
        redraw();
    }

    public void release() {
        steps.clear();
        // After this, onTouchEvent, draw and getDoodleBitmap see no layer until setBaseBitmap or
        // clear rebuilds it.
        if (layer != null) {
            layer.recycle();
            layer = null;
        }
    }

    /**
     * The strokes cropped to the area they cover, or null when nothing is drawn. out receives that
     * area in screen coordinates.
     */
    public Bitmap getDoodleBitmap(RectF out) {
        if (steps.isEmpty() || layer == null) {
            return null;
        }
        RectF area = new RectF();
        // Each point grows the area by the full width on every side, which covers the half width a
        // line or stamp reaches and leaves a margin.
        for (Step step : steps) {
            for (PointF p : step.points) {
                RectF dot = new RectF(p.x, p.y, p.x, p.y);
                dot.inset(-step.width, -step.width);
                // RectF.union skips an empty rect and adopts the other when it is empty itself, so
                // the first dot sets the area; a zero-width dot adds nothing.
                area.union(dot);
            }
        }
        // intersect clips the area to the layer and returns false when the strokes lie wholly
        // outside it.
        if (!area.intersect(0, 0, layer.getWidth(), layer.getHeight()) || area.width() < 1 || area.height() < 1) {
            return null;
        }
        // The crop comes from layer, so it also holds the base picture under the strokes.
        Bitmap bitmap = Bitmap.createBitmap(layer, (int) area.left, (int) area.top, (int) area.width(), (int) area.height());
        RectF shown = getShownRect();
        // Converts layer pixels to view pixels; e.g. a 2000 px wide layer shown 500 px wide gives
        // 0.25, so area.left 400 lands 100 px right of the bound rect's inner edge.
        float scale = shown.width() / layer.getWidth();
        out.set(boundRect.left + contentPadding + area.left * scale, boundRect.top + contentPadding + area.top * scale,
                boundRect.left + contentPadding + area.right * scale, boundRect.top + contentPadding + area.bottom * scale);
        // Adds back the translation removed in setBoundRect, giving screen coordinates.
        out.offset(getTranslationX(), getTranslationY());
        return bitmap;
    }

    /**
     * Draws the strokes onto an output canvas whose origin is the bound rect's top left, scale
     * being output pixels per screen pixel.
     */
    public void draw(Canvas canvas, float scale) {
        if (layer == null || steps.isEmpty()) {
            return;
        }
        RectF shown = getShownRect();
        // The whole layer, base included, is drawn at the shown size times scale, inset by the
        // scaled padding.
        canvas.drawBitmap(layer, null, new RectF(contentPadding * scale, contentPadding * scale,
                (contentPadding + shown.width()) * scale, (contentPadding + shown.height()) * scale), paint);
    }

    /**
     * The bound rect less the padding, in this view's coordinates.
     */
    private RectF getShownRect() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // With no bound rect set, the whole view is used.
        RectF rect = boundRect.isEmpty() ? new RectF(0, 0, getWidth(), getHeight()) : new RectF(boundRect);
        if (!boundRect.isEmpty()) {
            rect.offset(getTranslationX() - location[0], getTranslationY() - location[1]);
        }
        rect.inset(contentPadding, contentPadding);
        return rect;
    }

    private void redraw() {
        if (baseBitmap == null) {
            return;
        }
        // The layer is reused while the base size is unchanged and reallocated when the size
        // differs.
        if (layer == null || layer.getWidth() != baseBitmap.getWidth() || layer.getHeight() != baseBitmap.getHeight()) {
            layer = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(layer);
        // Cleared first, so erased pixels and undone strokes don't survive the rebuild.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        for (Step step : steps) {
            // Replaying every step makes undo and base changes take time in proportion to all the
            // points drawn.
            drawStep(canvas, step, 0);
        }
        invalidate();
    }

    /**
     * Draws the part of a step from point index from on.
     */
    private void drawStep(Canvas canvas, Step step, int from) {
        // CLEAR makes erased pixels transparent in layer, removing the base picture there as well
        // as strokes.
        paint.setXfermode(step.type == BRUSH_ERASER ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        if (step.type == BRUSH_IMAGE && step.stamp != null) {
            // Stamps sit one brush width apart along the stroke.
            RectF dst = new RectF();
            for (int i = from; i < step.points.size(); i++) {
                PointF p = step.points.get(i);
                // Each stamp is scaled to a width-sized square centered on its point.
                dst.set(p.x - step.width / 2, p.y - step.width / 2, p.x + step.width / 2, p.y + step.width / 2);
                canvas.drawBitmap(step.stamp, null, dst, paint);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(step.color);
            paint.setStrokeWidth(step.width);
            Path path = new Path();
            // Starting one point back joins the new segment to the last one drawn; from 0 stays at
            // 0.
            PointF first = step.points.get(Math.max(0, from - 1));
            path.moveTo(first.x, first.y);
            // A tiny second point gives even a one-point stroke a visible round dot.
            path.lineTo(first.x + 0.1f, first.y);
            for (int i = Math.max(0, from - 1); i < step.points.size(); i++) {
                path.lineTo(step.points.get(i).x, step.points.get(i).y);
            }
            canvas.drawPath(path, paint);
        }
        // Reset so that later draws with the shared paint, such as the preview circle, don't clear
        // pixels.
        paint.setXfermode(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || layer == null) {
            return false;
        }
        RectF shown = getShownRect();
        // Converts view pixels to bitmap pixels; e.g. a shown rect with left 40 and width 500 over
        // a 2000 px layer gives scale 4, so a touch at x 140 maps to 400.
        float scale = layer.getWidth() / shown.width();
        float x = (event.getX() - shown.left) * scale;
        float y = (event.getY() - shown.top) * scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                previewWidth = 0;
                boolean eraser = brushType == BRUSH_ERASER;
                boolean image = brushType == BRUSH_IMAGE && customBitmap != null;
                // The image brush falls back to a color stroke when no custom bitmap is set.
                current = new Step(eraser ? BRUSH_ERASER : image ? BRUSH_IMAGE : BRUSH_COLOR, brushColor,
                        (eraser ? eraserWidth : brushWidth) * scale, image ? customBitmap : null);
                current.points.add(new PointF(x, y));
                // The step is added on touch down, so a tap alone already counts for undo and
                // getStepCount.
                steps.add(current);
                drawStep(new Canvas(layer), current, 0);
                invalidate();
                if (listener != null) {
                    listener.onDraw(this, x, y);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    PointF last = current.points.get(current.points.size() - 1);
                    // Image stamps need a full brush width of travel; lines take every point.
                    if (current.type != BRUSH_IMAGE || Math.hypot(x - last.x, y - last.y) >= current.width) {
                        current.points.add(new PointF(x, y));
                        // Only the newest segment or stamp is painted, not the whole step.
                        drawStep(new Canvas(layer), current, current.points.size() - 1);
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (current != null && listener != null) {
                    listener.onDrawEnd(this, x, y);
                }
                current = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The strokes drawn so far stay in steps; only the current stroke ends.
                current = null;
                if (listener != null) {
                    listener.onDrawCancel();
                }
                return true;
        }
        // Other actions, such as extra fingers, are not handled.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layer != null) {
            // The layer covers the picture on screen, not only the strokes on top of it.
            canvas.drawBitmap(layer, null, getShownRect(), null);
        }
        if (previewWidth > 0) {
            paint.setStyle(Paint.Style.FILL);
            // The eraser has no drawing color, so its preview is drawn in white.
            paint.setColor(brushType == BRUSH_ERASER ? Color.WHITE : brushColor);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, previewWidth / 2, paint);
        }
    }
}
