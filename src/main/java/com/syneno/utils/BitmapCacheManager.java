/*
 * A single shared instance whose clear empties Glide's memory cache for the context that
 * ContextHolder provides; disk caches are left as they are.
 */
package com.syneno.utils;

import com.android.absbase.ContextHolder;
import com.bumptech.glide.Glide;

/**
 * The app's decoded-bitmap memory cache (Glide's). Memory-heavy screens clear it when they close.
 */
public final class BitmapCacheManager {
    private static final BitmapCacheManager INSTANCE = new BitmapCacheManager();

    private BitmapCacheManager() {
    }

    public static BitmapCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must run on the main thread.
     */
    public void clear() {
        Glide.get(ContextHolder.getContext()).clearMemory();
    }
}
