/*
 * All state is plain fields: isLoaded, isReady and isValid derive from adData (isValid also needs
 * adInfo), createAdView fills adView, and release clears the listener, view and data.
 */
package com.syneno.ui.flow.ad;

import android.view.LayoutInflater;
import android.view.View;

import com.android.absbase.ContextHolder;
import com.syneno.ads.info.AdInfo;
import com.syneno.ui.flow.item.FlowItem;

/**
 * A native ad placed as a cell of a list, found in the ad cache under its cache key. No ad SDK
 * runs in this build, so an item never receives ad data: it stays not loaded and its ready
 * listener waits.
 */
public class AdItem implements FlowItem<Object> {

    /**
     * The field is final, so one item always stands for the same cache entry.
     */
    private final String cacheKey;
    private boolean autoRefresh;
    private int style;
    private Object adSource;
    private Object adData;
    private AdInfo adInfo;
    private View adView;
    private ReadyListener readyListener;

    public AdItem(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public Object getAdSource() {
        return adSource;
    }

    public Object getAdData() {
        return adData;
    }

    /** Where the ad goes in a list. */
    public AdInfo getAdInfo() {
        return adInfo;
    }

    public boolean isLoaded() {
        return adData != null;
    }

    public boolean isReady() {
        // Ready and loaded are the same test here.
        return isLoaded();
    }

    public boolean isValid() {
        // Valid needs both the ad data and its placement.
        return isLoaded() && adInfo != null;
    }

    public View getAdView() {
        return adView;
    }

    /** Inflates the ad's view from the given layout and keeps it for getAdView(). */
    public View createAdView(int layoutId) {
        // The view is inflated with the app context from ContextHolder and no parent, so the
        // root's layout parameters are not applied until a parent adds it; each call replaces the
        // kept view.
        adView = LayoutInflater.from(ContextHolder.getContext()).inflate(layoutId, null);
        return adView;
    }

    /** Called once the ad data arrives. */
    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void release() {
        // After release isLoaded is false again, while cacheKey, adInfo, adSource, style and
        // autoRefresh are kept.
        readyListener = null;
        adView = null;
        adData = null;
    }

    public interface ReadyListener {
        void onReady();
    }
}
