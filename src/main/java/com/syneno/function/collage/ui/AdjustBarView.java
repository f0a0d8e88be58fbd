/*
 * Wraps a CollageSeekBar found at inflation and turns each progress change into two things: a
 * callback with the raw progress, and a text label on the bar built from the intensity inside the
 * range set by setRange. A negative minimum gives signed labels and a non-negative one gives plain
 * values.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.function.filter.FilterManager;
import com.syneno.ui.view.CustomNumSeekBar;
import com.syneno.ui.view.CustomNumSeekBarListener;

public class AdjustBarView extends LinearLayout {
    private CollageSeekBar seekBar;
    /**
     * Stored by setDefaultProgress and pushed to the bar; the listener reads progress from the
     * bar, not from this field.
     */
    private int progress = 0;

    private float min, max;
    private OnProgressListener progressListener;
    public interface OnProgressListener {
        public void onProgressChanged(int progress);
    }

    public AdjustBarView(Context context) {
        this(context, null);
    }

    public AdjustBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Needs onFinishInflate to have run first, since seekBar is only looked up there.
     */
    public void setDefaultProgress(int progress) {
        this.progress = progress;
        seekBar.setProgress(this.progress);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        seekBar = (CollageSeekBar) findViewById(R.id.collage_adjust_seekbar);

        CustomNumSeekBarListener seekBarListener = new CustomNumSeekBarListener() {
            @Override
            public void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser) {
                if (progressListener != null) {
                    progressListener.onProgressChanged(progress);
                }

                // min and max come from setRange, so call setRange before the first
                // progress change or both stay 0.
                Float f = FilterManager.getIntensity(progress, min, max);
                // The non-negative branch replaces this one-decimal string, so it only survives
                // when min is below zero: there f = 0.5 gives "+0.5", -0.5 gives "-0.5" and 0
                // gives "0.0".
                String s = String.format("%.1f", f);
                if (min < 0) {
                    // a range that goes below zero shows an explicit sign for positive values
                    if (f > 0) {
                        s = "+" + s;
                    }
                } else{
                    // At 10 or more the fraction is cut, so 12.7 shows as "12". Below 10 the
                    // float's own string is used, so 3.25 shows as "3.25", not the rounded "3.3".
                    if(f >= 10)
                    {
                        s = (f.intValue() + "");
                    }
                    else {
                        s = (f + "");
                    }
                }
                AdjustBarView.this.seekBar.setText(s);
            }

            @Override public void onStartTrackingTouch(CustomNumSeekBar seekBar) {}
            @Override public void onStopTrackingTouch(CustomNumSeekBar seekBar) {}
        };

        seekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    /**
     * A negative min switches on the vertical line and makes positive readouts carry a "+" sign.
     */
    public void setRange(float min,float max){
        this.min = min;
        this.max = max;
        // Like setDefaultProgress, this needs seekBar from onFinishInflate.
        seekBar.setShowVerticalLine(this.min < 0);
    }
}
