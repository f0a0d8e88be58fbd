/*
 * Overlay that plays a Lottie animation and shows a percentage climbing towards 100. The
 * percentage is driven by one ValueAnimator at a time. startSaving climbs to a random 80–89 over 5
 * s and then on to 95; runWhenDone finishes at 100 over 2 s and then runs its callback. Each
 * animated value goes through setProgress, which ignores values below the last one shown or above
 * 100. The children exist only after onFinishInflate, so the view must be inflated from XML.
 */
package com.syneno.function.edit.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.absbase.utils.DelayedTask;
import com.syneno.R;
import com.syneno.utils.FontUtils;

import java.util.Random;

/**
 * @description: 保存视频的动画
 */
public class SavingVideoAnimationView extends FrameLayout {

    private LottieAnimationView animationView;
    private TextView progressText;
    private ImageView backgroundView;
    private View cancelButton;
    private int progress;
    private ValueAnimator progressAnimator;
    /**
     * Overwritten by startSaving with a random value from 80 to 89.
     */
    public int targetProgress = 80;

    public SavingVideoAnimationView(Context context) {
        this(context, null);
    }

    public SavingVideoAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.layout_saving, this);
        animationView = findViewById(R.id.animator_view);
        progressText = findViewById(R.id.progress_text);
        backgroundView = findViewById(R.id.bg_view);
        cancelButton = findViewById(R.id.btn_cancel);
        TextView tipsView = findViewById(R.id.tips);
        progressText.setTypeface(FontUtils.typeface);
        // Java escape sequences in the resource text become the characters they stand for.
        tipsView.setText(org.apache.commons.text.StringEscapeUtils.unescapeJava(getResources().getText(R.string.saving_tips).toString()));
    }

    /**
     * Does nothing if called before inflation.
     */
    public void setCancelClickListener(OnClickListener listener) {
        if (cancelButton != null) {
            cancelButton.setOnClickListener(listener);
        }
    }

    public void startSaving(final long duration) {
        targetProgress = new Random().nextInt(10) + 80;
        animateTo(progress, targetProgress, 5000, new Runnable() {
            @Override
            public void run() {
                // The second stage gets what is left of duration after the first 5 s, or the whole
                // duration if that is 5 s or less: 12000 ms gives 7000 ms to reach 95, and 3000 ms
                // gives 3000 ms.
                long d = duration > 5000 ? (duration - 5000) : duration;
                animateTo(progress, 95, d, null);
            }
        });
    }

    public void runWhenDone(Runnable r) {
        animateTo(progress, 100, 2000, r);
    }

    public void setProgress(final int value) {
        // progress holds the last value applied, so the text never moves back.
        if (value < progress || value > 100) {
            return;
        }

        // The field and the text change when the task runs, not now, so a check made before it
        // runs still sees the older value.
        DelayedTask.schedule(new Runnable() {
            @Override
            public void run() {
                SavingVideoAnimationView.this.progress = value;
                progressText.setText(value + "%");
            }
        }, 0L, 1);
        // Reaching 100 stops whichever animator is current.
        if (value == 100) {
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator.removeAllUpdateListeners();
            }
        }
    }

    /**
     * Only one animator runs at a time. The previous one is cancelled and loses its update
     * listeners so it stops feeding setProgress. onEnd runs only once the animator has reached
     * end, not when it is cancelled before.
     */
    private void animateTo(int start, final int end, long duration, final Runnable onEnd) {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
        }
        progressAnimator = ValueAnimator.ofInt(start, end);
        progressAnimator.setDuration(duration);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)animation.getAnimatedValue();
                SavingVideoAnimationView.this.setProgress(value);
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancel ends the animator too; the one at 100 in setProgress comes at end.
                if (onEnd != null && (Integer) ((ValueAnimator) animation).getAnimatedValue() == end) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
        // The posted runnable reads the field when it runs, so it starts whichever animator is
        // current at that time.
        SavingVideoAnimationView.this.post(new Runnable() {
            @Override
            public void run() {
                progressAnimator.start();
            }
        });
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Resetting progress lets a new save start from 0, since setProgress rejects lower values.
        progress = 0;
        SavingVideoAnimationView.this.post(new Runnable() {
            @Override
            public void run() {
                animationView.playAnimation();
            }
        });
    }

    public void hide() {
        setVisibility(View.GONE);
        // Only the Lottie animation stops; a running progress animator keeps going.
        animationView.cancelAnimation();
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundView.setImageBitmap(bitmap);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The bitmap is cleared so the colour behind it shows.
        backgroundView.setImageBitmap(null);
        backgroundView.setBackgroundColor(color);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling also fires onAnimationEnd, so onEnd still runs if the value had already
        // reached end.
        animationView.cancelAnimation();
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
        }
    }

    // 防止事件穿透
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
