/*
 * Sets up the device side the gallery tests need and provides helpers to drive the screen. install
 * must run first: it empties external storage and registers MediaStoreProvider for the "media"
 * authority. It also grants storage and camera permissions and clears a first-visit preference.
 * addFile then places dated files, and startGallery launches the activity and waits for its first
 * tab. settle, click, page, paths and tap let a test wait for asynchronous loads, find a tab's
 * fragment and act on list cells by their path.
 */
package com.syneno.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.absbase.utils.PrefsHelper;
import com.android.providers.media.MediaStoreProvider;
import com.syneno.R;
import com.syneno.bean.ThumbnailBean;
import com.syneno.function.gallery.common.GalleryRowItem;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the device gives the gallery: the media store (the stand-in provider over external
 * storage), granted storage and camera permissions, and files in its folders.
 */
public final class MediaFixture {
    private MediaFixture() {
    }

    public static void install() {
        // External storage outlives a test, the media store sees only this test's files.
        File[] left = Environment.getExternalStorageDirectory().listFiles();
        // listFiles returns null for a missing or unreadable directory, which is treated as having
        // nothing to delete.
        for (File file : left == null ? new File[0] : left) deleteAll(file);
        // Registers the provider under the authority "media", so content queries the app sends
        // there are answered by MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        // The vault tab's first-visit tutorial video is not under test.
        PrefsHelper.getInstance().putBoolean("album_new_tag", false);
    }

    /**
     * Depth first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) deleteAll(child);
        file.delete();
    }

    /** Clicks a view and lets the click's follow-ups run (ButterKnife re-enables clicks on the next loop). */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A media file in dir under external storage, dated time. */
    static File addFile(String dir, String name, long time) throws IOException {
        // dir may span several levels, for example Pictures/Screenshots, and mkdirs creates every
        // missing one.
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are only a label holding the name, so each file's contents differ from the
            // others.
            out.write(("picture " + name).getBytes());
        }
        // The tests' expected order and date groups come only from this modification time.
        file.setLastModified(time);
        return file;
    }

    /** Runs the main looper (and lets background loads finish) until done holds. */
    public static void settle(BooleanSupplier done) {
        // At most 200 rounds, each advancing the looper by 50 ms and then sleeping 10 ms of real
        // time. That is 10 s of looper time and about 2 s of waiting in which background threads
        // can post their results.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of continuing to poll.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the gallery did not settle");
    }

    /**
     * setClass changes the caller's intent in place, keeping its action, type and extras while
     * aiming it at GalleryActivity.
     */
    static GalleryActivity startGallery(Intent intent) {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), GalleryActivity.class)).setup().get();
        settle(() -> page(gallery, 0) != null);
        return gallery;
    }

    static Intent collagePick() {
        // The tests use this action, image type and entrance extra as the launch for picking
        // pictures that go on to the collage.
        return new Intent("intent_action_select_image_to_collage").setType("image/*").putExtra("entrance_main", "main");
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(GalleryActivity gallery, int tab) {
        for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == PAGES[tab] && fragment.getView() != null) return (T) fragment;
        }
        return null;
    }

    /**
     * Entry i is the fragment class that page looks for when asked for tab i.
     */
    private static final Class<?>[] PAGES = {com.syneno.function.gallery.ui.GalleryFragment.class,
            com.syneno.function.gallery.ui.GalleryFolderFragment.class,
            com.syneno.function.gallery.ui.SecretVaultFragment.class};

    /** The paths of the items the list shows, in order. */
    static List<String> paths(ListGridAdapter adapter) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items that are not lists are separators and hold no cells.
            if (!(adapter.getItem(i) instanceof ArrayList)) continue;
            for (Object cell : (ArrayList<?>) adapter.getItem(i)) paths.add(((ThumbnailBean) cell).getPath());
        }
        return paths;
    }

    /** Taps (or long-presses) the cell showing path, as the list would draw it. */
    static void tap(ListGridAdapter adapter, ViewGroup parent, String path, boolean longPress) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!(adapter.getItem(i) instanceof ArrayList)) continue;
            ArrayList<?> row = (ArrayList<?>) adapter.getItem(i);
            for (int c = 0; c < row.size(); c++) {
                if (!path.equals(((ThumbnailBean) row.get(c)).getPath())) continue;
                // Builds row i afresh with no recycled view and clicks cell c's image in it, so
                // the adapter's own listeners run just as for a drawn cell.
                GalleryRowItem item = (GalleryRowItem) adapter.getView(i, null, parent);
                View image = item.getChildAt(c).findViewById(R.id.img);
                if (longPress) image.performLongClick();
                else image.performClick();
                return;
            }
        }
        // Reached only when no row holds a cell with this path.
        throw new AssertionError("no cell shows " + path);
    }
}
