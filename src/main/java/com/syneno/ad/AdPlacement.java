/*
 * Pairs a page name with a slot name and one listener: callers set the listener, call load and
 * react to its callback, then destroy drops the listener. logEvent forwards page events to the
 * analytics logger.
 */
package com.syneno.ad;

import com.syneno.analytics.EventLogger;

/**
 * One ad slot of a page (e.g. page "share", slot "ad6"). No ad SDK runs in this build, so a load
 * ends at once in onAdError and the placement never becomes ready.
 */
public class AdPlacement {

    private final String page;
    private final String slot;
    private Listener listener;

    private AdPlacement(String page, String slot) {
        this.page = page;
        this.slot = slot;
    }

    public static AdPlacement create(String page, String slot, int index) {
        return new AdPlacement(page, slot);
    }

    /** Logs an ad event of a page, e.g. ("share", "no_has_ad"). */
    public static void logEvent(String page, String event) {
        // Joins with an underscore: ("share", "no_has_ad") becomes share_no_has_ad.
        EventLogger.logEvent(page + "_" + event);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            // Called synchronously inside load, for example "share/ad6: no ad service"; with no
            // listener set, load does nothing, so set it first.
            listener.onAdError(page + "/" + slot + ": no ad service");
        }
    }

    /** True once an ad has loaded, which does not happen without an ad service. */
    public boolean isReady() {
        return false;
    }

    /** The key of the loaded ad in the ad cache; there is none without an ad service. */
    public String getCacheKey() {
        return null;
    }

    public void destroy() {
        // After this, load reports to no one.
        listener = null;
    }

    /**
     * This class calls only onAdError.
     */
    public interface Listener {
        void onAdLoaded(String cacheKey);

        void onAdError(String error);

        void onAdClicked(String cacheKey);

        void onAdImpression(String cacheKey);
    }
}
