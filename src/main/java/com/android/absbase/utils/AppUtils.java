/*
 * Reads this app's own PackageInfo to report its version code and name, with fallbacks when the
 * lookup fails.
 */
package com.android.absbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Version of the installed app. */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Returns null instead of throwing when the package manager has no entry for the name.
     */
    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = info(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = info(context);
        // Never null: an empty string when the lookup failed or no version name is set.
        return info == null || info.versionName == null ? "" : info.versionName;
    }
}
