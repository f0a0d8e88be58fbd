/*
 * Draws a pill-shaped track cut into one equal cell per label, a white rounded thumb over the cell
 * at position, and each label centred in its cell. The label under the thumb is black and the
 * others are white. Every touch is consumed, but only the release acts: its x picks a cell.
 * Because setOnChangeListener reports the position at once, set the position before the listener.
 */
package com.syneno.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syneno.R;

/**
 * A switch of four stops, labelled from R.array.age_switch_labels, with a thumb on the current one. A tap on a stop
 * first tells the item click listener, then, while changes are enabled, moves the thumb there and tells the change
 * listener.
 */
public class SwitchButton extends View {

    public interface OnChangeListener {
        void onChange(int position);
    }

    /**
     * Read once at construction; its length sets the number of stops, both for mapping touches and
     * for drawing.
     */
    private final String[] labels = getResources().getStringArray(R.array.age_switch_labels);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int position;
    /**
     * When false, taps still reach the item click listener but never move the thumb.
     */
    private boolean changeEnable = true;
    private OnClickListener itemClickListener;
    private OnChangeListener changeListener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 14 scaled pixels; scaledDensity follows the user's font size setting.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Puts the thumb on a stop; a change listener set later hears this position at once. */
    public void setCurrentPosition(int position) {
        this.position = position;
        invalidate();
    }

    /** Puts the thumb back on a stop without telling the change listener. */
    public void setCheckedPosition(int position) {
        setCurrentPosition(position);
    }

    public void setChangeEnable(boolean enable) {
        changeEnable = enable;
    }

    public void setItemClickListener(OnClickListener listener) {
        itemClickListener = listener;
    }

    /** The listener hears the current position at once, then every change the user makes. */
    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
        if (listener != null) listener.onChange(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for ACTION_DOWN keeps the later events of the gesture coming to this
        // view.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        // Maps x to a cell and clamps it. With 4 labels on a 400 px view, x = 250 gives 250 * 4 /
        // 400 = 2, and an x past either edge clamps to 0 or 3.
        int stop = Math.max(0, Math.min(labels.length - 1, (int) (event.getX() * labels.length / getWidth())));
        if (itemClickListener != null) itemClickListener.onClick(this);
        // A tap on the stop already selected reports no change.
        if (changeEnable && stop != position) {
            setCurrentPosition(stop);
            if (changeListener != null) changeListener.onChange(stop);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) labels.length;
        float cy = getHeight() / 2f;
        paint.setColor(0x55FFFFFF);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cy, cy, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(cell * position, 0, cell * (position + 1), getHeight(), cy, cy, paint);
        for (int i = 0; i < labels.length; i++) {
            paint.setColor(i == position ? Color.BLACK : Color.WHITE);
            // drawText places the baseline, so subtracting half of descent plus ascent centres the
            // text vertically on cy.
            canvas.drawText(labels[i], cell * (i + 0.5f), cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
