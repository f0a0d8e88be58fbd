/*
 * A RadioGroup that plays a bounce scale animation on the newly checked button and puts the
 * previously checked one back to normal scale. It registers itself as the group's only internal
 * check listener and keeps the caller's listener apart, passing each real check on to it after the
 * animation starts.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class AnimatedRadioGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    private BounceScaleAnimator animator;
    private OnCheckedChangeListener checkListener;
    private View lastChecked = null;

    public AnimatedRadioGroup(Context context) {
        super(context);
        initAnimator();
    }

    public AnimatedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public void initAnimator() {
        animator = new BounceScaleAnimator(1, 0.9f, 1.5f, 1.2f, 1.3f);
        // super is called here, so the override below does not store this view as the caller's
        // listener.
        super.setOnCheckedChangeListener(this);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // The caller's listener is stored rather than installed, so the internal animation
        // listener stays in place.
        checkListener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = group.findViewById(checkedId);
        // Ignores ids with no matching child, such as the -1 that clearCheck reports, and buttons
        // that are no longer checked.
        if (button == null || !button.isChecked()) {
            return;
        }

        for (int i = 0; i < group.getChildCount(); i++) {
            View view = getChildAt(i);
            view.setAnimation(null);
        }

        animator.createAnimator(button).start();
        if (lastChecked != null) {
            lastChecked.setScaleX(1F);
            lastChecked.setScaleY(1F);
        }

        if (checkListener != null) {
            checkListener.onCheckedChanged(group, checkedId);
        }
        // Remembered so that the next check or clearCheck can reset its scale.
        lastChecked = button;
    }

    @Override
    public void clearCheck() {
        super.clearCheck();
        // clearCheck resets the scale itself, because onCheckedChanged returns early for the
        // cleared id.
        if (lastChecked != null) {
            lastChecked.setScaleX(1F);
            lastChecked.setScaleY(1F);
        }
    }

}
