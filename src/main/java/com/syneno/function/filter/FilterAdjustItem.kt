/*
 * Holds one adjustment's labels, range and live and committed values, and builds its GPUImage
 * filter from filterType and lookupResId at construction.
 */
package com.syneno.function.filter

import com.syneno.function.camera.filter.GPUImageFilterTools
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

data class FilterAdjustItem @JvmOverloads constructor(
    val nameResId: Int,
    val iconResId: Int,
    private var filterType: GPUImageFilterTools.FilterType,
    val minValue: Float = 0f,
    val maxValue: Float = 100f,
    var value: Int = 0,
    var prevValue: Int = value,
    private var filter: GPUImageFilter? = null,
    private var lookupResId: Int? = null
) {
    private var gpuFilter: GPUImageFilter? = null

    init {
        gpuFilter = createFilter()
    }


    /**
     * Rebuilds the filter and caches it; gpuFilter is outside the constructor, so data-class
     * equality and copy ignore it.
     */
    fun createFilter(): GPUImageFilter? {
        gpuFilter = GPUImageFilterTools.createFilter(filterType, lookupResId)
        return gpuFilter
    }

}
