/*
 * A RelativeLayout that calls Ripple.apply after its superclass constructor, so the ripple
 * replaces any foreground set in XML; both constructors reach it.
 */
package com.android.absbase.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A RelativeLayout that shows a touch ripple. */
public class RippleRelativeLayout extends RelativeLayout {
    public RippleRelativeLayout(Context context) {
        this(context, null);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Ripple.apply(this);
    }
}
