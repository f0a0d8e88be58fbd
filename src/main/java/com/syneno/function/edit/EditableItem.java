/*
 * Declares what the edit screen needs from a placed item. It covers rectangles for bounds, hit
 * testing and the scale, delete, flip, edit, copy and touch areas, and the rendered bitmap. It
 * also covers operations that move, scale, rotate or refit the item and set stroke and shadow
 * values.
 */
package com.syneno.function.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public interface EditableItem {
    RectF getFlipRect();

    RectF getEditRect();

    RectF getCopyRect();

    RectF getTouchRect();

    Bitmap getBitmap();

    Integer getOpacity();

    void recycle();

    boolean isSelected();

    RectF getScaleHandleRect();

    RectF getDeleteHandleRect();

    RectF getBounds();

    void moveBy(float dx, float dy);

    /**
     * TextItem reads these as the previous and current touch point and turns them into a scale
     * ratio and a rotation delta around the item's center.
     */
    void transformByPoints(float x1, float y1, float x2, float y2);

    void fitToRect(RectF rect, float offsetX, float offsetY);

    void setStrokeWidth(boolean outline, float width);

    void setShadowDx(float shadowDx);

    void setShadowDy(float shadowDy);

    void setShadowRadius(float radius);

    RectF getHitRect();

    Bitmap getBitmap(boolean useOriginal, boolean force);

    Bitmap getCurrentBitmap();

    int getOriginalHashCode();

    int getType();

    void scaleBy(float ratio);

    void setScale(float scale);

    void setNeedsRefresh(boolean needsRefresh);

    Matrix getRotationMatrix();

    float getRotation();

    RectF getBackgroundRect();

    void rotateBy(float degrees);

    void invalidate();
}
