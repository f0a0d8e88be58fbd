/*
 * Each constant pairs a width-to-height value with a label and a ratio string.
 * CustomGestureFrameLayout.frameRect sizes its frame from the value, and RATIO_ORIGINAL's -1 makes
 * that frame the whole view.
 */
package com.syneno.ui.view.camera;

/**
 * Picture ratios of the camera. value is width / height (-1 for the screen's own), label the text drawn in its
 * icon; getRatioValue() gives "W:H", or "" for the screen's own.
 */
public enum RatioCamera {
    RATIO_ORIGINAL(-1f, "Full", ""),
    RATIO_9x16(9f / 16f, "9:16", "9:16"),
    RATIO_1x1(1f, "1:1", "1:1"),
    RATIO_3x4(3f / 4f, "3:4", "3:4");

    public final float value;
    public final String label;
    private final String ratioValue;

    RatioCamera(float value, String label, String ratioValue) {
        this.value = value;
        this.label = label;
        this.ratioValue = ratioValue;
    }

    public String getRatioValue() {
        return ratioValue;
    }
}
