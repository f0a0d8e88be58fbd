/*
 * A TextView that calls Ripple.apply after its superclass constructor, so the ripple replaces any
 * foreground set in XML; both constructors reach it.
 */
package com.android.absbase.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that shows a touch ripple. */
public class RippleTextView extends TextView {
    public RippleTextView(Context context) {
        this(context, null);
    }

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Ripple.apply(this);
    }
}
