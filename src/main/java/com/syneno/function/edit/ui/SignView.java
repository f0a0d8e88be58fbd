/*
 * Marker view made of an icon for one facial point, a loop image and a ZoomView, all chosen by the
 * MarkerType read from the markerType attribute. setMoved scales the zoom container in or out over
 * 300 ms when the moved state changes, and setAngle turns the icon and its zoomed copy at once.
 * The ZoomView is bound to this view as its SignFaceProvider; this view answers by asking its
 * parent, so the parent must implement that interface. Each MarkerType picks its point from
 * FaceLandmarks through locate.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.function.camera.outline.FaceLandmarks;

public class SignView extends LinearLayout implements SignFaceProvider {
    private final ZoomView zoomView;
    private final View zoomContainer;
    private final ImageView markerView;
    private final ImageView zoomImage;
    private MarkerType type;
    private boolean moved;
    /**
     * The negated angle from the last setAngle call; the start of the next rotation.
     */
    float angle;

    public SignView(Context context) {
        this(context, null);
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_markerview, this);
        markerView = findViewById(R.id.marker_view_iv);
        zoomImage = findViewById(R.id.marker_view_iv_zoom);
        ImageView loopView = findViewById(R.id.marker_view_iv_loop);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignView);
            // A missing attribute gives index 0, EYE; values outside 0–3 make fromIndex throw.
            type = MarkerType.fromIndex(a.getInt(R.styleable.SignView_markerType, 0));
            a.recycle();
        }
        loopView.setImageResource(type.overlayRes);
        markerView.setImageResource(type.iconRes);
        zoomImage.setImageResource(type.iconRes);
        zoomView = findViewById(R.id.marker_view_zoom);
        zoomView.bind(type, this);
        TextView textView = findViewById(R.id.marker_tv);
        // The constructor sets textRes to 0 for each type shown, so the label is hidden for all
        // four.
        if (type.textRes > 0) {
            textView.setText(type.textRes);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
        zoomContainer = findViewById(R.id.marker_zoom_container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void getHitRect(Rect outRect) {
        markerView.getGlobalVisibleRect(outRect);
    }

    public MarkerType getType() {
        return type;
    }

    public Point getMarkCenter() {
        // x is the middle of this view and y the middle of the icon: a width of 120 with an icon
        // top of 40 and height of 80 gives (60, 80).
        return new Point(getMeasuredWidth() / 2, markerView.getTop() + markerView.getMeasuredHeight() / 2);
    }

    public void setMoved(boolean now) {
        // Animates only when the state changes; repeated calls with the same value just store it.
        if (now && !moved) {
            zoomContainer.setVisibility(View.VISIBLE);
            // Scales up from nothing about the container's horizontal centre and a point 85% of
            // the way down its parent.
            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_PARENT, 0.85f);
            animation.setFillAfter(true);
            animation.setDuration(300);
            zoomContainer.startAnimation(animation);
        } else if (moved && !now) {
            // Fill-after leaves the container at zero size while it stays VISIBLE.
            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_PARENT, 0.85f);
            animation.setFillAfter(true);
            animation.setDuration(300);
            zoomContainer.startAnimation(animation);
        }
        moved = now;
    }

    public void setAngle(float angle) {
        // Both images rotate from the same stored start, which is updated only afterwards:
        // setAngle(30) and then setAngle(45) rotate 0→−30, then −30→−45.
        markerView.startAnimation(createRotation(angle));
        zoomImage.startAnimation(createRotation(angle));
        this.angle = -angle;
    }

    private RotateAnimation createRotation(float angle) {
        RotateAnimation rotateAnimation = new RotateAnimation(this.angle, -angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Zero duration with fill-after makes the turn immediate and keeps it in place.
        rotateAnimation.setDuration(0);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
        return rotateAnimation;
    }

    @Override
    public Bitmap getBackgroundFace() {
        // The ZoomView asks through this view; the parent is cast to SignFaceProvider.
        return ((SignFaceProvider) getParent()).getBackgroundFace();
    }

    @Override
    public Point getSignPoint(MarkerType type) {
        return ((SignFaceProvider) getParent()).getSignPoint(type);
    }

    @Override
    public void invalidate() {
        // Redraws the zoom window along with the marker; zoomView is null if this runs before the
        // constructor assigns it.
        super.invalidate();
        if (zoomView != null) {
            zoomView.invalidate();
        }
    }

    /**
     * Per-point marker settings. The four instances share the eye mask and overlay, and EYE and
     * EYE_ALT also share the eye icon.
     */
    public static abstract class MarkerType {
        public final int iconRes;
        public final int maskRes;
        public final int overlayRes;
        public final int textRes;
        public static final MarkerType EYE = new MarkerType(R.drawable.markers_eye, R.drawable.markers_eye_mask, R.drawable.markers_eye_overlay) {
            @Override
            public Point locate(FaceLandmarks landmark) {
                return landmark.getEyePoint();
            }
        };
        public static final MarkerType EYE_ALT = new MarkerType(R.drawable.markers_eye, R.drawable.markers_eye_mask, R.drawable.markers_eye_overlay) {
            @Override
            public Point locate(FaceLandmarks landmark) {
                return landmark.getOtherEyePoint();
            }
        };
        public static final MarkerType CHIN = new MarkerType(R.drawable.markers_chin, R.drawable.markers_eye_mask, R.drawable.markers_eye_overlay) {
            @Override
            public Point locate(FaceLandmarks landmark) {
                return landmark.getChinPoint();
            }
        };
        public static final MarkerType MOUTH = new MarkerType(R.drawable.markers_mouth, R.drawable.markers_eye_mask, R.drawable.markers_eye_overlay) {
            @Override
            public Point locate(FaceLandmarks landmark) {
                return landmark.getMouthPoint();
            }
        };

        public abstract Point locate(FaceLandmarks faceLandmarks);

        /**
         * Maps the markerType attribute value to an instance; any index other than 0–3 throws.
         */
        public static MarkerType fromIndex(int index) {
            switch (index) {
                case 0:
                    return EYE;
                case 1:
                    return EYE_ALT;
                case 2:
                    return CHIN;
                case 3:
                    return MOUTH;
                default:
                    throw new RuntimeException("Invalid value");
            }
        }

        MarkerType(int iconRes, int maskRes, int overlayRes) {
            this.textRes = 0;
            this.iconRes = iconRes;
            this.overlayRes = overlayRes;
            this.maskRes = maskRes;
        }
    }
}
