/*
 * Draws the part of the host's background face bitmap centered on a sign point, at 1:1 scale and
 * cut to the shape of a mask bitmap. The mask is drawn into an offscreen layer, then the face
 * region is composited with SRC_IN so only pixels under the mask's opaque areas remain. bind must
 * run before measuring and drawing; until then, and after detach, the view measures normally and
 * draws nothing.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ZoomView extends View {
    private Bitmap maskBitmap;
    private Bitmap frameBitmap;
    private SignFaceProvider host;
    private SignView.MarkerType signInfo;
    /**
     * Reused on every draw so no rectangles are allocated per frame.
     */
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    private final Paint paint = new Paint();

    public ZoomView(final Context context) {
        this(context, null);
    }

    public ZoomView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (host == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The view is exactly mask size; host is non-null only after bind, which also decoded
            // the mask.
            setMeasuredDimension(maskBitmap.getWidth(), maskBitmap.getHeight());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (host == null) {
            return;
        }
        // The layer makes SRC_IN composite against the mask alone, not against pixels already on
        // the canvas.
        int sc = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(maskBitmap, 0, 0, null);
        Point p = host.getSignPoint(signInfo);
        // A mask-sized window centered on the sign point; with a 100x100 mask and point (30, 200)
        // it is (-20, 150, 80, 250).
        srcRect.set(p.x - maskBitmap.getWidth() / 2,
                p.y - maskBitmap.getHeight() / 2,
                p.x + maskBitmap.getWidth() / 2,
                p.y + maskBitmap.getHeight() / 2);
        dstRect.set(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        final Bitmap backgroundFace = host.getBackgroundFace();
        // Each clipped edge shifts the destination by the same amount to keep pixels aligned: the
        // example above becomes src left 0 and dst left 20, 80 pixels wide in both.
        if (srcRect.left < 0) {
            dstRect.left = -srcRect.left;
            srcRect.left = 0;
        }
        if (srcRect.top < 0) {
            dstRect.top = -srcRect.top;
            srcRect.top = 0;
        }
        if (srcRect.right > backgroundFace.getWidth()) {
            dstRect.right -= (srcRect.right - backgroundFace.getWidth());
            srcRect.right = backgroundFace.getWidth();
        }
        if (srcRect.bottom > backgroundFace.getHeight()) {
            dstRect.bottom -= (srcRect.bottom - backgroundFace.getHeight());
            srcRect.bottom = backgroundFace.getHeight();
        }
        canvas.drawBitmap(backgroundFace, srcRect, dstRect, paint);
        canvas.restoreToCount(sc);
    }

    /**
     * Both bitmaps of the last bind are recycled here; drawing again requires another bind.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        host = null;
        if (maskBitmap == null) return;
        maskBitmap.recycle();
        maskBitmap = null;
        frameBitmap.recycle();
        frameBitmap = null;
    }

    /**
     * Decodes both resources on every call; setting host last switches onMeasure and onDraw to the
     * bound path.
     */
    public void bind(SignView.MarkerType signInfo, SignFaceProvider host) {
        frameBitmap = BitmapFactory.decodeResource(getContext().getResources(), signInfo.overlayRes);
        maskBitmap = BitmapFactory.decodeResource(getContext().getResources(), signInfo.maskRes);
        this.host = host;
        this.signInfo = signInfo;
    }
}
