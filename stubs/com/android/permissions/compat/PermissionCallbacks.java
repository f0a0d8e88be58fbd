// Stand-in for the outside permission library's result callbacks: told which of the requested
// permissions were granted and which denied.
package com.android.permissions.compat;

import java.util.List;

public interface PermissionCallbacks {
    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
