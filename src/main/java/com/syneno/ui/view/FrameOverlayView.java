/*
 * Keeps the frame as a RectF in this view's coordinates. setCropRect centres it, touches move or
 * resize it within the view, onDraw dims the four strips around it and outlines it with a corner
 * handle, and getCroppedBitmap maps it onto the image view's bitmap. That mapping scales both axes
 * by bitmap width divided by view width. setScaleRatio affects only later resizing; it does not
 * reshape the current frame.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The crop frame laid over the shown picture, which this view covers exactly. Outside the frame is
 * dimmed. Dragging inside the frame moves it; dragging its bottom right corner resizes it, keeping
 * the scale ratio (width / height) unless that is 0.
 */
public class FrameOverlayView extends View {
    private final RectF frame = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * handleSize (32 dp) is the reach of the grab zone around the bottom right corner, and also
     * the smallest width and height a resize allows.
     */
    private final float handleSize;
    /**
     * A value of 0 means free resizing with no fixed ratio.
     */
    private float scaleRatio;
    /**
     * Decided on ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean resizing;
    /**
     * The previous touch point; a move uses the change since this point.
     */
    private float lastX, lastY;

    public FrameOverlayView(Context context) {
        this(context, null);
    }

    public FrameOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleSize = 32 * getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setScaleRatio(float ratio) {
        scaleRatio = ratio;
    }

    /**
     * Centres a cropWidth x cropHeight frame in a viewWidth x viewHeight view; an empty size takes
     * the whole view.
     */
    public void setCropRect(int cropWidth, int cropHeight, int viewWidth, int viewHeight) {
        // For example, 0 x 0 in a 1000 x 800 view gives a frame covering the whole view, while 600
        // x 400 gives the frame (200, 200, 800, 600).
        if (cropWidth <= 0 || cropHeight <= 0) {
            cropWidth = viewWidth;
            cropHeight = viewHeight;
        }
        frame.set((viewWidth - cropWidth) / 2f, (viewHeight - cropHeight) / 2f,
                (viewWidth + cropWidth) / 2f, (viewHeight + cropHeight) / 2f);
        invalidate();
    }

    /**
     * The part of the image view's bitmap under the frame, or null when it shows no bitmap.
     */
    public Bitmap getCroppedBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || frame.isEmpty()) {
            return null;
        }
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        // One factor is used for both axes. A 2000 px wide bitmap shown 1000 px wide gives a
        // factor of 2, so a frame with left 100 and width 300 maps to left 200 and width 600.
        float scale = (float) source.getWidth() / getWidth();
        int left = Math.max(0, Math.round(frame.left * scale));
        int top = Math.max(0, Math.round(frame.top * scale));
        // Width and height are trimmed so the region stays within the bitmap's right and bottom
        // edges. At least 1 px is requested, because createBitmap rejects sizes below 1.
        int width = Math.min(source.getWidth() - left, Math.round(frame.width() * scale));
        int height = Math.min(source.getHeight() - top, Math.round(frame.height() * scale));
        return Bitmap.createBitmap(source, left, top, Math.max(1, width), Math.max(1, height));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Resizing starts only when the down lands within handleSize of the bottom right
                // corner on both axes, which may be just outside the frame.
                resizing = Math.abs(x - frame.right) < handleSize && Math.abs(y - frame.bottom) < handleSize;
                // A down anywhere else returns false, so the gesture goes elsewhere and its later
                // events never arrive here.
                if (!resizing && !frame.contains(x, y)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    // The corner follows the finger but stops at the view's right and bottom
                    // edges, and no side can become smaller than handleSize.
                    float width = Math.max(handleSize, Math.min(x, getWidth()) - frame.left);
                    float height = Math.max(handleSize, Math.min(y, getHeight()) - frame.top);
                    if (scaleRatio > 0) {
                        // the smaller side decides, so the frame stays inside the view
                        width = Math.min(width, height * scaleRatio);
                        // For example, ratio 1.5 with a finger giving 300 x 150: width becomes
                        // min(300, 225) = 225 and height stays 150.
                        height = width / scaleRatio;
                    }
                    frame.right = frame.left + width;
                    frame.bottom = frame.top + height;
                } else {
                    // The move is clamped so the frame stops at each edge: left cannot go below 0
                    // and right cannot go beyond getWidth().
                    float dx = Math.max(-frame.left, Math.min(x - lastX, getWidth() - frame.right));
                    float dy = Math.max(-frame.top, Math.min(y - lastY, getHeight() - frame.bottom));
                    frame.offset(dx, dy);
                }
                invalidate();
                break;
        }
        // Saved for every handled event, including the down, so the first move is measured from
        // the down point.
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setCropRect gives the frame a size.
        if (frame.isEmpty()) {
            return;
        }
        // Full-width strips are drawn above and below the frame, then the strips to its left and
        // right between its top and bottom, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
        canvas.drawRect(frame, framePaint);
        // The corner handle is a ring whose radius is a quarter of handleSize.
        canvas.drawCircle(frame.right, frame.bottom, handleSize / 4, framePaint);
    }
}
