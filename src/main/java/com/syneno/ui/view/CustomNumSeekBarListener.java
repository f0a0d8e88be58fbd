/*
 * Callbacks a CustomNumSeekBar reports to: touch start, touch stop, and each progress change with
 * whether the user caused it.
 */
package com.syneno.ui.view;

public interface CustomNumSeekBarListener {

    void onStartTrackingTouch(CustomNumSeekBar seekBar);

    void onStopTrackingTouch(CustomNumSeekBar seekBar);

    void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser);

}
