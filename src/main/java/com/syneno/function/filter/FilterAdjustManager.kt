/*
 * Keeps an ordered map per filter id, from each adjustment's name resource to its item, with one
 * slot under R.string.edit_bottom_loopup for the chosen lookup filter. Ids must be registered with
 * putKeys, addKey or initKey first; for unknown ids the other methods do nothing or return an
 * empty list. setProgress, restore and commit move an item's value between live and committed.
 */
package com.syneno.function.filter

import com.syneno.R
import com.syneno.db.bean.FilterBean
import com.syneno.function.camera.filter.GPUImageFilterTools

class FilterAdjustManager {

    /**
     * A single instance is shared by every map, so a value set on it under one id shows under all
     * ids.
     */
    private val defaultItem = AdjustPresets.getImageAdjustItems()[1]
    private val filterMap = HashMap<Int, LinkedHashMap<Int, FilterAdjustItem?>>()

    /**
     * Replaces any existing map and drops items added for those ids; addKey keeps them.
     */
    fun putKeys(keySets: List<Int>) {
        keySets.forEach {
            filterMap.put(it, linkedMapOf(Pair(defaultItem.nameResId, defaultItem)))
        }
    }

    fun addKey(filterId: Int) {
        if (!filterMap.containsKey(filterId)) {
            filterMap[filterId] = linkedMapOf(defaultItem.nameResId to defaultItem)
        }
    }

    fun initKey(keys: List<Int>) {
        keys.forEach {
            addKey(it)
        }
    }

    /**
     * Replacing an existing name keeps its position in the LinkedHashMap: with {default, A},
     * adding another item with A's name still lists two entries, default first.
     */
    fun addAndListItems(filter: Int, item: FilterAdjustItem?): MutableList<FilterAdjustItem?> {
        val map = filterMap[filter]
        if (map != null){
            if (item != null) {
                map[item.nameResId] = item
            }
            return map.values.toMutableList()
        }
        return mutableListOf()
    }

    fun putFilterItem(filter: Int, selectFilter: FilterBean?, prevValue:Int) {
        val map = filterMap[filter]
        if (map != null) {
            val filterIcon = if (selectFilter != null) {
                FilterManager.filterIcons[selectFilter.packageName]
            } else null
            // The art package always yields a TOON item, even without an icon; for other packages,
            // or a null selection, the slot stores null.
            val filterItem = when(selectFilter?.packageName){
                "com.syneno.plugins.filter.art" -> {
                    FilterAdjustItem(
                        R.string.edit_bottom_loopup, R.drawable.gird_icon_back,
                        GPUImageFilterTools.FilterType.TOON, value = prevValue, prevValue = prevValue,
                        lookupResId = filterIcon
                    )
                }
                else -> {
                    if (filterIcon == null) null else {
                        FilterAdjustItem(
                            R.string.edit_bottom_loopup, R.drawable.gird_icon_back,
                            GPUImageFilterTools.FilterType.LOOKUP_AMATORKA, value = prevValue, prevValue = prevValue,
                            lookupResId = filterIcon
                        )
                    }
                }
            }
            map[R.string.edit_bottom_loopup] = filterItem
        }
    }

    fun reset() {
        filterMap.values.forEach { map ->
            map[R.string.edit_bottom_loopup] = null
        }
    }

    fun setProgress(filterId: Int, progress: Int, item: FilterAdjustItem) {
        val map = filterMap[filterId]
        if (map != null) {
            // This updates the stored item with that name, not necessarily the instance passed in;
            // a missing or null entry is skipped.
            map[item.nameResId]?.value = progress
        }
    }

    /**
     * Rolls value back to the last committed prevValue; commit makes the current value the
     * new baseline.
     */
    fun restore(filterId: Int, item: FilterAdjustItem) {
        val map = filterMap[filterId]
        if (map != null) {
            map[item.nameResId]?.value = map[item.nameResId]?.prevValue ?: 0
        }
    }

    fun commit(filterId: Int, item: FilterAdjustItem) {
        val map = filterMap[filterId]
        if (map != null) {
            map[item.nameResId]?.prevValue = map[item.nameResId]?.value ?: 0
        }
    }

}
