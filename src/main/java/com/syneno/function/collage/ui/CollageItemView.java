/*
 * Contract between CollageRelativeLayout and each cell view. The layout gives a cell its rect,
 * clip path and template cell through updateCollage or updateCollageKeepTransform, places it at
 * getCurrentRect and hit-tests it with getRegion. It forwards gestures in coordinates relative to
 * the cell's top-left corner. The layout casts every implementation to View, so each one must also
 * be a View. The editor drives the bitmap setters, the filter and GPU calls and the playback calls
 * through the layout.
 */
package com.syneno.function.collage.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.syneno.bean.BitmapBean;
import com.syneno.function.collage.model.CollageData;
import com.syneno.function.collage.state.CollageItemState;
import com.syneno.function.filter.FilterAdjustItem;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * One cell of the collage: a picture, GIF or video clipped to the cell's path, which the user can
 * pan, zoom, rotate and flip. CollageRelativeLayout places the cells and routes gestures to them.
 */
public interface CollageItemView {
    void setOriginalBitmap(Bitmap bitmap);

    Bitmap getOriginalBitmap();

    void setBitmap(Bitmap bitmap, Bitmap bitmapOrigin, boolean isGif);

    void setBitmapBean(BitmapBean bean);

    BitmapBean getBitmapBean();

    void release();

    void startPlayback();

    void pausePlayback();

    void updateGifBitmap(Bitmap bitmap);

    void setFilterBitmap(Bitmap bitmap);

    RectF getDefaultRect();

    int updateGpuView(boolean visible);

    void removeGpuView();

    void applyFilters(List<FilterAdjustItem> filters, FilterAdjustItem currentAdjustItem);

    void setFilter(GPUImageFilter filter);

    void setFilterValue(int value);

    /**
     * drawItem clears this flag while it renders a cell into an output bitmap, then restores the
     * earlier value.
     */
    void setIsTouch(boolean isTouch);

    boolean isTouching();

    Path getPath();

    /**
     * findItem tests points relative to the cell against this region; a null region counts as the
     * whole view bounds.
     */
    Region getRegion();

    void setPath(Path path);

    void setBounds(RectF currentRect, RectF outSideRect);

    /**
     * onLayout measures and places the view exactly at this rect, rounded to whole pixels.
     */
    RectF getCurrentRect();

    CollageData getCollage();

    void updateCollage(RectF rectF, Path path, RectF currentRect, RectF outSideRect, CollageData collage,
                       CollageItemState preAttr);

    void updateCollageKeepTransform(RectF rectF, Path path, RectF currentRect, RectF outSideRect,
                                    CollageData collage, CollageItemState preAttr);

    Bitmap getFrameBitmap(long time);

    pl.droidsonroids.gif.GifDrawable getGifDrawable();

    /**
     * getVideoSegments post-translates and post-scales the returned matrix in place to reach
     * output pixels.
     */
    Matrix getDrawMatrix();

    void rotate(int degree);

    void flip(boolean horizontal);

    void scheduleInvalidate();

    float getTranslateX();

    float getTranslateY();

    void onCancel(float x, float y);

    void onUp(float x, float y);

    boolean onSingleTapUp(float x, float y);

    /**
     * x and y are relative to the cell's left and top edges, as the layout subtracts the child's
     * position before calling.
     */
    boolean onDown(float x, float y);

    boolean onScroll(float downX, float downY, float distanceX, float distanceY, float x, float y);

    boolean onDoubleTap(float x, float y);

    boolean onScaleBegin(float x, float y);

    boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

    boolean onScale(float focusX, float focusY, float scale);

    void onScaleEnd();

    boolean onRotateBegin();

    boolean onRotate(float degrees);

    void onRotateEnd();

    void onLongPress(float x, float y);

    boolean isChanging();

    Bitmap snapshot(int alpha);

    /**
     * Set true when the cell is lifted for a drag, and false by resetDragState or by a completed
     * exchange.
     */
    void setIsInChange(boolean isInChange);

    int getOriginalBitmapHashCode();

    float[] translateBy(float px, float py);

    void translateFlipped(float px, float py);

    boolean computeEdgeOffset(float[] data);

    void setVideoPath(String path);
}
