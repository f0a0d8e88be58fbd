/*
 * A TextView that turns off horizontal scrolling when created, so its text wraps onto further
 * lines instead of scrolling sideways.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class InterceptTextView extends TextView {
    public InterceptTextView(Context context) {
        this(context, null);
    }

    public InterceptTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontallyScrolling(false);
    }
}
