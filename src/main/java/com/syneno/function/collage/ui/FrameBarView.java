/*
 * Wraps two inflated seek bars and forwards only user-made changes to a single listener, routed by
 * which bar fired. The bars are looked up in onFinishInflate, so setProgress and setLimited must
 * not be called before inflation finishes. setProgress from code never reaches the listener,
 * because the fromUser check drops it.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.syneno.R;

/**
 * The frame tool: one slider for the spacing between the cells and one for their corner
 * rounding, both 0..100. Each change goes straight to the listener.
 */
public class FrameBarView extends LinearLayout {

    /**
     * Each method hears only the slider it is named after; moves of the other slider go to the
     * other method.
     */
    public interface OnProgressListener {
        void onRoundProgress(int progress);

        void onDistanceProgress(int progress);
    }

    private SeekBar distanceBar;
    private SeekBar roundBar;
    private OnProgressListener listener;

    public FrameBarView(Context context) {
        super(context);
    }

    public FrameBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If the inflated layout lacks either id, findViewById returns null and the listener setup
        // below throws.
        distanceBar = (SeekBar) findViewById(R.id.frame_distance_seekbar);
        roundBar = (SeekBar) findViewById(R.id.frame_round_seekbar);
        distanceBar.setOnSeekBarChangeListener(new Change(true));
        roundBar.setOnSeekBarChangeListener(new Change(false));
    }

    public void setProgress(int distance, int round) {
        // Both bars are set even while disabled. These calls arrive with fromUser false, so no
        // listener call results.
        distanceBar.setProgress(distance);
        roundBar.setProgress(round);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    /**
     * The editor turns the corner slider off while videos or GIFs are in the collage.
     */
    public void setLimited(boolean distanceEnabled, boolean roundEnabled) {
        distanceBar.setEnabled(distanceEnabled);
        roundBar.setEnabled(roundEnabled);
    }

    /**
     * One class serves both bars; the flag given at construction decides which listener method
     * receives the value.
     */
    private class Change implements SeekBar.OnSeekBarChangeListener {
        private final boolean distance;

        Change(boolean distance) {
            this.distance = distance;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Drops changes made from code, and every change made while no listener is set.
            // Dropped changes are not replayed once a listener arrives.
            if (listener == null || !fromUser) {
                return;
            }
            if (distance) {
                listener.onDistanceProgress(progress);
            } else {
                listener.onRoundProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
