/*
 * create ignores all of its arguments and returns an empty holder. isReady depends only on whether
 * the list has items, and release empties it.
 */
package com.syneno.function.gallery.ui.ad;

import com.syneno.ui.flow.ad.AdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The native ads merged into the gallery list for one placement. No ad network is part of this
 * build, so a holder never becomes ready and holds no items.
 */
public class FlowAdHolder {
    private final List<AdItem> items = new ArrayList<>();

    private FlowAdHolder() {
    }

    public static FlowAdHolder create(String placement, String adId, String extra, int style) {
        return new FlowAdHolder();
    }

    public boolean isReady() {
        return !items.isEmpty();
    }

    public List<AdItem> getItems() {
        // Returns the live list itself, so callers see every later release.
        return items;
    }

    public void release() {
        items.clear();
    }
}
