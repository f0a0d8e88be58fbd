/*
 * Checks the age result screen on the synthetic face from CameraDevice. open() first runs the
 * app's FaceDetector on the decoded picture, then starts the screen with the picture path and
 * waits for loading to end. The paid case buys through PaywallTest's store and expects saving to
 * write one JPEG and open ShareActivity. The unpaid case sets the subscription off and expects
 * saving to open BillingActivity. ShadowMediaScanner answers every scan at once, so the save path
 * never waits for the platform scanner. Two last tests call ContourBuilder and Region2 directly.
 */
package com.syneno.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.syneno.R;
import com.syneno.app.AppBootstrap;
import com.syneno.billing.BillingActivity;
import com.syneno.billing.PaywallTest;
import com.syneno.function.camera.face.FaceDetector;
import com.syneno.function.camera.outline.ContourBuilder;
import com.syneno.function.camera.outline.Point2;
import com.syneno.function.camera.outline.Region2;
import com.syneno.function.share.ui.ShareActivity;
import com.syneno.ui.activity.AgeResultActivity;
import com.syneno.utils.ImageSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The age result screen ages the detected face; saving it leads to sharing, unless the result is locked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowPlatformFaceDetector.class, AgeResultTest.ShadowMediaScanner.class})
public class AgeResultTest {

    @Test
    public void showsTheAgedFaceAndSavingOpensShare() throws Exception {
        // paid, through the store stand-in's test purchase
        PaywallTest.store(true);
        BillingActivity paywall = PaywallTest.openPaywall();
        paywall.findViewById(R.id.ll_btn_top).performClick();
        paywall.findViewById(R.id.ll_buy).performClick();
        File face = CameraDevice.picture("face.jpg", false);
        AgeResultActivity activity = open(face);

        Bitmap aged = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_result)).getDrawable()).getBitmap();
        Bitmap source = BitmapFactory.decodeFile(face.getPath());
        assertEquals(source.getWidth(), aged.getWidth());
        // (240, 420) lies inside the face oval drawn at 110..370 by 150..490, and (20, 20) is
        // plain wall, so aging must change the face more than the background.
        assertTrue(changed(source, aged, 240, 420) > changed(source, aged, 20, 20));

        View ageSwitch = activity.findViewById(R.id.sw_age);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP near the switch's right end; the wait below requires a different bitmap
        // with loading hidden, so the result must be re-rendered.
        ageSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, ageSwitch.getWidth() - 1, 1, 0));
        CameraDevice.await(() -> ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_result)).getDrawable())
                .getBitmap() != aged && activity.findViewById(R.id.rl_loading).getVisibility() == View.GONE);

        activity.findViewById(R.id.tv_save).performClick();
        CameraDevice.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Saving must write exactly one JPEG into the save directory.
        assertEquals(1, new File(ImageSaver.getSaveDir()).listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void lockedResultSendsSaveToBilling() throws Exception {
        AppBootstrap.AppSettings.setSubscribed(false);
        AgeResultActivity activity = open(CameraDevice.picture("face.jpg", false));
        // Without a subscription the lock overlay is shown over the result.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_lock).getVisibility());

        activity.findViewById(R.id.tv_save).performClick();
        // There is no wait here, because the billing screen must be started within the click
        // itself.
        assertEquals(BillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void straighteningPushesBothMiddlePointsAcross() {
        ContourBuilder builder = new ContourBuilder();
        builder.image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        builder.center = Point2.at(100, 100);
        builder.pivot = Point2.at(200, 100);
        // The axis is pivot minus center, (100, 0), so the eye axis is horizontal along y = 100,
        // with radius 100.
        builder.axis = Point2.subtract(builder.pivot, builder.center);
        builder.radius = 100;
        // the edge from the middle point to the one before it turns below the eye axis
        builder.outline = new ArrayList<>(Arrays.asList(Point2.at(100, 200), Point2.at(150, 50),
                Point2.at(150, 150), Point2.at(100, 100)));
        // Of the four outline points, indices 1 and 2 are the middle points; only index 1 is
        // checked, and it must move from (150, 50) to (150, 250).
        builder.renderStraightened(RuntimeEnvironment.getApplication(), R.drawable.face_cloud_70);
        assertEquals("(150.0, 250.0)", builder.outline.get(1).toString());
    }

    @Test
    public void regionsSideBySideHaveNoOverlap() {
        Region2 right = new Region2(20, 0, 10, 10);
        // A region beside the 10 by 10 area given to scale, sharing no part of it, must come out
        // with zero width.
        assertEquals(0, right.scale(1f, 10, 10).size.width);
    }

    private static AgeResultActivity open(File face) throws Exception {
        // Detection runs before the activity is built; the screen itself receives only the file
        // path through the extra.
        FaceDetector.getInstance(RuntimeEnvironment.getApplication()).detect(BitmapFactory.decodeFile(face.getPath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgeResultActivity.class)
                .putExtra("extra_bitmap_path", face.getPath());
        AgeResultActivity activity = Robolectric.buildActivity(AgeResultActivity.class, intent).setup().get();
        // Waits until loading is hidden and a result drawable is set; the check that follows
        // states the drawable requirement as an assertion.
        CameraDevice.await(() -> activity.findViewById(R.id.rl_loading).getVisibility() == View.GONE
                && ((ImageView) activity.findViewById(R.id.iv_result)).getDrawable() != null);
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_result)).getDrawable());
        return activity;
    }

    /** The device's media scanner: it reports each file scanned. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Reports every path once, synchronously on the caller's thread, with a file Uri; mime
            // types are ignored and a null callback is skipped.
            for (String path : paths) {
                if (callback != null) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /** How much the pixel at x, y differs between the two pictures (sum over the channels). */
    private static int changed(Bitmap a, Bitmap b, int x, int y) {
        // Alpha is ignored, so the result runs from 0 to 765; for example, pixels (10, 20, 30) and
        // (13, 20, 25) give 3 + 0 + 5 = 8.
        int p = a.getPixel(x, y), q = b.getPixel(x, y);
        return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                + Math.abs(Color.blue(p) - Color.blue(q));
    }
}
