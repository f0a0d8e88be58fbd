/*
 * Sets the theme's selectableItemBackground as a view's foreground, so the ripple draws over the
 * content and leaves the background free.
 */
package com.android.absbase.ui.widget;

import android.content.res.TypedArray;
import android.view.View;

/** Gives a view the platform's touch ripple as its foreground. */
final class Ripple {
    private Ripple() {
    }

    static void apply(View view) {
        TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        view.setForeground(a.getDrawable(0));
        a.recycle();
    }
}
