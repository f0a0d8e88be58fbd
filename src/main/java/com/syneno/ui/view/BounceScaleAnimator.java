/*
 * Builds one ObjectAnimator from the key values that drives scaleX and scaleY together over 300
 * ms; the caller starts it.
 */
package com.syneno.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * A bounce of a view's scale through the given key values (e.g. 1, 0.9, 1.5, 1.2, 1.3); the view
 * keeps the last value.
 */
public class BounceScaleAnimator {

    private static final long DURATION_MS = 300;
    private final float[] scales;

    public BounceScaleAnimator(float... scales) {
        this.scales = scales;
    }

    /**
     * Each call returns a new animator. X and Y share the same key values, so the view always
     * scales uniformly.
     */
    public Animator createAnimator(View view) {
        return ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scales),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scales)).setDuration(DURATION_MS);
    }
}
