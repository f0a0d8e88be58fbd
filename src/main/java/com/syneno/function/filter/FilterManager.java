/*
 * Builds the user-facing filter list from resource arrays read at class load, and turns each
 * FilterBean into a GPUImage filter. getFilterList pairs PACKET_NAMES[i] with FILTER_NAMES[i] to
 * make beans. createFilter turns a bean into a filter by its type, decodes the lookup bitmap named
 * in filterIcons by package name, and caches the result in filterCache under that name.
 * getIntensity maps a 0..100 slider progress linearly into a min..max range for the adjustment
 * presets.
 */
package com.syneno.function.filter;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.android.absbase.ContextHolder;
import com.syneno.R;
import com.syneno.db.bean.FilterBean;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;

public class FilterManager {
    /**
     * These are read from resources when the class first loads, so ContextHolder must already hold a
     * context by then.
     */
    public static final String ORIGINAL_FILTER_NAME = ContextHolder.getContext().getResources().getString(R.string.original_filter);
    /**
     * Paired by index with FILTER_NAMES in getFilterList, so that array must hold at least as many
     * entries as this one, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] PACKET_NAMES = ContextHolder.getContext().getResources().getStringArray(R.array.filter_packet_name);
    public static final String[] FILTER_NAMES = ContextHolder.getContext().getResources().getStringArray(R.array.filter_name);
    /**
     * Maps a package name to the drawable that createFilter decodes as the lookup table for type 1
     * beans. getFilterList gives type 1 to every package except the one named art, so each of
     * those names needs a key here.
     */
    public static final HashMap<String, Integer> filterIcons = new HashMap<String, Integer>(32);

    static {
        filterIcons.put("com.syneno.plugins.filter.breeze", R.drawable.filter_breeze);
        filterIcons.put("com.syneno.plugins.filter.cold", R.drawable.filter_cold);
        filterIcons.put("com.syneno.plugins.filter.daisy", R.drawable.filter_daisy);
        filterIcons.put("com.syneno.plugins.filter.elmwood", R.drawable.filter_elmwood);
        filterIcons.put("com.syneno.plugins.filter.gloomy", R.drawable.filter_gloomy);
        filterIcons.put("com.syneno.plugins.filter.illusion", R.drawable.filter_illusion);
        filterIcons.put("com.syneno.plugins.filter.jeju", R.drawable.filter_jeju);
        filterIcons.put("com.syneno.plugins.filter.london", R.drawable.filter_london);
        filterIcons.put("com.syneno.plugins.filter.lyon", R.drawable.filter_lyon);
        filterIcons.put("com.syneno.plugins.filter.mild", R.drawable.filter_mild);
        filterIcons.put("com.syneno.plugins.filter.pink", R.drawable.filter_pink);
        filterIcons.put("com.syneno.plugins.filter.quiet", R.drawable.filter_quiet);
        filterIcons.put("com.syneno.plugins.filter.rainyday", R.drawable.filter_rainyday);
        filterIcons.put("com.syneno.plugins.filter.retro", R.drawable.filter_retro);
        filterIcons.put("com.syneno.plugins.filter.sugar", R.drawable.filter_sugar);
        filterIcons.put("com.syneno.plugins.filter.tasty", R.drawable.filter_tasty);
        filterIcons.put("com.syneno.plugins.filter.tokyo", R.drawable.filter_tokyo);
    }

    /**
     * Soft references let the garbage collector drop cached filters under memory pressure;
     * createFilter then builds a new one on the next request.
     */
    private static HashMap<String, SoftReference<GPUImageFilter>> filterCache = new HashMap<>();

    public static GPUImageFilter createFilter(Context context, FilterBean bean) {
        // A filter still held in the cache is returned as is, so every caller asking for the same
        // package name shares that one instance.
        SoftReference<GPUImageFilter> reference = filterCache.get(bean.getPackageName());
        GPUImageFilter filter = new GPUImageFilter();
        if (reference != null) {
            // get() returns null once the referent has been collected, and the code then falls
            // through to build a new filter.
            filter = reference.get();
            if (filter != null) {
                return filter;
            }
        }
        if (bean != null) {
            // Type 1 becomes a lookup filter, types 3 and 4 a plain pass-through GPUImageFilter,
            // and type 7 a toon filter.
            switch (bean.getType()) {
                case 1:
                    // filterIcons.get returns null for a package name with no key, and unboxing
                    // that null for decodeResource throws NullPointerException.
                    filter = new GPUImageLookupFilter();
                    ((GPUImageLookupFilter) filter).setBitmap(BitmapFactory.decodeResource
                            (context.getResources(), filterIcons.get(bean.getPackageName())));
                    break;
                case 3:
                    filter = new GPUImageFilter();
                    break;
                case 4:
                    filter = new GPUImageFilter();
                    break;
                case 7:
                    filter = new GPUImageToonFilter();
                    break;
                default:
                    break;
            }
        } else {
            filter = new GPUImageFilter();
        }
        // Stored under the package name, replacing any cleared reference stored there before.
        filterCache.put(bean.getPackageName(), new SoftReference<GPUImageFilter>(filter));
        return filter;
    }

    public static ArrayList<FilterBean> getFilterList(Context context) {
        ArrayList<FilterBean> list = new ArrayList<>();
        // The original entry always comes first, checked and unlocked, with type 4 so that
        // createFilter gives it a pass-through filter.
        FilterBean original_filter = new FilterBean();
        original_filter.setName("ORIGINAL");
        original_filter.setType(4);
        original_filter.setPackageName("original");
        original_filter.setChecked(true);
        original_filter.setUnLock(1);
        list.add(original_filter);
        for (int i = 0; i < PACKET_NAMES.length; i++) {
            String filter_name = FILTER_NAMES[i];
            FilterBean bean = new FilterBean();
            bean.setName(filter_name.toUpperCase());
            // With i counting from 0, the first five packages are unlocked.
            if (i < 5) {
                bean.setUnLock(1);
            }
            // Compared against the raw resource name, before upper-casing. For art this runs after
            // the unlock above, so art stays locked even when it is among the first five.
            if (filter_name.equals("art")) {
                bean.setType(7);
                bean.setUnLock(0);
            } else {
                bean.setType(1);
            }
            bean.setPackageName(PACKET_NAMES[i]);
            list.add(bean);
        }
        return list;
    }

    /**
     * Linear map of a 0..100 progress into minValue..maxValue. For example, progress 50 over
     * -100..100 gives 50 * 200 / 100 - 100 = 0, and progress 30 over 0..100 gives 30. Progress
     * outside 0..100 is not clamped, and a null maxValue throws NullPointerException on unboxing.
     */
    public static Float getIntensity(int progress, float minValue, Float maxValue) {
        return ((float) progress * (maxValue - minValue)) / 100.0f + minValue;
    }
}
