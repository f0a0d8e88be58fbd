/*
 * Checks PermissionRequestActivity in two ways. Started from CameraActivity's own request intent,
 * a refusal must finish both the request and the camera screen. Started directly with an int extra
 * for a permission the app already holds, it must finish at once.
 */
package com.syneno.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.syneno.ui.activity.CameraActivity;
import com.syneno.ui.activity.PermissionRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    private PermissionRequestActivity open(int code) {
        // The int argument goes under the "asdwuhzcsd" extra of an explicit intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("asdwuhzcsd", code);
        return Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
    }

    @Test
    public void refusingTheCameraClosesTheRequestAndTheCameraScreen() {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        // CameraActivity starts PermissionRequestActivity during its setup, and that same intent
        // is used to build the request screen, so the request carries the extras the camera screen
        // set.
        Intent request = shadowOf(camera.get()).getNextStartedActivity();
        PermissionRequestActivity activity =
                Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        assertFalse(activity.isFinishing());
        // A denied camera result delivered with request code 2 must finish the request screen.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // The camera screen finishes only after pausing and resuming it.
        camera.pause().resume();
        assertTrue(camera.get().isFinishing());
    }

    @Test
    public void closesAtOnceWhenThePermissionIsAlreadyHeld() {
        // RECORD_AUDIO is granted first, and the request opened with 1001 is expected to finish
        // during setup without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(open(1001).isFinishing());
    }
}
