/*
 * Drives the camera screen in age mode on the two-camera device from CameraDevice. shoot() opens
 * the screen and taps the shutter, and the static blind flag of ShadowPlatformFaceDetector decides
 * whether a face is found. When a face is found, PlaceSignsActivity must be started for a result,
 * with a FaceDetectBean reachable through DelayedCache. When no face is found, an alert appears:
 * its positive button retries detection, and its negative button deletes the shot and returns to
 * the camera. FaceDetectTask is also run on its own to check the error codes it reports.
 */
package com.syneno.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syneno.R;
import com.syneno.function.DelayedCache;
import com.syneno.function.camera.face.detect.FaceDetectCallback;
import com.syneno.function.camera.face.detect.FaceDetectTask;
import com.syneno.function.camera.outline.FaceLandmarks;
import com.syneno.function.edit.ui.PlaceSignsActivity;
import com.syneno.ui.activity.CameraActivity;
import com.syneno.ui.fragment.FaceDetectBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** The age camera finds the face in the picture it takes and hands it to the face-marker screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPlatformFaceDetector.class)
public class AgeCameraTest {

    @Before
    public void device() {
        CameraDevice.install();
        // blind is static, so a value left by an earlier test would carry over; every test starts
        // with detection working.
        ShadowPlatformFaceDetector.blind = false;
    }

    @Test
    public void ageCameraDetectsTheFaceAndOpensTheMarkers() throws Exception {
        CameraActivity activity = shoot();
        assertMarkersOpened(activity);
    }

    @Test
    public void retryAfterNoFaceDetectsAgain() throws Exception {
        ShadowPlatformFaceDetector.blind = true;
        CameraActivity activity = shoot();
        // Waits for the no-face dialog, then restores detection before pressing retry, so the
        // retry must succeed by detecting again.
        CameraDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowPlatformFaceDetector.blind = false;
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMarkersOpened(activity);
    }

    @Test
    public void cancelAfterNoFaceDropsTheShotAndReopensTheCamera() throws Exception {
        ShadowPlatformFaceDetector.blind = true;
        CameraActivity activity = shoot();
        CameraDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        File cache = activity.getCacheDir();
        // Counts the JPEGs in the cache before cancelling; exactly one fewer afterwards shows that
        // only the rejected shot was deleted.
        int shots = cache.list((dir, name) -> name.endsWith(".jpg")).length;
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the screen a second of looper time to reopen the camera before its views are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shots - 1, cache.list((dir, name) -> name.endsWith(".jpg")).length);
        assertTrue(activity.findViewById(R.id.face_detect_tip).isShown());
        assertTrue(activity.findViewById(R.id.photo_capture).isShown());
        // Cancelling must not start any other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the age camera and takes a picture. */
    private static CameraActivity shoot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_AGE_CAMERA, true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // One second of main-looper time lets the screen's posted start-up work run before its
        // views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.face_detect_tip).isShown());
        // On this screen the flash button must be invisible, not gone.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_flash).getVisibility());

        View shutter = activity.findViewById(R.id.photo_capture);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp, so this is a quick tap; holding past the long-press
        // timeout records a video instead, as CameraScreenTest shows.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        return activity;
    }

    private static void assertMarkersOpened(CameraActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Detection runs off the main thread, so this polls until a started-for-result intent
        // appears.
        CameraDevice.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(PlaceSignsActivity.class.getName(), next.intent.getComponent().getClassName());
        // The marker screen is expected under request code 820.
        assertEquals(820, next.requestCode);
        // The intent carries only a key; the bean itself is looked up in DelayedCache with that
        // key.
        FaceDetectBean bean = (FaceDetectBean) DelayedCache.INSTANCE.take(next.intent.getStringExtra("KEY_FACE_EXTRA"));
        assertNotNull(bean.getFacePoints());
        assertTrue(new File(bean.getTempPath()).exists());
        // The bean must carry face points, an existing temporary picture file and a positive scale
        // factor.
        assertTrue(bean.getScaleFactor() > 0);
    }

    @Test
    public void detectionFailsOnABlankPictureAndOnAMissingFile() throws Exception {
        // -1 means the callback has not fired yet; the wait below ends only when both slots hold a
        // result.
        int[] codes = {-1, -1};
        new FaceDetectTask(callback(codes, 0)).execute(CameraDevice.picture("blank.jpg", true).getPath());
        new FaceDetectTask(callback(codes, 1)).execute("/no/such/picture.jpg");
        CameraDevice.await(() -> codes[0] >= 0 && codes[1] >= 0);
        // A picture of plain wall must fail with code 3, and a path with no file must fail with
        // code 2.
        assertEquals(3, codes[0]);
        assertEquals(2, codes[1]);
    }

    private static FaceDetectCallback callback(int[] codes, int index) {
        return new FaceDetectCallback() {
            @Override
            public void onSuccess(FaceLandmarks landmarks) {
                // 100 is not one of the expected codes, so an unexpected success makes the
                // assertions fail.
                codes[index] = 100;
            }

            @Override
            public void onFailed(int errorCode) {
                codes[index] = errorCode;
            }
        };
    }
}
