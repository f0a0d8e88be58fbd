/*
 * A check box that takes neither clicks nor focus, so taps and focus go to the enclosing row and
 * its state changes only through setChecked.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/** The on/off mark of a settings row; the row handles the taps, so the mark itself takes none. */
public class SettingCheck extends CheckBox {
    public SettingCheck(Context context) {
        this(context, null);
    }

    public SettingCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
    }
}
