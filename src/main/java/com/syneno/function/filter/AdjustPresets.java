/*
 * Supplies the fixed lists of FilterAdjustItem entries behind the image and video adjustment
 * menus. Each entry pairs a label string and an icon with a FilterType, a minimum and a maximum,
 * and a trailing integer on the 0..100 progress scale that FilterManager.getIntensity maps
 * linearly into that range. Both builders are static and keep no state between calls, so INSTANCE
 * is not needed to use them.
 */
package com.syneno.function.filter;

import com.syneno.R;
import com.syneno.function.camera.filter.GPUImageFilterTools.FilterType;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * Holds the adjustment menu presets: the image list and the shorter video list.
 */
public final class AdjustPresets {
    /**
     * Created when the class loads; neither list builder reads it.
     */
    public static final AdjustPresets INSTANCE = new AdjustPresets();

    /**
     * Private, so no other class can create an instance through this constructor.
     */
    private AdjustPresets(){
    }

    /**
     * Builds a new list on every call, so a caller can change it without affecting other callers.
     * List order is display order, and the first entry carries the back label and icon. All ranges
     * here are 0..100, so a start of 50 passed through FilterManager.getIntensity gives 50.
     */
    public static ArrayList<FilterAdjustItem> getVideoAdjustItems() {
        // The back entry reuses FilterType.BRIGHTNESS with 0..100 and a start of 0, so its type
        // alone does not tell it apart from the brightness entry below it. Since every range here
        // starts at 0, progress maps to itself: contrast at 50 gives 50 and at 80 gives 80.
        // Vignette, hue and vibrance start at 0, the low end of their range.
        return CollectionsKt.arrayListOf(new FilterAdjustItem(R.string.edit_bottom_back, R.drawable.gird_icon_back, FilterType.BRIGHTNESS,
                0.0F, 100.0F, 0),
                new FilterAdjustItem(R.string.collage_adjust_brightness, R.drawable.gird_icon_brightness, FilterType.BRIGHTNESS,
                0.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_contrast, R.drawable.gird_icon_contrast, FilterType.CONTRAST,
                        0.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_exposure, R.drawable.gird_icon_exposure, FilterType.EXPOSURE,
                        0.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_saturation, R.drawable.gird_icon_saturation, FilterType.SATURATION,
                        0.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_vignette, R.drawable.gird_icon_vignette, FilterType.VIGNETTE,
                        0.0F, 100.0F, 0),
                new FilterAdjustItem(R.string.collage_adjust_temp, R.drawable.gird_icon_temp, FilterType.WHITE_BALANCE,
                        0.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_hue, R.drawable.gird_icon_hue, FilterType.HUE,
                        0.0F, 100.0F, 0),
                new FilterAdjustItem(R.string.collage_adjust_vibrance, R.drawable.gird_icon_vibrance, FilterType.VIBRANCE,
                        0.0F, 100.0F, 0));
    }

    /**
     * Most ranges here are -100..100, where a start of 50 passed through FilterManager.getIntensity
     * gives 0. Shadow and highlight both use FilterType.HIGHLIGHT_SHADOW and differ only in label
     * and icon.
     */
    public static ArrayList<FilterAdjustItem> getImageAdjustItems() {
        // Compared with the video list, this one adds sharpen, ambiance (GAMMA) and a second
        // HIGHLIGHT_SHADOW entry, and drops vibrance. Traced through getIntensity over -100..100,
        // progress 75 gives 75 * 200 / 100 - 100 = 50, and progress 0 gives -100. Sharpen and hue
        // stay on 0..100 starting at 0. Vignette here starts mid-range, while the video vignette
        // starts at its minimum.
        return CollectionsKt.arrayListOf(new FilterAdjustItem(R.string.edit_bottom_back, R.drawable.gird_icon_back, FilterType.BRIGHTNESS,
                        0.0F, 100.0F, 0),
                new FilterAdjustItem(R.string.collage_adjust_brightness, R.drawable.gird_icon_brightness, FilterType.BRIGHTNESS,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_contrast, R.drawable.gird_icon_contrast, FilterType.CONTRAST,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_exposure, R.drawable.gird_icon_exposure, FilterType.EXPOSURE,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_sharpen, R.drawable.gird_icon_sharpen, FilterType.SHARPEN,
                        0.0F, 100.0F, 0),
                new FilterAdjustItem(R.string.collage_adjust_saturation, R.drawable.gird_icon_saturation, FilterType.SATURATION,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_vignette, R.drawable.gird_icon_vignette, FilterType.VIGNETTE,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_ambiance, R.drawable.gird_icon_ambiance, FilterType.GAMMA,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_shadow, R.drawable.gird_icon_shadow, FilterType.HIGHLIGHT_SHADOW,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_hightlight, R.drawable.gird_icon_highlight, FilterType.HIGHLIGHT_SHADOW,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_temp, R.drawable.gird_icon_temp, FilterType.WHITE_BALANCE,
                        -100.0F, 100.0F, 50),
                new FilterAdjustItem(R.string.collage_adjust_hue, R.drawable.gird_icon_hue, FilterType.HUE,
                        0.0F, 100.0F, 0)
        );
    }
}
