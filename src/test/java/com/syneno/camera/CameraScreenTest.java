/*
 * Opens the camera screen on the device from CameraDevice before each test and checks what the
 * shutter produces in the fragment's output directory. A tap must leave one JPEG and switch the
 * album thumbnail to centre-crop. Holding past the long-press timeout must record one MP4 and no
 * JPEG. Switching the aspect ratio twice must start no new LuminosityAnalysis thread.
 */
package com.syneno.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.ui.activity.CameraActivity;
import com.syneno.ui.fragment.CameraFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The camera screen takes pictures and videos through the camera and hands them to the album entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraScreenTest {
    private CameraActivity activity;
    private File outputDir;

    @Before
    public void openCamera() throws Exception {
        CameraDevice.install();
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Runs the work the activity posted during setup, so the camera is bound before any touch.
        shadowOf(Looper.getMainLooper()).idle();
        outputDir = CameraFragment.Companion.getOutputDirectory(activity);
    }

    @Test
    public void tapTakesAPictureThatTheAlbumEntryShows() throws Exception {
        View shutter = activity.findViewById(R.id.photo_capture);
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);

        ImageView album = ((LinearLayout) activity.findViewById(R.id.bottom_fun_layout)).getChildAt(0)
                .findViewById(R.id.image_view);
        // The thumbnail switching to CENTER_CROP is the signal that the picture has been written.
        CameraDevice.await(() -> album.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        File[] photos = outputDir.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        // The saved photo must be 480 pixels wide.
        assertEquals(480, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
    }

    @Test
    public void holdingRecordsAVideoUntilReleased() throws Exception {
        View shutter = activity.findViewById(R.id.photo_capture);
        touch(shutter, MotionEvent.ACTION_DOWN);
        // Advances the looper's clock one second past the long-press timeout; a shutter scaled
        // above 1 shows that recording has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1000));
        assertTrue(shutter.getScaleX() > 1f);
        touch(shutter, MotionEvent.ACTION_UP);

        CameraDevice.await(() -> outputDir.listFiles((dir, name) -> name.endsWith(".mp4")).length == 1);
        File video = outputDir.listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        try (DataInputStream in = new DataInputStream(new FileInputStream(video))) {
            // The first int is skipped, and the file is accepted on the fixed value of the next
            // four bytes.
            in.readInt();
            assertEquals(0x66747970, in.readInt());
        }
        assertEquals(0, outputDir.listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void changingTheRatioKeepsOneAnalysisThread() {
        // Only threads that appear after the two ratio clicks count; analysis threads that already
        // existed, or that ended, are not detected.
        Set<Thread> before = analysisThreads();
        activity.findViewById(R.id.size_1x1).performClick();
        activity.findViewById(R.id.size_3x4).performClick();
        Set<Thread> after = analysisThreads();
        after.removeAll(before);
        assertEquals(Collections.emptySet(), after);
    }

    private static Set<Thread> analysisThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose name is exactly LuminosityAnalysis.
        threads.removeIf(thread -> !thread.getName().equals("LuminosityAnalysis"));
        return threads;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Touches the centre of the view; the event is recycled after dispatch because it is not
        // reused.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        assertNotNull(view);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
