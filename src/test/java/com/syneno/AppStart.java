/*
 * One Robolectric test drives the app as a device run would. It seeds the emulated storage with a
 * media provider and three pictures, then fires the launcher intent. It then repeatedly builds the
 * activity named by the last started intent, settles the main looper, answers permission prompts,
 * saves a screenshot and follows the next started activity, for at most four screens. The walk
 * stops when a screen starts nothing or starts an intent without a component.
 */
package com.syneno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import com.android.providers.media.MediaStoreProvider;
import com.syneno.ui.activity.SplashActivity;

/**
 * The start command (tools/start.sh): runs the app under Robolectric from its launcher, SplashActivity, through each
 * screen that the one before opens, grants the permissions that a screen asks for as a person would, and writes a PNG of
 * what each screen shows to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // What the device holds: a media store over external storage, with a few pictures in the camera folder.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // Three solid-colour 480x640 JPEGs named IMG_0.jpg to IMG_2.jpg give media queries
        // something to return.
        int[] colors = {Color.rgb(230, 80, 60), Color.rgb(60, 160, 110), Color.rgb(70, 120, 220)};
        for (int i = 0; i < colors.length; i++) {
            Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(camera, "IMG_" + i + ".jpg"))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.syneno", SplashActivity.class.getName());
        for (int screen = 1; next != null && screen <= 4; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and makes the window visible, so the screen exists
            // before the looper is idled.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            Activity activity = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            grantRequestedPermissions(activity);
            save(activity, new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            // Three seconds of fake time let delayed work, such as a timed hand-off to the next
            // screen, run before the started intents are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            do { // a permission request is a dialog over this screen, already answered above
                next = shadowOf(activity).getNextStartedActivity();
            } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
            System.out.println("screen " + screen + ": " + type.getSimpleName() + (next == null ? "" : " -> " + next));
            // An intent without a component names no class, so the walk cannot build its activity
            // and stops there.
            if (next != null && next.getComponent() == null) break;
        }
    }

    private static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the most recent request is answered, and a screen that asked for nothing is left
        // alone.
        if (request == null) return;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        int[] granted = new int[request.requestedPermissions.length];
        // The result callback is called directly, as the system would after the user allows the
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Under the w360dp-h640dp-xhdpi qualifiers the display is 720x1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at exactly the display size makes the decor view draw a full
        // screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
