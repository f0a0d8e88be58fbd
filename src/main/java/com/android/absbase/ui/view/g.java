package com.android.absbase.ui.view;

import android.view.View;

/** Decoration of an ad item: w(res) sets the item's background drawable. */
public class g {
    private final View view;

    public g(View view) {
        this.view = view;
    }

    public void w(int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }
}
