package com.syneno.ui.fragment

import android.util.Log
import com.syneno.function.camera.LuminosityAnalyzer

/** Logs the average luminosity of a frame together with the analyzer's frame rate. */
internal class LuminosityLogger(
        private val analyzer: LuminosityAnalyzer
) : (Double) -> Unit {
    /**
     * The frame rate is rounded to one decimal, so 29.97 logs as "30.0".
     */
    override fun invoke(luma: Double) {
        Log.d(CameraFragment.TAG, "Average luminosity: $luma. " +
                "Frames per second: ${"%.01f".format(analyzer.framesPerSecond)}")
    }
}
