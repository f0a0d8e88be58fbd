// Stand-in for the outside permission library's helper factory (object form): gives a PermissionHelper.
package com.android.permissions.compat;

public final class PermissionFactory {
    public static final PermissionFactory INSTANCE = new PermissionFactory();

    private PermissionFactory() {
    }

    public PermissionHelper create() {
        return PermissionCompat.getHelper();
    }
}
