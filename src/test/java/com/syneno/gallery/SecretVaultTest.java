/*
 * Exercises the gallery's vault tab: setting and checking the passcode, where the keypad sits on a
 * small screen, and the pick bar after swiping back to the unlocked vault. It also moves a picture
 * into the vault and then saves a collage of it into the vault. Tests open the vault through
 * openVault, type codes with Keypad and wait with settle. The move test builds PickGalleryActivity
 * and CollageActivity by hand from the intents the gallery starts, and feeds the picker's result
 * back to the gallery.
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.app.AppBootstrap;
import com.syneno.camera.AgeResultTest;
import com.syneno.collage.filter.Gestures;
import com.syneno.function.collage.ui.CollageActivity;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.gallery.ui.GalleryFragment;
import com.syneno.function.gallery.ui.PickGalleryActivity;
import com.syneno.function.gallery.ui.SecretVaultFragment;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;
import com.syneno.function.gallery.utils.SecretVaultManager;
import com.syneno.function.share.ui.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SecretVaultTest {
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        MediaFixture.install();
    }

    /**
     * Clicks the vault button and waits until the tab 2 fragment has a view, then returns that
     * fragment.
     */
    private SecretVaultFragment openVault(GalleryActivity gallery) {
        click(gallery.findViewById(R.id.secret_vault));
        settle(() -> page(gallery, 2) != null);
        return page(gallery, 2);
    }

    @Test
    public void theFirstCodeBecomesThePasscodeAWrongOneIsRefusedTheRightOneOpens() {
        GalleryActivity gallery = startGallery(collagePick());
        SecretVaultFragment vault = openVault(gallery);
        // With no code saved, the first entry and its repeat become the passcode, and the vault
        // opens in view mode 3.
        Keypad.type(vault.getView(), "1234");
        Keypad.type(vault.getView(), "1234");
        assertEquals("1234", AppBootstrap.getVaultPassword());
        assertEquals(3, vault.getViewMode());

        // The settings button locks the vault again in mode 2. There a wrong code leaves it locked
        // and the saved code opens it.
        click(gallery.findViewById(R.id.btn_settings));
        assertEquals(2, vault.getViewMode());
        Keypad.type(vault.getView(), "9999");
        assertEquals(2, vault.getViewMode());
        Keypad.type(vault.getView(), "1234");
        assertEquals(3, vault.getViewMode());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theLockedVaultShowsItsLowestKeysAboveTheBottomBar() {
        // The screen is 360 by 640 dp at xhdpi, 720 by 1280 pixels, where little height is left
        // below the keypad.
        GalleryActivity gallery = startGallery(collagePick());
        View keyboard = openVault(gallery).getView().findViewById(R.id.keyboard_view);
        Rect shown = new Rect();
        keyboard.getGlobalVisibleRect(shown);
        View bar = gallery.findViewById(R.id.select_layout);
        Rect barShown = new Rect();
        // When the bottom bar is shown, the area left to the keypad ends at the bar's top edge.
        if (bar.isShown() && bar.getGlobalVisibleRect(barShown)) shown.bottom = Math.min(shown.bottom, barShown.top);
        int[] at = new int[2];
        keyboard.getLocationInWindow(at);
        // Key 0 is the lowest. Keypad.center gives keypad coordinates, so the keypad's window
        // offset at[1] is added, and 30 dp below the key's center must still fit above that edge.
        assertTrue(at[1] + Keypad.center(keyboard, 0).y + DisplayUtils.dpToPx(30f) <= shown.bottom);
    }

    @Test
    public void theUnlockedVaultReachedByASwipeShowsThePickBarInPlace() {
        GalleryActivity gallery = startGallery(collagePick());
        // The first entry sets the code and the second confirms it, which leaves the vault
        // unlocked; the fragment is looked up again before the second entry.
        Keypad.type(openVault(gallery).getView(), "1234");
        Keypad.type(page(gallery, 2).getView(), "1234");
        View pager = gallery.findViewById(R.id.viewpager);
        // A drag from 10% to 90% of the width goes back one page, from the vault to tab 1, and the
        // reverse drag goes forward again.
        swipe(pager, 0.1f, 0.9f);
        assertEquals(1, ((ViewPager) pager).getCurrentItem()); // Albums
        swipe(pager, 0.9f, 0.1f);
        assertEquals(2, ((ViewPager) pager).getCurrentItem()); // back to the vault
        View bar = gallery.findViewById(R.id.select_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar must sit at its laid-out place with no slide offset, and the next button's
        // bottom must lie within the display height.
        assertEquals(0f, bar.getTranslationY(), 0f);
        View next = gallery.findViewById(R.id.select_next);
        int[] at = new int[2];
        next.getLocationOnScreen(at);
        assertTrue(next.isShown() && at[1] + next.getHeight() <= gallery.getResources().getDisplayMetrics().heightPixels);
    }

    /** Drags a finger across the pager's middle from one fraction of its width to another, then lets it settle. */
    private static void swipe(View pager, float from, float to) {
        Gestures.drag(pager, pager.getWidth() * from, pager.getWidth() * to, pager.getHeight() / 2f);
        // The pager settles as frames are drawn, which a device's renderer does and Robolectric doesn't.
        View screen = pager.getRootView();
        // An offscreen bitmap the size of the root view serves as the frame target; 60 frames of
        // 16 ms give the pager about a second to settle.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(frame);
        }
    }

    @Test
    @Config(shadows = AgeResultTest.ShadowMediaScanner.class)
    public void movingAPictureIntoTheVaultHidesItFromTheGalleryAndACollageOfItJoinsTheVault() throws Exception {
        // The saved code makes the first Keypad.type unlock the vault directly, with no confirming
        // entry.
        AppBootstrap.saveVaultPassword("1234");
        File kept = addFile("DCIM/Camera", "a.jpg", now);
        File hidden = addFile("DCIM/Camera", "b.jpg", now - 1000);
        // The original bytes are kept to compare with the vault's stored copy and with what it
        // lists later.
        byte[] picture = Files.readAllBytes(hidden.toPath());
        ActivityController<GalleryActivity> open = Robolectric.buildActivity(GalleryActivity.class,
                collagePick().setClass(RuntimeEnvironment.getApplication(), GalleryActivity.class)).setup();
        GalleryActivity gallery = open.get();
        SecretVaultFragment vault = openVault(gallery);
        Keypad.type(vault.getView(), "1234");

        click(vault.getView().findViewById(R.id.vault_import));
        // The import button starts the picker for a result with request code 10001, and that same
        // intent is used to build the picker.
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(10001, pick.requestCode);
        PickGalleryActivity picker = Robolectric.buildActivity(PickGalleryActivity.class, pick.intent).setup().get();
        GridView folders = picker.findViewById(R.id.folder_gridview);
        settle(() -> folders.getAdapter() != null);
        // Opens the picker's first folder, then waits for its picture list to get an adapter.
        folders.getAdapter().getView(0, null, folders).findViewById(R.id.image_layout).performClick();
        settle(() -> picker.findViewById(R.id.list) != null && ((ListView) picker.findViewById(R.id.list)).getAdapter() != null);
        ListView list = picker.findViewById(R.id.list);
        tap((ListGridAdapter) list.getAdapter(), list, hidden.getPath(), false);
        click(picker.findViewById(R.id.rl_btn_next_container));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Delivers the picker's result to the gallery as the system would, which starts the move
        // into the vault.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle(() -> vault.getAdapter() != null && paths(vault.getAdapter()).size() == 1);
        // Afterwards the source file is gone and the vault directory holds one file. That file's
        // bytes must differ from the picture, while the path the vault lists must read back the
        // original bytes.
        assertFalse(hidden.exists());
        File[] stored = SecretVaultManager.INSTANCE.getVaultDir().listFiles();
        assertEquals(1, stored.length);
        assertFalse(Arrays.equals(picture, Files.readAllBytes(stored[0].toPath())));
        assertArrayEquals(picture, Files.readAllBytes(new File(paths(vault.getAdapter()).get(0)).toPath()));

        tap(vault.getAdapter(), (ViewGroup) vault.getView(), paths(vault.getAdapter()).get(0), false);
        click(gallery.findViewById(R.id.select_next));
        // The gallery is paused while the collage editor runs, built from the intent the next
        // button started.
        open.pause();
        CollageActivity editor = Robolectric.buildActivity(CollageActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        // Waits until the editor has placed the one picked picture.
        settle(() -> editor.collageLayout != null && editor.collageLayout.getChildCount() == 1);
        click(editor.findViewById(R.id.save));
        // the save ends on the share page, once the collage is in the vault
        settle(() -> {
            Intent next = shadowOf(editor).getNextStartedActivity();
            return next != null && ShareActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The saved collage is a second file in the vault directory, and resuming the gallery
        // makes the vault list show both.
        assertEquals(2, SecretVaultManager.INSTANCE.getVaultDir().listFiles().length);
        open.resume();
        settle(() -> paths(vault.getAdapter()).size() == 2);

        // On the pictures tab only the kept file remains; neither the moved picture nor the
        // collage appears there.
        click(gallery.findViewById(R.id.my_album));
        GalleryFragment tab = page(gallery, 0);
        settle(() -> paths(tab.getAdapter()).equals(Collections.singletonList(kept.getPath())));
    }
}
