/*
 * A LinearLayout that calls Ripple.apply after its superclass constructor, so the ripple replaces
 * any foreground set in XML; both constructors reach it.
 */
package com.android.absbase.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that shows a touch ripple. */
public class RippleLinearLayout extends LinearLayout {
    public RippleLinearLayout(Context context) {
        this(context, null);
    }

    public RippleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Ripple.apply(this);
    }
}
