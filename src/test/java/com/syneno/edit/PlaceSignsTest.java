/*
 * Checks the face-sign screen end to end under Robolectric. The first test puts a detection result
 * into DelayedCache under a key, starts the screen through that key and then checks that each
 * sign's icon is centred on the point its type locates among the landmarks. It then removes a sign
 * and checks that Next still opens the age result with the photo path. The second test starts the
 * screen from a bare photo path, using a face-detector shadow. It recreates the screen before
 * detection can finish and checks that no dialog appears.
 */
package com.syneno.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.syneno.R;
import com.syneno.camera.ShadowPlatformFaceDetector;
import com.syneno.function.DelayedCache;
import com.syneno.function.camera.outline.FaceLandmarks;
import com.syneno.function.edit.ui.FaceSignLayout;
import com.syneno.function.edit.ui.PlaceSignsActivity;
import com.syneno.function.edit.ui.SignView;
import com.syneno.gallery.MediaFixture;
import com.syneno.ui.activity.AgeResultActivity;
import com.syneno.ui.fragment.FaceDetectBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The face-sign screen places a sign on each landmark of the detected face and moves on to the age result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PlaceSignsTest {

    @Test
    public void signsSitOnTheLandmarksAndNextOpensTheAgeResult() throws Exception {
        // A plain activity stands in for the camera screen, so it can be the caller of start() and
        // the test can read the intent it fires.
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(camera.getCacheDir(), "face.png");
        // Blank 200 x 300 image; only its size matters, because the landmarks below are given in
        // its pixel coordinates.
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
        FaceLandmarks landmarks = new FaceLandmarks(new Point(60, 100), new Point(140, 100),
                new Point(100, 280), new Point(100, 220));
        // as the camera hands a detection over
        DelayedCache.INSTANCE.put("key_detect_face", new FaceDetectBean(photo.getPath(), null, 0f, landmarks), 60_000L);
        // getNextStartedActivity only records the intent, so the next step builds the screen from
        // it by hand.
        PlaceSignsActivity.start(camera, "key_detect_face", 820);
        Intent intent = shadowOf(camera).getNextStartedActivity();

        PlaceSignsActivity activity = Robolectric.buildActivity(PlaceSignsActivity.class, intent).setup().get();
        // Runs main-looper work posted up to 500 ms ahead, so that loading the photo and placing
        // the signs have finished before anything is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        FaceSignLayout signs = activity.findViewById(R.id.marker_fml);
        View photoView = activity.findViewById(R.id.marker_iv);
        // A width of 200 means the 200-pixel photo is shown at one screen pixel per photo pixel
        // (mdpi), so the landmark points can be added to the photo's screen origin with no
        // scaling.
        assertEquals(200, photoView.getWidth());
        // Four landmark points were handed over, so one sign is expected for each.
        assertEquals(4, signs.getChildCount());
        int[] photoAt = new int[2];
        photoView.getLocationOnScreen(photoAt);
        for (int i = 0; i < signs.getChildCount(); i++) {
            SignView sign = (SignView) signs.getChildAt(i);
            Point expected = sign.getType().locate(landmarks);
            View icon = sign.findViewById(R.id.marker_view_iv);
            int[] iconAt = new int[2];
            icon.getLocationOnScreen(iconAt);
            // Compares icon centres, not corners: a sign whose type locates (60, 100) must have
            // its icon centre at photoAt + (60, 100).
            assertEquals(photoAt[0] + expected.x, iconAt[0] + icon.getWidth() / 2);
            assertEquals(photoAt[1] + expected.y, iconAt[1] + icon.getHeight() / 2);
        }
        // a sign taken off the screen, put back and taken off again
        View sign = signs.getChildAt(0);
        // Remove, re-add, remove: the sign is finally gone, and the test then expects Next to work
        // with it gone.
        signs.removeView(sign);
        signs.addView(sign);
        signs.removeView(sign);

        activity.findViewById(R.id.tvNext).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgeResultActivity.class.getName(), next.getComponent().getClassName());
        // The age screen gets the same file path that went into the detection result.
        assertEquals(photo.getPath(), next.getStringExtra("extra_bitmap_path"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowPlatformFaceDetector.class)
    public void aScreenRecreatedBeforeDetectionShowsOnlyItsOwnResult() throws Exception {
        // The application's cache directory is used because no calling activity is built in this
        // test.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D face = image.createGraphics();
        face.setColor(Color.PINK);
        // A filled pink oval gives the face-detector shadow something to find in the 200 x 300
        // image.
        face.fillOval(40, 60, 120, 180);
        ImageIO.write(image, "png", photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceSignsActivity.class)
                .putExtra("KEY_SYSTEM_PHOTO", photo.getPath());
        // turned within the second before detection starts
        PlaceSignsActivity activity = Robolectric.buildActivity(PlaceSignsActivity.class, intent)
                .create().start().resume().recreate().get();
        // Waits until the recreated screen has finished and shows Next; only then is it known
        // whether any dialog was raised.
        MediaFixture.settle(() -> activity.findViewById(R.id.tvNext).getVisibility() == View.VISIBLE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
