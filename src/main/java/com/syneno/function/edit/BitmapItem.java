/*
 * Implements the edit canvas's layer interface for a plain picture. Bounds hold the position and
 * size, while rotation and flips are kept apart and combined only when getDrawMatrix is built.
 * Moves, scales and fits change the bounds and then recompute the two corner handles, so the
 * handles always follow the bounds; rotation alone does not touch them. Interface features a
 * picture lacks return an empty rect or do nothing.
 */
package com.syneno.function.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.syneno.function.collage.GeometryUtils;

/**
 * A picture layer on the edit canvas. It keeps the unfiltered source, which filters start from,
 * and the bitmap it shows. Bounds and handles are in view coordinates, before the rotation that
 * getRotationMatrix applies around the bounds center.
 */
public class BitmapItem implements EditableItem {
    /**
     * Half the side of the square delete and scale handles on the corners.
     */
    public static final float HANDLE_HALF_SIZE = 12 * Resources.getSystem().getDisplayMetrics().density;

    /**
     * Both fields start as the same object. A filter result replaces only bitmap, so the source
     * stays available for the next filter.
     */
    protected Bitmap source;
    protected Bitmap bitmap;
    protected final RectF bounds = new RectF();
    private final RectF scaleHandleRect = new RectF();
    private final RectF deleteHandleRect = new RectF();
    /**
     * Returned for the flip, edit, copy and touch areas; an empty rect contains no point, so those
     * areas never match a touch.
     */
    private final RectF emptyRect = new RectF();
    /**
     * Reused by getRotationMatrix, so each call overwrites the matrix the previous call returned.
     */
    private final Matrix rotationMatrix = new Matrix();
    /**
     * In degrees, summed by rotateBy with no wrapping; 370 and 10 draw the same.
     */
    private float rotation;
    private boolean selected;
    private boolean flipHorizontal;
    private boolean flipVertical;

    /**
     * @param bounds where the bitmap is shown
     */
    public BitmapItem(Bitmap bitmap, RectF bounds) {
        this.source = bitmap;
        this.bitmap = bitmap;
        this.bounds.set(bounds);
        updateHandles();
    }

    /**
     * @param asSource true also makes it the unfiltered source, as after a replace; false only
     *                 changes what is shown, as a filter result does
     */
    public void setBitmap(Bitmap bitmap, boolean asSource) {
        this.bitmap = bitmap;
        if (asSource) {
            source = bitmap;
        }
    }

    /**
     * true mirrors left to right, false turns upside down.
     */
    public void flip(boolean horizontal) {
        if (horizontal) {
            flipHorizontal = !flipHorizontal;
        } else {
            flipVertical = !flipVertical;
        }
    }

