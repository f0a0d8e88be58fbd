/*
 * Wraps one private preferences file, looked up through the held application context, with typed
 * get and put calls.
 */
package com.android.absbase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.absbase.ContextHolder;

/** The app's default SharedPreferences file. */
public final class PrefsHelper {
    private static final String FILE = "app_prefs";
    private static final PrefsHelper INSTANCE = new PrefsHelper();

    private PrefsHelper() {
    }

    public static PrefsHelper getInstance() {
        return INSTANCE;
    }

    public SharedPreferences prefs() {
        // Looked up on every call, so ContextHolder must be set before first use; the platform
        // keeps one instance per file name.
        return ContextHolder.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        // Reading a key stored under another type throws ClassCastException.
        return prefs().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void putString(String key, String value) {
        // A null value removes the key, so a later getString returns its default.
        prefs().edit().putString(key, value).apply();
    }
}
