/*
 * FilterType lists the filters the menus offer, and createFilter builds one filter of a given
 * kind. createFilterGroup chains a filter for each chosen item, sets each one's value through
 * adjust, and puts the current item last. A FilterAdjuster made on that group later finds the last
 * filter and calls adjust again with each new slider percent. The group and the adjuster therefore
 * work together only through that ordering.
 */
package com.syneno.function.camera.filter

import android.graphics.BitmapFactory
import com.android.absbase.ContextHolder
import com.syneno.function.filter.FilterAdjustItem
import com.syneno.function.filter.FilterManager
import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter

/**
 * Builds the GPUImage filters behind the adjust and filter menus, and sets a filter's main value
 * from a slider percentage 0..100.
 */
object GPUImageFilterTools {

    /**
     * LOOKUP_AMATORKA is the only kind whose filter reads a resource; every other kind is built
     * with library defaults and gets its value from adjust.
     */
    enum class FilterType {
        BRIGHTNESS, CONTRAST, EXPOSURE, SATURATION, VIGNETTE, WHITE_BALANCE, HUE, SHARPEN, GAMMA,
        HIGHLIGHT_SHADOW, TOON, LOOKUP_AMATORKA, VIBRANCE
    }

    /**
     * A lookup filter takes its table from the drawable lutResId; the other kinds ignore it.
     */
    fun createFilter(type: FilterType, lutResId: Int?): GPUImageFilter = when (type) {
        FilterType.BRIGHTNESS -> GPUImageBrightnessFilter()
        FilterType.CONTRAST -> GPUImageContrastFilter()
        FilterType.EXPOSURE -> GPUImageExposureFilter()
        FilterType.SATURATION -> GPUImageSaturationFilter()
        FilterType.VIGNETTE -> GPUImageVignetteFilter()
        FilterType.WHITE_BALANCE -> GPUImageWhiteBalanceFilter()
        FilterType.HUE -> GPUImageHueFilter()
        FilterType.SHARPEN -> GPUImageSharpenFilter()
        FilterType.GAMMA -> GPUImageGammaFilter()
        FilterType.HIGHLIGHT_SHADOW -> GPUImageHighlightShadowFilter()
        FilterType.TOON -> GPUImageToonFilter()
        FilterType.VIBRANCE -> GPUImageVibranceFilter()
        // Without a lutResId the lookup filter is returned with no table set.
        FilterType.LOOKUP_AMATORKA -> GPUImageLookupFilter().apply {
            if (lutResId != null) setBitmap(BitmapFactory.decodeResource(ContextHolder.getContext().resources, lutResId))
        }
    }

    /**
     * One group of every item's filter set to the item's value. The current item, when given, runs
     * last, so a [FilterAdjuster] on the group steers it. Null items (a cleared filter choice) are
     * skipped.
     */
    fun createFilterGroup(items: List<FilterAdjustItem?>, current: FilterAdjustItem?): GPUImageFilterGroup {
        // The identity check removes the current item wherever it sits and then appends it, so
        // items [A, B, C] with current B run as A, C, B. A null current appends a null that
        // filterNotNull drops, and a current missing from items is still added last.
        val group = GPUImageFilterGroup()
        (items.filter { it !== current } + current).filterNotNull().forEach { item ->
            item.createFilter()?.let { filter ->
                adjust(filter, item.value)
                // Items whose createFilter gives null add nothing, so the group can hold fewer
                // filters than items, or none at all.
                group.addFilter(filter)
            }
        }
        return group
    }

    /**
     * Each branch sets only the one parameter the slider drives. The branches are tried in order,
     * so a filter that matches a named type never reaches the texture-sampling or else branch.
     */
    private fun adjust(filter: GPUImageFilter, percent: Int) {
        // range captures percent, so each branch only supplies its own bounds to
        // FilterManager.getIntensity; vignette passes them as 1f then 0f, the reverse order of
        // every other branch.
        val range = { start: Float, end: Float -> FilterManager.getIntensity(percent, start, end) }
        when (filter) {
            is GPUImageBrightnessFilter -> filter.setBrightness(range(-1f, 1f))
            is GPUImageContrastFilter -> filter.setContrast(range(0f, 2f))
            is GPUImageExposureFilter -> filter.setExposure(range(-2f, 2f))
            is GPUImageSaturationFilter -> filter.setSaturation(range(0f, 2f))
            is GPUImageVignetteFilter -> filter.setVignetteStart(range(1f, 0f))
            is GPUImageWhiteBalanceFilter -> filter.setTemperature(range(2000f, 8000f))
            is GPUImageHueFilter -> filter.setHue(range(0f, 360f))
            is GPUImageVibranceFilter -> filter.setVibrance(range(0f, 1.2f))
            is GPUImageSharpenFilter -> filter.setSharpness(range(0f, 4f))
            is GPUImageGammaFilter -> filter.setGamma(range(0f, 2f))
            is GPUImageHighlightShadowFilter -> {
                // below the middle the highlights darken, above it the shadows lighten
                filter.setShadows(range(-1f, 1f).coerceAtLeast(0f))
                // Both values come from the same percent; the clamps keep shadows at 0 or above
                // and highlights at 1 or below.
                filter.setHighlights(range(0f, 2f).coerceAtMost(1f))
            }
            // the same ranges as the filter bar's intensity slider
            is GPUImage3x3TextureSamplingFilter -> filter.setLineSize(range(0f, 2.5f))
            else -> filter.setIntensity(range(0f, 1f))
        }
    }

    /**
     * Steers one filter from a slider. initialize() picks the filter: the last one of a group
     * (the item being adjusted), else the filter itself.
     */
    class FilterAdjuster(private val filter: GPUImageFilter) {
        /**
         * Stays null until initialize runs, so adjust does nothing before then.
         */
        private var target: GPUImageFilter? = null

        fun initialize() {
            // This relies on createFilterGroup having put the current item last. An empty group
            // falls back to the group itself.
            target = (filter as? GPUImageFilterGroup)?.filters?.lastOrNull() ?: filter
        }

        fun adjust(percent: Int) {
            // The same mapping createFilterGroup used, so moving the slider back to an item's
            // stored value restores the filter exactly.
            target?.let { GPUImageFilterTools.adjust(it, percent) }
        }
    }
}
