/*
 * Text field that shows a right-side delete icon only while it holds text, and clears the text
 * when that icon's strip is tapped. The icon comes from the XML right compound drawable or from
 * setDelIcon. onPreDraw swaps it in and out when emptiness changes, and dispatchTouchEvent uses
 * the same lastEmpty flag to decide whether a tap clears.
 */
package com.syneno.function.edit.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.absbase.ContextHolder;
import com.android.absbase.utils.DisplayUtils;

/**
 * 带有删除按钮的输入框，点击删除按钮进行清空
 */
public class CustomEditText extends EditText {
    /**
     * Width in pixels of the tappable strip at the right edge, computed once from 36 dp.
     */
    private static final int iconWidth = DisplayUtils.dpToPx(ContextHolder.getContext(), 36);
    private Drawable delIcon;
    private boolean lastEmpty = true;
    private boolean needsRefresh = false;

    public CustomEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Index 2 of getCompoundDrawables is the right drawable; it is kept and then removed so
        // the field starts without an icon.
        delIcon = getCompoundDrawables()[2];
        setCompoundDrawables(null, null, null, null);
    }

    public void setDelIcon(final Drawable drawable) {
        delIcon = drawable;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (delIcon != null) {
            final float x = event.getX();
            final float offset = getWidth() - iconWidth;
            // A touch within iconWidth of the right edge clears the text on ACTION_UP, but only
            // while text is shown.
            if (x > offset && !lastEmpty) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText(null);
                }
                return true;
            } else if (x > offset) {
                // Strip touches are still consumed when empty, so they never reach the text field.
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onPreDraw() {
        boolean empty = TextUtils.isEmpty(getText());
        // Drawables are only reset when emptiness flips, e.g. typing the first character or
        // deleting the last one.
        if (empty == lastEmpty && !needsRefresh) {
            return super.onPreDraw();
        }
        needsRefresh = false;
        lastEmpty = empty;
        if (lastEmpty) {
            setCompoundDrawables(null, null, null, null);
        } else {
            setCompoundDrawables(null, null, delIcon, null);
        }
        // Returning false cancels this drawing pass, so the frame is redrawn with the new
        // drawables.
        return false;
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Requires the view's context to be an Activity; back release is handed to it before
            // the input method sees it.
            final Activity activity = (Activity) getContext();
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, event);
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
