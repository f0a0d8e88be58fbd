/*
 * Draws one bitmap stretched into drawRect and moves it between rectangles without attaching a
 * View animation. showCover and hideCover build a matrix that maps the start rectangle onto a
 * target, and setAnimationImageMatrix runs a MatrixAnimation from identity to that matrix. Each
 * onDraw samples it and maps startRect through the sample into drawRect, and moveCover adds a drag
 * offset on top. When a hide animation ends, the listener is told and the view stops drawing.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.syneno.function.orientation.MatrixAnimation;

public class CollageCoverView extends RelativeLayout {

    public void setListener(CollageCoverListener listener) {
        this.listener = listener;
    }

    private CollageCoverListener listener;

    /**
     * Gates drawing in onDraw; the entering and exiting flags tell the animation end handler which
     * transition finished.
     */
    private boolean visible = false;
    private boolean entering = false;
    private boolean exiting = false;
    /**
     * Set when an animation starts and cleared by the first onDraw after it ends; while it is set,
     * the entering step posted by showCover is skipped.
     */
    private boolean animating = false;

    private Bitmap bitmap;

    /**
     * startRect is what the animation matrix is applied to, originRect is that result before the
     * drag offset, and drawRect is where the bitmap is actually drawn.
     */
    private RectF startRect;
    private RectF endRect;
    private RectF drawRect;
    /**
     * Only right and bottom are used, holding the drag dx and dy, with left and top at zero.
     */
    private RectF offsetRect;
    private RectF originRect;

    private MatrixAnimation animation = null;
    private Transformation transformation = null;

    private Matrix animMatrix;
    private Matrix baseMatrix;

    public CollageCoverView(Context context) {
        this(context, null);
    }

    public CollageCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollageCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);

        animMatrix = new Matrix();
        baseMatrix = new Matrix();

        offsetRect = new RectF();
        originRect = new RectF();
        drawRect = new RectF();
        startRect = new RectF();
        endRect = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (visible && bitmap != null && !bitmap.isRecycled()) {
            if (animation != null && !animation.hasEnded()) {
                // The animation is sampled here at the current time; setDrawMatrix then
                // invalidates, which schedules the next frame until the animation reports it has
                // ended.
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                setDrawMatrix(transformation.getMatrix());
            } else {
                animating = false;
            }

            // A null source rectangle draws the whole bitmap, scaled to fill drawRect.
            canvas.drawBitmap(bitmap, null, drawRect, null);
        }
    }

    public void setDrawMatrix(Matrix matrix) {
        // startRect mapped through the animation matrix, then shifted by the drag offset in
        // offsetRect. offsetRect is zeroed when an animation starts, so the shift is zero until
        // moveCover runs.
        matrix.mapRect(originRect, startRect);

        RectF temp = new RectF(originRect);
        temp.offset(offsetRect.right, offsetRect.bottom);

        drawRect.set(temp);
        invalidate();
    }

    public void moveCover(float dx, float dy) {
        // While animating, only the offset is recorded; the next frame applies the shift through
        // setDrawMatrix.
        if (animation != null && !animation.hasEnded()) {
            offsetRect.set(0, 0, dx, dy);
            return;
        }
        offsetRect.set(0, 0, dx, dy);

        // With no animation running, the offset is applied to the last animated position right
        // away.
        RectF temp = new RectF(originRect);
        temp.offset(offsetRect.right, offsetRect.bottom);

        drawRect.set(temp);
        invalidate();
    }

    /**
     * rect is where the bitmap first appears, target is where the entering animation ends, and end
     * is kept for hideCover. The matrix is built in a post so the bitmap is first drawn once at
     * rect.
     */
    public void showCover(final RectF rect, final RectF target, RectF end) {
        visible = true;

        startRect.set(rect);
        originRect.set(rect);
        drawRect.set(rect);

        endRect.set(end);
        offsetRect.set(0, 0, 0, 0);

        invalidate();
        post(new Runnable() {
            @Override
            public void run() {
                if (!animating) {
                    entering = true;

                    baseMatrix.reset();

                    animMatrix.reset();
                    // The translate moves the top-left corner onto target, then scaling about
                    // target's corner fixes the size: rect (0,0,100,100) to target (50,50,250,250)
                    // gives a move of 50,50 and then a scale of 2 about (50,50).
                    animMatrix.postTranslate(target.left - rect.left, target.top - rect.top);
                    animMatrix.postScale(target.width() / rect.width(), target.height() / rect.height(), target.left, target.top);

                    setAnimationImageMatrix(animMatrix);
                    invalidate();
                }
            }
        });
    }

    public void hideCover() {
        if (visible) {
            // Copies are taken now, so the posted step builds its matrix from the rectangle on
            // screen at the call, drag offset included.
            final RectF target = new RectF(endRect);
            final RectF current = new RectF(drawRect);

            startRect.set(current);
            originRect.set(current);
            drawRect.set(current);

            offsetRect.set(0, 0, 0, 0);

            invalidate();
            post(new Runnable() {
                @Override
                public void run() {
                    if (animation != null && !animation.hasEnded()) {
                        // Stops an animation still running so the reused animation can restart
                        // from identity toward the exit matrix.
                        animation.cancel();
                    }

                    exiting = true;

                    baseMatrix.reset();

                    animMatrix.reset();
                    animMatrix.postTranslate(target.left - current.left, target.top - current.top);
                    animMatrix.postScale(target.width() / current.width(), target.height() / current.height(),
                            target.left, target.top);

                    setAnimationImageMatrix(animMatrix);
                    invalidate();
                }
            });
        }
    }

    public void setShow(boolean show) {
        if (animation != null && !animation.hasEnded()) {
            animation.cancel();
        }

        visible = show;

        postInvalidate();
    }

    /**
     * One MatrixAnimation is made on first use and reused, and later calls only swap its start and
     * end matrices. Callers reset baseMatrix to identity first, so each run goes from no change to
     * the full target mapping over 250 ms, speeding up as it goes.
     */
    public void setAnimationImageMatrix(Matrix matrix) {
        animating = true;

        if (transformation == null) {
            transformation = new Transformation();
        }

        if (animation == null) {
            animation = new MatrixAnimation(baseMatrix, matrix);
            animation.setDuration(250);
            animation.setInterpolator(new AccelerateInterpolator(3.0f));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // setListener must have been called before a hide animation ends, since the
                    // listener is called here without a check; setShow(false) then stops drawing.
                    if (exiting) {
                        exiting = false;
                        listener.onCoverHidden(false);
                        setShow(false);
                    }
                    if (entering) {
                        entering = false;
                    }
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }

        animation.setStartMatrix(baseMatrix);
        animation.setEndMatrix(matrix);
        animation.start();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
