/*
 * One callback per control; the template choice is separate from the two ratio choices, which
 * share the CollageRatio type.
 */
package com.syneno.function.collage.model;

/**
 * Choices made in the template bar and in the ratio and crop tabs of the collage editor.
 */
public interface CollageRatioListener {
    void onTemplateChanged(CollageTemplate template);

    void onRatioSelected(CollageRatio ratio);

    void onCropRatioSelected(CollageRatio ratio);
}
