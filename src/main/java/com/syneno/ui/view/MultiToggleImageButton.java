/*
 * Tints the image with the color of the current state. setStateColors re-applies the stored state,
 * so the colors and the state may be set in either order.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that shows one of several states by tinting its image with the state's color.
 */
public class MultiToggleImageButton extends ImageButton {
    /**
     * Empty until setStateColors is called, so every index is out of range and no tint is applied
     * before then.
     */
    private int[] stateColors = new int[0];
    private int state;

    public MultiToggleImageButton(Context context) {
        this(context, null);
    }

    public MultiToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param colorResIds one color resource id per state
     */
    public void setStateColors(int[] colorResIds) {
        stateColors = colorResIds;
        setState(state);
    }

    /**
     * An index without a color keeps the current tint.
     */
    public void setState(int index) {
        state = index;
        if (index >= 0 && index < stateColors.length) {
            setColorFilter(getResources().getColor(stateColors[index]));
        }
    }
}
