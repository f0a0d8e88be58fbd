// Stand-in for the outside permission library's helper, written over the platform's Activity
// permission APIs: checks, requests (with the rationale first when the system asks for one),
// sorts results into granted/denied for PermissionCallbacks, spots permanent denials and opens
// the app's system settings page.
package com.android.permissions.compat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    public boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for perms; when the system wants a rationale, the rationale is shown first. */
    public void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (showRationale) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok,
                            (d, w) -> ActivityCompat.requestPermissions(activity, perms, requestCode))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /** Hands the granted and the denied permissions of a result to callbacks. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object callbacks) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (!(callbacks instanceof PermissionCallbacks)) {
            return;
        }
        if (!granted.isEmpty()) {
            ((PermissionCallbacks) callbacks).onPermissionsGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            ((PermissionCallbacks) callbacks).onPermissionsDenied(requestCode, denied);
        }
    }

    /** True when one of perms is denied and the system will no longer ask for it. */
    public boolean somePermissionPermanentlyDenied(Object host, String... perms) {
        if (!(host instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) host;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPermanentlyDenied(Activity activity, String... perms) {
        return somePermissionPermanentlyDenied(activity, perms);
    }

    public void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public void showSettingsDialog(Activity activity) {
        openAppSettings(activity);
    }
}
