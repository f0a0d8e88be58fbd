/*
 * Runs ShareActivity against a fake set of installed apps, registered in ShadowPackageManager with
 * ACTION_SEND filters for various mime types. open() launches the page the way the editor does: it
 * calls ShareActivity.launch on a host activity, builds the page from the intent that launch
 * started and lays it out at 720 by 1280. keys() maps each list entry to its package, with null
 * for the "more" entry, and tap() clicks an entry by that key. setUp writes the saved file fresh
 * before each test.
 */
package com.syneno.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.app.AppApplication;
import com.syneno.events.ShareContinueEvent;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.share.ui.ShareActivity;
import com.syneno.function.share.ui.ShareImageRecyclerAdapter;
import com.syneno.data.EditCounter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The share page: the saved picture, the installed apps that take it, and what a tap sends. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private Application app;
    /**
     * The shadow of the application's package manager, where setUp registers the fake apps and one
     * test removes a package.
     */
    private ShadowPackageManager packages;
    /**
     * The file the page shares; it holds known bytes so the shared copy can be compared with it.
     */
    private File saved;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's folders in a static cache; every test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // com.chat has two activities, which shapes both the row and the "more" sheet; com.clips
        // takes only video and com.gifs only gif.
        addTarget("com.chat", "com.chat.Send", "image/*", "video/*");
        addTarget("com.chat", "com.chat.SendToStory", "image/*");
        addTarget("com.mail", "com.mail.Compose", "*/*");
        addTarget("com.photos", "com.photos.Upload", "image/*");
        addTarget("com.notes", "com.notes.Attach", "image/jpeg");
        addTarget("com.gifs", "com.gifs.Post", "image/gif");
        addTarget("com.clips", "com.clips.Upload", "video/*");
        saved = new File(app.getFilesDir(), "collage.jpg");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write("saved picture".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void addTarget(String pkg, String activity, String... types) throws Exception {
        ComponentName name = new ComponentName(pkg, activity);
        // The component is registered once, and the filter makes it resolve for ACTION_SEND with
        // any of the given types.
        packages.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        for (String type : types) {
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(name, filter);
    }

    /** Opens the page the way the editor does: a saved file and, in the application, its preview. */
    private ActivityController<ShareActivity> open(int fromWhere, Bitmap preview) {
        if (preview != null) {
            // The preview is handed over through the application's cached bitmap, which the page
            // empties when it opens.
            AppApplication.currentInstance().setCachedBitmap(preview);
        }
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActivity.launch(editor, Uri.parse(saved.getPath()), fromWhere, null, "editor-1");
        Intent intent = shadowOf(editor).getNextStartedActivity();
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        // Laying out the decor view gives the share list its size, so its rows are bound before
        // tests call getChildAt.
        layout(controller.get().getWindow().getDecorView());
        return controller;
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView row(Activity activity) {
        return activity.findViewById(R.id.share_rv);
    }

    /** The package of each entry of a share list; null for "more". */
    private static List<String> keys(RecyclerView list) {
        List<String> keys = new ArrayList<>();
        // Each item is a ShareItemWrapper, and the key of its inner item is the package.
        for (Object item : ((ShareImageRecyclerAdapter) list.getAdapter()).getItems()) {
            keys.add(((ShareImageRecyclerAdapter.ShareItemWrapper) item).getItem().getKey());
        }
        return keys;
    }

    private static void tap(RecyclerView list, String key) {
        // The first position of the key is used as a child index. This holds while every entry
        // fits on screen, and for a key listed twice it taps the first entry.
        list.getChildAt(keys(list).indexOf(key)).performClick();
    }

    @Test
    public void showsThePictureAndTheFirstFourAppsPlusMore() {
        Bitmap preview = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ShareActivity activity = open(1, preview).get();

        ImageView picture = activity.findViewById(R.id.share_picture_iv);
        assertSame(preview, ((BitmapDrawable) picture.getDrawable()).getBitmap());
        // The page takes the preview out of the application's cache and leaves null behind.
        assertNull(AppApplication.currentInstance().getCachedBitmap());
        // Five apps take a still image (chat with two activities); the row shows four, then "more"
        List<String> keys = keys(row(activity));
        assertEquals(5, keys.size());
        // The first four keys are distinct, so chat's two activities share one entry in the row;
        // the fifth is "more".
        assertEquals(4, new HashSet<>(keys.subList(0, 4)).size());
        assertFalse(keys.contains("com.clips"));
        assertNull(keys.get(4));
        // Five children means every entry of the row is bound at once.
        assertEquals(5, row(activity).getChildCount());
    }

    @Test
    public void tappingAnAppSendsItTheSavedFile() throws Exception {
        ActivityController<ShareActivity> controller = open(1, null);
        int edits = EditCounter.getCount();

        tap(row(controller.get()), "com.chat");

        // The share intent is started through the application, so it is read from the
        // application's shadow, not the activity's.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.chat", "com.chat.Send"), sent.getComponent());
        assertEquals("image/*", sent.getType());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The other app gets a readable content Uri of a copy of the saved file
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri goes through the app's fileprovider authority under the "share" root, with the
        // saved file's name.
        assertEquals("content://com.syneno.fileprovider/share/collage.jpg", stream.toString());
        File copy = new File(app.getCacheDir(), "share/collage.jpg");
        assertEquals("saved picture", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // EditCounter rises by one for each share sent to an app.
        assertEquals(edits + 1, EditCounter.getCount());

        // Back from the other app, the copy is dropped
        controller.pause().resume();
        assertFalse(copy.exists());
    }

    @Test
    public void anAppRemovedMeanwhileShowsNotInstalled() {
        ShareActivity activity = open(1, null).get();
        // The package is removed after the page built its list, so the entry is still there but
        // starting it must fail.
        packages.removePackage("com.chat");

        tap(row(activity), "com.chat");

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.not_install), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreOpensOneSheetWithEveryActivityThatTakesIt() {
        ShareActivity activity = open(1, null).get();
        RecyclerView row = row(activity);

        // Tapping "more" twice leaves the same dialog as the latest one, so the sheet is created
        // once and shown again rather than stacked.
        tap(row, null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        tap(row, null);
        assertSame(sheet, ShadowDialog.getLatestDialog());

        RecyclerView grid = sheet.findViewById(R.id.rv_share);
        // The sheet lives in its own window, so its root is laid out separately from the page.
        layout(grid.getRootView());
        List<String> keys = keys(grid);
        // The sheet lists six entries, one per activity that takes the picture, with chat's two
        // activities apart; lastIndexOf picks the second chat entry, which is SendToStory.
        assertEquals(6, keys.size());
        grid.getChildAt(keys.lastIndexOf("com.chat")).performClick();
        assertEquals(new ComponentName("com.chat", "com.chat.SendToStory"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void aVideoOrAGifListsOnlyTheAppsThatTakeIt() {
        RecyclerView video = row(open(2, null).get());
        // Sets compare membership only and ignore the order of entries; null stands for "more".
        assertEquals(new HashSet<>(Arrays.asList("com.chat", "com.mail", "com.clips", null)), new HashSet<>(keys(video)));
        tap(video, "com.clips");
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());

        RecyclerView gif = row(open(3, null).get());
        assertEquals(new HashSet<>(Arrays.asList("com.chat", "com.mail", "com.photos", "com.gifs", null)), new HashSet<>(keys(gif)));
        tap(gif, "com.gifs");
        assertEquals("image/gif", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void continueClosesTheEditorAndOpensThePicker() {
        ShareActivity activity = open(1, null).get();
        Editor editor = new Editor();
        // The fake editor is subscribed only around the click and unsubscribed in finally, so the
        // default EventBus keeps no subscriber after this test. Delivery happens inside the click
        // because EventBus posts synchronously by default.
        EventBus.getDefault().register(editor);
        try {
            activity.findViewById(R.id.share_continue_tv).performClick();
        } finally {
            EventBus.getDefault().unregister(editor);
        }

        // Exactly one event arrives, carrying the tag that open() passed to launch.
        assertEquals(Arrays.asList("editor-1"), editor.tags);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Stands for the editor that opened the page: it closes on the event with its tag. */
    public static class Editor {
        /**
         * Records the tag of each ShareContinueEvent in arrival order.
         */
        final List<String> tags = new ArrayList<>();

        @Subscribe
        public void onShareContinue(ShareContinueEvent event) {
            tags.add(event.getTag());
        }
    }
}
