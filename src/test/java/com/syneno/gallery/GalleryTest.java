/*
 * Drives the gallery screen end to end under Robolectric, with each test following the same steps.
 * It puts files into external storage through MediaFixture and launches GalleryActivity with an
 * intent whose action picks the mode. It then waits with settle for the background loads, taps or
 * clicks, and checks what the adapter lists, what result or next activity the screen produces, and
 * what is left on disk. MediaFixture.install runs before every test, so no files or first-visit
 * prompt carry over from another test. Two tests call the activity's section and media-limit
 * methods directly instead of going through the list.
 */
package com.syneno.gallery;

import static com.syneno.gallery.MediaFixture.addFile;
import static com.syneno.gallery.MediaFixture.click;
import static com.syneno.gallery.MediaFixture.collagePick;
import static com.syneno.gallery.MediaFixture.page;
import static com.syneno.gallery.MediaFixture.paths;
import static com.syneno.gallery.MediaFixture.settle;
import static com.syneno.gallery.MediaFixture.startGallery;
import static com.syneno.gallery.MediaFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syneno.R;
import com.syneno.app.AppSettings;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.GallerySeparatorItem;
import com.syneno.bean.SortConfig;
import com.syneno.bean.ThumbnailBean;
import com.syneno.function.collage.ui.CollageActivity;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.gallery.ui.GalleryFolderFragment;
import com.syneno.function.gallery.ui.GalleryFragment;
import com.syneno.function.orientation.BitmapLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Taken once per instance, and JUnit makes a new instance for each test, so all file dates and
     * day arithmetic in one test share the same reference time.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        MediaFixture.install();
    }

    @Test
    public void galleryListsThePicturesAndHandsThePickToTheCollage() throws Exception {
        // The two files are dated a minute apart so the expected order is fixed, newest first:
        // a.jpg, then b.jpg.
        File newer = addFile("DCIM/Camera", "a.jpg", now);
        File older = addFile("DCIM/Camera", "b.jpg", now - 60_000);
        GalleryActivity gallery = startGallery(collagePick());
        GalleryFragment tab = page(gallery, 0);
        settle(() -> tab.getAdapter() != null);
        // paths collects only the row lists, so separator items never enter the compared list.
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), paths(tab.getAdapter()));

        // In collage pick mode a plain tap adds the picture to the selection strip instead of
        // finishing the screen.
        tap(tab.getAdapter(), (ViewGroup) tab.getView(), older.getPath(), false);
        assertEquals(1, ((LinearLayout) gallery.findViewById(R.id.scrollView_layout)).getChildCount());
        click(gallery.findViewById(R.id.select_next));

        // The next button starts the collage with the picks as a parcelable list under "images",
        // inside a bundle extra that is also named "images".
        Intent collage = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        ArrayList<BitmapBean> picked = collage.getBundleExtra("images").getParcelableArrayList("images");
        assertEquals(older.getPath(), picked.get(0).path);
    }

    @Test
    public void folderTabListsTheFoldersAndOpensOne() throws Exception {
        // Three files in three folders, yet the grid must show only two entries, so the folder
        // that holds only notes.txt must not be listed.
        addFile("DCIM/Camera", "a.jpg", now);
        File shot = addFile("Pictures/Screenshots", "s.png", now - 1000);
        addFile("Download", "notes.txt", now);
        GalleryActivity gallery = startGallery(collagePick());
        click(gallery.findViewById(R.id.other_album));
        GalleryFolderFragment tab = page(gallery, 1);
        GridView grid = tab.getView().findViewById(R.id.folder_gridview);
        settle(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        // The expected order puts Camera, whose file is newer, at position 0 and Screenshots at
        // position 1.
        View folder = grid.getAdapter().getView(1, null, grid);
        assertEquals("Screenshots", ((TextView) folder.findViewById(R.id.name)).getText().toString());
        // The count label shows the folder's number of pictures wrapped in parentheses.
        assertEquals("(1)", ((TextView) folder.findViewById(R.id.num)).getText().toString());

        // Opening a folder reuses the same fragment, loads the folder's pictures into its adapter
        // and sets the activity title to the folder name.
        click(folder.findViewById(R.id.image_layout));
        settle(() -> tab.getAdapter() != null && !paths(tab.getAdapter()).isEmpty());
        assertEquals(Arrays.asList(shot.getPath()), paths(tab.getAdapter()));
        assertEquals("Screenshots", gallery.titleText.getText().toString());

        // With a folder open, the settings button must bring the fragment back to view mode 0 with
        // the folder grid visible again.
        click(gallery.findViewById(R.id.btn_settings));
        assertEquals(0, tab.getViewMode());
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void aPickLaunchReturnsTheTappedPicture() throws Exception {
        File picture = addFile("DCIM/Camera", "a.jpg", now);
        // A GET_CONTENT launch for images makes one tap finish the activity with a result, with no
        // selection strip involved.
        GalleryActivity gallery = startGallery(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        GalleryFragment tab = page(gallery, 0);
        settle(() -> tab.getAdapter() != null);
        tap(tab.getAdapter(), (ViewGroup) tab.getView(), picture.getPath(), false);

        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The picture comes back three ways: as the data URI, which BitmapLoader resolves to the
        // path, as a BitmapBean in the "images" bundle, and as a ThumbnailBean extra.
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(picture.getPath(), BitmapLoader.loadBitmapBean(gallery, result.getData()).path);
        BitmapBean bean = result.getBundleExtra("images").getParcelable("images");
        assertEquals(picture.getPath(), bean.path);
        ThumbnailBean thumbnail = result.getParcelableExtra("intent_key_select_image_to_detect");
        assertEquals(picture.getPath(), thumbnail.getPath());
    }

    @Test
    public void selectingAndDeletingRemovesTheFiles() throws Exception {
        File keep = addFile("DCIM/Camera", "a.jpg", now);
        File gone = addFile("DCIM/Camera", "b.jpg", now - 1000);
        // This one intent both checks that GalleryActivity is declared as a launcher entry and
        // starts it in its default mode, with no pick action.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.syneno");
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        assertTrue(entries.contains(GalleryActivity.class.getName()));
        GalleryActivity gallery = startGallery(launcher);
        GalleryFragment tab = page(gallery, 0);
        settle(() -> tab.getAdapter() != null);
        // A long press enters edit mode with the pressed cell checked; the counter then reads
        // checked over total, here 1/2.
        tap(tab.getAdapter(), (ViewGroup) tab.getView(), gone.getPath(), true);
        assertTrue(tab.getAdapter().isEditMode());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.checked_top_panel).getVisibility());
        assertEquals("1/2", ((TextView) gallery.findViewById(R.id.num)).getText().toString());

        // Delete asks first, and the positive button of the newest dialog confirms it.
        click(gallery.findViewById(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter reloads after the delete, so the test waits until it lists one path before
        // checking the files on disk.
        settle(() -> paths(tab.getAdapter()).size() == 1);
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertFalse(tab.getAdapter().isEditMode());
    }

    @Test
    public void theFolderGridComesBackAfterAVaultSwitchWhileAFolderIsOpen() throws Exception {
        addFile("DCIM/Camera", "a.jpg", now);
        addFile("Pictures/Screenshots", "s.png", now - 2000);
        // Built by hand instead of through startGallery so the controller stays available for the
        // pause and resume below.
        ActivityController<GalleryActivity> open = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), GalleryActivity.class)).setup();
        GalleryActivity gallery = open.get();
        settle(() -> page(gallery, 0) != null);
        click(gallery.findViewById(R.id.other_album));
        GalleryFolderFragment tab = page(gallery, 1);
        GridView grid = tab.getView().findViewById(R.id.folder_gridview);
        settle(() -> grid.getAdapter() != null);
        // Opens the first folder, which takes the fragment away from its grid and into that
        // folder's list.
        click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_layout));
        settle(() -> tab.getAdapter() != null);

        // With the switched flag set, the next resume must put the folder tab back on its grid in
        // view mode 0 instead of leaving the folder open.
        AppSettings.setHideSecretVaultSwitched(true);
        open.pause().resume();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(0, tab.getViewMode());
    }

    @Test
    public void sectionsGroupTodayYesterdayAndOlderMonths() throws Exception {
        GalleryActivity gallery = startGallery(collagePick());
        // One day in milliseconds.
        long day = 86_400_000L;
        ArrayList<ThumbnailBean> items = new ArrayList<>();
        // Five dates fall into three groups: two today, one yesterday and two about seventy days
        // back, which fall in an older month.
        for (long time : new long[]{now, now, now - day, now - 70 * day, now - 70 * day}) {
            ThumbnailBean bean = new ThumbnailBean();
            bean.setDate(time);
            items.add(bean);
        }
        HashMap<String, Integer> counts = new HashMap<>();
        // The result alternates separator items and lists of cells. With 4 cells per row each
        // group fits one row, so three groups give 3 separators and 3 rows, 6 entries in all.
        List<Object> sections = gallery.buildSections(items, counts, new SortConfig(), 4);
        assertEquals(6, sections.size());
        assertEquals(gallery.getString(R.string.today), ((GallerySeparatorItem) sections.get(0)).getTitle());
        assertEquals(2, ((List<?>) sections.get(1)).size());
        assertEquals(gallery.getString(R.string.yesterday), ((GallerySeparatorItem) sections.get(2)).getTitle());
        // An older group is titled with SortConfig's date text for its time, and counts maps that
        // title to the group's size, 2 here.
        String month = new SortConfig(now - 70 * day).getDateText();
        assertEquals(month, ((GallerySeparatorItem) sections.get(4)).getTitle());
        assertEquals(2, (int) counts.get(month));
    }

    @Test
    public void theCollageTakesAtMostFourVideos() throws Exception {
        GalleryActivity gallery = startGallery(collagePick());
        // Five items of media type 4 are added, one more than the strip accepts.
        for (int i = 0; i < 5; i++) {
            ThumbnailBean video = new ThumbnailBean();
            video.setPath("/v" + i + ".mp4");
            video.setUri(android.net.Uri.parse("file:///v" + i + ".mp4"));
            video.setMediaType(4);
            gallery.addSelectedBitmap(video, false, 0, null);
        }
        LinearLayout strip = gallery.findViewById(R.id.scrollView_layout);
        // The fifth add is refused, leaving four thumbnails; after that canAddMedia(4) is false
        // while canAddMedia(0) is still true, so the cap applies per type.
        assertEquals(4, strip.getChildCount());
        assertTrue(gallery.canAddMedia(0));
        assertFalse(gallery.canAddMedia(4));

        // Each thumbnail carries a view tagged "close"; clicking it drops that pick and frees a
        // place for another type 4 item.
        strip.getChildAt(0).findViewWithTag("close").performClick();
        assertEquals(3, strip.getChildCount());
        assertTrue(gallery.canAddMedia(4));
    }
}
