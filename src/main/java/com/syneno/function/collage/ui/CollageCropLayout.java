/*
 * Sizes a FrameOverlayView to the image and tells it the largest rectangle of a chosen
 * width-to-height ratio that fits, centred, inside that image size. setCropView, setImageSize and
 * setRatio supply the inputs. Layout passes re-apply the ratio, and a changed layout before
 * laidOut is set starts from a fresh rectangle.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.syneno.function.collage.model.CollageRatio;
import com.syneno.ui.view.FrameOverlayView;

public class CollageCropLayout extends RelativeLayout {

    private FrameOverlayView cropView;
    private CollageRatio ratio;

    private int height;
    private int width;
    private boolean laidOut = false;

    private RectF cropRect;

    public CollageCropLayout(Context context) {
        this(context, null);
    }

    public CollageCropLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollageCropLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be set before setImageSize or setRatio, which both use the overlay.
     */
    void setCropView(FrameOverlayView cropView) {
        this.cropView = cropView;
    }

    public CollageRatio getRatio() {
        return ratio;
    }

    /**
     * Centres the overlay at exactly this size; these width and height values are what applyRatio
     * fits into.
     */
    public void setImageSize(int width, int height) {
        this.height = height;
        this.width = width;
        LayoutParams lp = new LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        cropView.setLayoutParams(lp);
    }

    public void setRatio(CollageRatio ratio) {
        this.ratio = ratio;
        applyRatio(ratio.getRatioValue());
    }

    private void applyRatio(float ratioValue) {
        if (cropRect == null) cropRect = new RectF();
        // A ratio of 0 leaves cropRect as it was, and 0 is still passed on to setScaleRatio.
        if (ratioValue != 0) {
            // Picks the limiting side. With width 1000 and height 800, ratio 2 gives a full-width
            // band 500 tall from top 150 to 650. Ratio 1 gives 1000 > 800, so a full-height 800
            // square from left 100 to 900.
            if (width / ratioValue <= height) {
                cropRect.left = 0;
                cropRect.top = (height - width / ratioValue) / 2;
                cropRect.right = width;
                cropRect.bottom = cropRect.top + width / ratioValue;
            } else {
                cropRect.left = (width - height * ratioValue) / 2;
                cropRect.top = 0;
                cropRect.right = cropRect.left + height * ratioValue;
                cropRect.bottom = height;
            }
        }
        cropView.setScaleRatio(ratioValue);
        cropView.setCropRect((int) cropRect.width(), (int) cropRect.height(), width, height);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout pass with no change re-applies the ratio, so setRatio must have run
        // before one.
        if (changed) {
            initOnce();
        } else {
            applyRatio(ratio.getRatioValue());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Until laidOut is set, each changed layout starts from an empty cropRect and applies the
     * ratio; with no ratio yet it only sets laidOut.
     */
    private void initOnce() {
        if (!laidOut) {
            cropRect = new RectF();
            if (ratio != null) {
                applyRatio(ratio.getRatioValue());
            } else {
                laidOut = true;
            }
        }
    }
}