    /**
     * Maps the unrotated bounds onto the output, with the flips applied around the bounds center.
     */
    public Matrix getDrawMatrix() {
        Bitmap shown = getBitmap();
        Matrix matrix = new Matrix();
        // The order is: bitmap pixels stretched to fill the bounds, which can change the aspect;
        // then mirrored about the bounds centre; then rotated. For example, a 200x100 bitmap in
        // bounds 0,0,400,400 scales x by 2 and y by 4.
        matrix.setRectToRect(new RectF(0, 0, shown.getWidth(), shown.getHeight()), bounds, Matrix.ScaleToFit.FILL);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, bounds.centerX(), bounds.centerY());
        matrix.postConcat(getRotationMatrix());
        return matrix;
    }

    private void updateHandles() {
        // The scale handle sits on the bottom-right corner and the delete handle on the top-left.
        // Each is a square of side twice HANDLE_HALF_SIZE, centred on its corner in unrotated
        // coordinates.
        scaleHandleRect.set(bounds.right - HANDLE_HALF_SIZE, bounds.bottom - HANDLE_HALF_SIZE,
                bounds.right + HANDLE_HALF_SIZE, bounds.bottom + HANDLE_HALF_SIZE);
        deleteHandleRect.set(bounds.left - HANDLE_HALF_SIZE, bounds.top - HANDLE_HALF_SIZE,
                bounds.left + HANDLE_HALF_SIZE, bounds.top + HANDLE_HALF_SIZE);
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @param filtered true gives the shown bitmap, false the unfiltered source
     */
    @Override
    public Bitmap getBitmap(boolean filtered, boolean force) {
        // force is not used; the result depends only on filtered.
        return filtered ? getBitmap() : source;
    }

    @Override
    public Bitmap getCurrentBitmap() {
        return getBitmap();
    }

    @Override
    public int getOriginalHashCode() {
        // This is the identity of the source object, so it changes only when setBitmap is called
        // with asSource true.
        return source.hashCode();
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public RectF getHitRect() {
        return bounds;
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
        return emptyRect;
    }

    @Override
    public RectF getEditRect() {
        return emptyRect;
    }

    @Override
    public RectF getCopyRect() {
        return emptyRect;
    }

    @Override
    public RectF getTouchRect() {
        return emptyRect;
    }

    @Override
    public RectF getBackgroundRect() {
        return bounds;
    }

    @Override
    public Integer getOpacity() {
        return 255;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void moveBy(float dx, float dy) {
        bounds.offset(dx, dy);
        updateHandles();
    }

    @Override
    public void scaleBy(float ratio) {
        // A step that would make the layer smaller than its two handles, or not finite, is dropped.
        float width = bounds.width() * ratio;
        // Only the width is checked, and the height follows since the scale is uniform. With a
        // density of 3, HANDLE_HALF_SIZE is 36 px, so a step leaving the width under 144 px is
        // dropped whole rather than clamped. A zero or negative ratio also falls under the limit
        // and is dropped.
        if (Float.isNaN(width) || Float.isInfinite(width) || width < HANDLE_HALF_SIZE * 4) {
            return;
        }
        Matrix matrix = new Matrix();
        // Scaling about the centre keeps the centre, and so the rotation pivot, in place.
        matrix.setScale(ratio, ratio, bounds.centerX(), bounds.centerY());
        matrix.mapRect(bounds);
        updateHandles();
    }

    @Override
    public void setScale(float scale) {
    }

    /**
     * Scales by the change of the distance to the center and rotates by the change of the angle,
     * as when the scale handle is dragged from (x0, y0) to (x1, y1).
     */
    @Override
    public void transformByPoints(float x0, float y0, float x1, float y1) {
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // This is the ratio of the new distance from the centre to the old one; dragging from 100
        // px to 150 px off the centre scales by 1.5. A start point on the centre gives an infinite
        // or NaN ratio, which scaleBy drops.
        scaleBy((float) (Math.hypot(x1 - cx, y1 - cy) / Math.hypot(x0 - cx, y0 - cy)));
        double last = GeometryUtils.getAngle(cx, cy, x0, y0, cx + 1, cy);
        double now = GeometryUtils.getAngle(cx, cy, x1, y1, cx + 1, cy);
        // The quadrant test negates the angle on one side, so both values carry a sign and their
        // difference can be negative.
        if (GeometryUtils.getQuadrant(x0 - cx, y0 - cy) <= 2) {
            last = -last;
        }
        if (GeometryUtils.getQuadrant(x1 - cx, y1 - cy) <= 2) {
            now = -now;
        }
        // Only rotation changes here; the bounds and handles stay as scaleBy left them.
        rotateBy((float) (now - last));
    }

    @Override
    public void fitToRect(RectF rect, float offsetX, float offsetY) {
        // The offset is subtracted. For example, a rect left of 120 with offsetX 20 puts the left
        // edge at 100.
        bounds.set(rect);
        bounds.offset(-offsetX, -offsetY);
        updateHandles();
    }

    @Override
    public void rotateBy(float degrees) {
        rotation += degrees;
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public Matrix getRotationMatrix() {
        // Negated because a positive Android Matrix angle turns clockwise on screen. The pivot is
        // taken from the current bounds on each call.
        rotationMatrix.setRotate(-rotation, bounds.centerX(), bounds.centerY());
        return rotationMatrix;
    }

    @Override
    public void recycle() {
        // Only a shown bitmap that differs from the source is recycled; the source itself is never
        // recycled here.
        if (bitmap != null && bitmap != source) {
            bitmap.recycle();
        }
    }

    @Override
    public void setStrokeWidth(boolean outline, float width) {
    }

    @Override
    public void setShadowDx(float shadowDx) {
    }

    @Override
    public void setShadowDy(float shadowDy) {
    }

    @Override
    public void setShadowRadius(float radius) {
    }

    @Override
    public void setNeedsRefresh(boolean needsRefresh) {
    }

    @Override
    public void invalidate() {
    }
}
