// Stand-in for the outside permission library's entry point: gives a PermissionHelper.
package com.android.permissions.compat;

public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static PermissionHelper getHelper() {
        return new PermissionHelper();
    }
}
