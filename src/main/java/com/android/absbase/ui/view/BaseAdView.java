/*
 * A FrameLayout for ad content whose destroy() removes every child view but leaves the container
 * itself in its parent.
 */
package com.android.absbase.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Container of one ad's views; destroy() drops them. No ad SDK runs here, so it holds no ad. */
public class BaseAdView extends FrameLayout {
    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void destroy() {
        removeAllViews();
    }
}
