/*
 * An eager singleton holding effect packages in a concurrent map keyed by package name.
 * onScreenOff sets a paused flag and onUserPresent clears it; refresh checks the flag before
 * telling OnlineDataManager's listeners. getFileName and getZipName derive storage names from a
 * download URL.
 */
package com.syneno.function.store;

import com.android.absbase.utils.UrlUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The online store's content: effect packages by package name and the names their files are kept
 * under. The store server's address is hidden in this build (see UrlBuilder), so nothing is fetched:
 * refresh re-announces the content already held, and screen on/off only pause that.
 */
public final class StoreManager {
    private static final StoreManager INSTANCE = new StoreManager();

    private final Map<String, EffectBean> effectBeans = new ConcurrentHashMap<>();
    private boolean paused;

    private StoreManager() {
    }

    public static StoreManager getInstance() {
        return INSTANCE;
    }

    /** Brings listeners of the store content up to date (skipped while the screen is off). */
    public void refresh() {
        if (!paused) {
            OnlineDataManager.getInstance().notifyDataChanged();
        }
    }

    public void onScreenOff() {
        paused = true;
    }

    public void onUserPresent() {
        paused = false;
    }

    public Map<String, EffectBean> getEffectBeans() {
        return effectBeans;
    }

    /** Name a downloaded file (from a URL) is kept under; null url gives null. */
    public String getFileName(String url) {
        String name = UrlUtils.getFileName(url);
        // When UrlUtils finds no name in a non-null URL, the URL's hashCode in decimal is used, so
        // the same URL always gives the same name. Example: a URL hashing to -42 gives "-42".
        return name != null || url == null ? name : String.valueOf(url.hashCode());
    }

    /** Name of the zip archive a package file is stored as. */
    public String getZipName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Example: "pack" gives "pack.zip", and "pack.zip" stays as it is. The test is
        // case-sensitive, so "PACK.ZIP" becomes "PACK.ZIP.zip".
        return fileName.endsWith(".zip") ? fileName : fileName + ".zip";
    }
}
