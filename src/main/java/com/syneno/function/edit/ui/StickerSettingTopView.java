/*
 * Toolbar of undo, reset and original-view buttons that reports to one StickerTopListener. Clicks
 * on undo and reset call onUndo and onReset. Pressing the original button calls
 * onOriginTouch(true), and lifting or cancelling the touch calls it with false. The buttons are
 * found in onFinishInflate, so the view must be inflated from XML that contains them. With no
 * listener set, clicks and touches are ignored.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.absbase.ui.widget.RippleImageView;
import com.syneno.R;

public class StickerSettingTopView extends RelativeLayout implements View.OnClickListener {
    RippleImageView undoButton;
    RippleImageView resetButton;
    RippleImageView originButton;
    private StickerTopListener listener;
    /**
     * When false, showing or hiding undo no longer changes the original button.
     */
    private boolean originVisible = true;

    public interface StickerTopListener {
        void onUndo();
        void onReset();
        void onOriginTouch(boolean isShow);
    }

    public StickerSettingTopView(Context context) {
        this(context, null);
    }

    public StickerSettingTopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerSettingTopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        undoButton = findViewById(R.id.sticker_undo);
        resetButton = findViewById(R.id.sticker_reset);
        originButton = findViewById(R.id.sticker_origin);
        undoButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        originButton.setOnClickListener(this);
        originButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener == null) {
                    return false;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        listener.onOriginTouch(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        listener.onOriginTouch(false);
                    }
                }
                // Returning false leaves the button's own touch and click handling in place.
                return false;
            }
        });
    }

    /**
     * Only stores the flag; the button's current visibility stays the same until the next undo
     * toggle.
     */
    public void setOriginVisibility(boolean visibility) {
        originVisible = visibility;
    }

    public void setOneStepBtnShow(boolean visible) {
        // Acts only when the state changes, and shows or hides the original button together with
        // undo.
        if (visible && undoButton.getVisibility() != VISIBLE) {
            undoButton.setVisibility(VISIBLE);
            if (originVisible) {
                originButton.setVisibility(VISIBLE);
            }
        } else if (!visible && undoButton.getVisibility() == VISIBLE) {
            undoButton.setVisibility(GONE);
            if (originVisible) {
                originButton.setVisibility(GONE);
            }
        }
    }

    public void setTwoStepBtnShow(boolean visible) {
        // Acts only when the reset button's state changes.
        if (visible && resetButton.getVisibility() != VISIBLE) {
            resetButton.setVisibility(VISIBLE);
        } else if (!visible && resetButton.getVisibility() == VISIBLE) {
            resetButton.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }

        int id = view.getId();
        // Clicks on the original button reach here too but call nothing; that button works through
        // its touch listener.
        if (id == R.id.sticker_undo) {
            listener.onUndo();
        } else if (id == R.id.sticker_reset) {
            listener.onReset();
        }
    }

    public void setStickerTopTabListener(StickerTopListener l) {
        listener = l;
    }
}
