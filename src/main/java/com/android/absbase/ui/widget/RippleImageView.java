/*
 * An ImageView that calls Ripple.apply after its superclass constructor, so the ripple replaces
 * any foreground set in XML; both constructors reach it.
 */
package com.android.absbase.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A ImageView that shows a touch ripple. */
public class RippleImageView extends ImageView {
    public RippleImageView(Context context) {
        this(context, null);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Ripple.apply(this);
    }
}
