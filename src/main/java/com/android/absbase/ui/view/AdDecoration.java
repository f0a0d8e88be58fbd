/*
 * Wraps an ad item's view so callers can change its background by drawable resource id.
 */
package com.android.absbase.ui.view;

import android.view.View;

/** Decoration of an ad item: setBackground(res) sets the item's background drawable. */
public class AdDecoration {
    private final View view;

    public AdDecoration(View view) {
        this.view = view;
    }

    public void setBackground(int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }
}
