/*
 * Places sign views over a face photo so each sign's mark center sits on a point taken from face
 * landmarks, and lets the user drag those points. setFaceData stores one point per marker type in
 * bitmap pixels. onLayout maps each point through the photo view's margins and the bitmap-to-view
 * scale, then places the sign. A touch that starts on a sign is intercepted, and each move shifts
 * the stored point by the finger's raw travel divided by that scale, then lays the signs out
 * again. The provider methods hand the same points back, so readers see the dragged positions.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syneno.function.camera.outline.FaceLandmarks;

import java.util.HashMap;
import java.util.Map;

/**
 * Lays its SignView children over the face photo, each with its mark center on its landmark, and
 * lets the user drag them. Points are kept in bitmap pixels and mapped onto the photo view, which
 * shares this layout's parent coordinates.
 */
public class FaceSignLayout extends RelativeLayout implements SignFaceProvider {
    /**
     * One point per marker type, in bitmap pixels; signs of the same type share one point, so
     * dragging either moves both.
     */
    private final Map<SignView.MarkerType, Point> points = new HashMap<>();
    /**
     * Null until setFaceData gets all three arguments; layout and touch handling do nothing while
     * it is null.
     */
    private Bitmap face;
    private ImageView photoView;
    /**
     * The sign held by the current gesture, from the down until up or cancel.
     */
    private SignView dragged;
    /**
     * Raw screen position of the previous event; each move applies only the difference from it.
     */
    private float lastX;
    private float lastY;

    public FaceSignLayout(Context context) {
        this(context, null);
    }

    public FaceSignLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes each sign's point from the landmarks. A null bitmap, view or landmarks leaves the signs
     * where they are.
     */
    public void setFaceData(Bitmap face, ImageView photoView, FaceLandmarks landmarks) {
        if (face == null || photoView == null || landmarks == null) {
            return;
        }
        this.face = face;
        this.photoView = photoView;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SignView) {
                SignView.MarkerType type = ((SignView) getChildAt(i)).getType();
                // A copy, so drags change only the point kept in the map.
                points.put(type, new Point(type.locate(landmarks)));
            }
        }
        // Signs are placed only in onLayout, so new points show after the next layout pass.
        requestLayout();
    }

    /**
     * Scale from bitmap pixels to the photo view, taken from its layout params, which both callers
     * set to the shown size.
     */
    private float getScale() {
        // Example: a 1000 px wide bitmap shown 500 px wide gives 0.5.
        return (float) photoView.getLayoutParams().width / face.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The parent places every child first, then each sign with a point is moved over it; a
        // sign with no point keeps the parent's placement.
        super.onLayout(changed, l, t, r, b);
        if (face == null) {
            return;
        }
        MarginLayoutParams params = (MarginLayoutParams) photoView.getLayoutParams();
        float scale = getScale();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Point point = child instanceof SignView ? points.get(((SignView) child).getType()) : null;
            if (point == null) {
                continue;
            }
            Point center = ((SignView) child).getMarkCenter();
            // Example: margins 20 and 40, point (400, 300), scale 0.5 and mark center (12, 30)
            // give left 20 + 200 - 12 = 208 and top 40 + 150 - 30 = 160; the size stays the
            // measured size.
            int left = (int) (params.leftMargin + point.x * scale) - center.x;
            int top = (int) (params.topMargin + point.y * scale) - center.y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking a down that lands on a sign sends the rest of that gesture to onTouchEvent; other
        // touches reach the children as usual.
        return findSign(event) != null || super.onInterceptTouchEvent(event);
    }

    /**
     * The sign whose icon holds the touch; sign hit rects are in root view coordinates, so the raw
     * position is used.
     */
    private SignView findSign(MotionEvent event) {
        // Only a down picks a sign; later events use dragged.
        if (face == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return null;
        }
        Rect rect = new Rect();
        int[] root = new int[2];
        getRootView().getLocationOnScreen(root);
        // From the last child, which is drawn on top, so with overlapping signs the visible one is
        // picked.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof SignView) {
                getChildAt(i).getHitRect(rect);
                // Raw position minus the root view's screen position gives the touch in root view
                // coordinates.
                if (rect.contains((int) event.getRawX() - root[0], (int) event.getRawY() - root[1])) {
                    return (SignView) getChildAt(i);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = findSign(event);
                if (dragged == null) {
                    // A down that misses every sign gives up the rest of the gesture.
                    return false;
                }
                // Flags the sign while it is held; up or cancel clears the flag.
                dragged.setMoved(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    // Moves the point by the finger's travel, converted to bitmap pixels and kept
                    // on the bitmap.
                    Point point = points.get(dragged.getType());
                    float scale = getScale();
                    // Example: at scale 0.5 a 10 px finger move becomes 20 bitmap px; each result
                    // is clamped to 0 through width - 1, and likewise for height.
                    point.x = Math.max(0, Math.min(face.getWidth() - 1, point.x + Math.round((event.getRawX() - lastX) / scale)));
                    point.y = Math.max(0, Math.min(face.getHeight() - 1, point.y + Math.round((event.getRawY() - lastY) / scale)));
                    // Layout moves the sign to the new point.
                    requestLayout();
                    dragged.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    dragged.setMoved(false);
                    dragged = null;
                }
                break;
        }
        // Stored after every action, the down included, so the first move measures from the
        // touch-down position.
        lastX = event.getRawX();
        lastY = event.getRawY();
        // Keeps the gesture while a sign is held; after up or cancel this is false.
        return dragged != null;
    }

    @Override
    public Bitmap getBackgroundFace() {
        return face;
    }

    @Override
    public Point getSignPoint(SignView.MarkerType type) {
        Point point = points.get(type);
        // A set point is the map's own object, so a caller that changes it moves the sign; a type
        // with no point gets a new (0, 0).
        return point != null ? point : new Point();
    }
}
