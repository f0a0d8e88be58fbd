/*
 * Used as a CameraX analyzer: each frame updates the rate and, when listeners are registered,
 * passes them the mean of the image buffer's bytes.
 */
package com.syneno.function.camera

import androidx.camera.core.ImageAnalysis

/** Measures the mean luminance (0..255) of each camera frame and the frame rate. */
class LuminosityAnalyzer : ImageAnalysis.Analyzer {
    private val listeners = ArrayList<(Double) -> Unit>()
    private var lastTimestamp = 0L

    /** Frames per second between the last two frames; -1 until two have come. */
    var framesPerSecond = -1.0
        private set

    fun onFrameAnalyzed(listener: (Double) -> Unit) {
        listeners.add(listener)
    }

    override fun analyze(image: ImageAnalysis.ImageProxy, rotationDegrees: Int) {
        val timestamp = image.timestamp
        // Timestamps are in nanoseconds, so frames 33,333,333 apart give 1e9 / 33,333,333 ≈ 30. A
        // first or non-increasing timestamp leaves the rate unchanged.
        if (lastTimestamp in 1 until timestamp) framesPerSecond = 1e9 / (timestamp - lastTimestamp)
        lastTimestamp = timestamp
        if (listeners.isEmpty()) return
        // duplicate has its own position, so reading here does not move the image buffer's
        // position.
        val buffer = image.buffer.duplicate()
        val count = buffer.remaining()
        var sum = 0L
        // and 0xFF reads each byte as 0..255 instead of a signed value.
        while (buffer.hasRemaining()) sum += buffer.get().toInt() and 0xFF
        val luma = if (count == 0) 0.0 else sum.toDouble() / count
        listeners.forEach { it(luma) }
    }
}
