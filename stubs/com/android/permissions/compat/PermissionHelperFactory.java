// Stand-in for the outside permission library's helper factory: gives a PermissionHelper.
package com.android.permissions.compat;

public final class PermissionHelperFactory {
    private PermissionHelperFactory() {
    }

    public static PermissionHelper create() {
        return PermissionCompat.getHelper();
    }
}
