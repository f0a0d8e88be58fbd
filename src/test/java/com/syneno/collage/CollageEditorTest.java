/*
 * Drives the collage editor end to end on a simulated device. pictures writes solid-coloured JPEGs
 * to a cache folder. start launches the editor through the same static entry the gallery calls,
 * then builds the activity from the recorded intent. open waits until every picture has a laid-out
 * cell. The other helpers all read the shared editor field: they tap cells, click views, advance
 * the main looper, and read back cell rects, bars and layers. Tests use them to check what a tab
 * or bar changes, and whether done keeps the change or cancel reverts it. Any helper here needs
 * start or open to have run first.
 */
package com.syneno.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.EditEmojiBean;
import com.syneno.camera.AgeResultTest;
import com.syneno.events.ShareContinueEvent;
import com.syneno.function.collage.model.CollageRatio;
import com.syneno.function.collage.model.CollageTemplate;
import com.syneno.function.collage.ui.AdjustBarView;
import com.syneno.function.collage.ui.CollageActivity;
import com.syneno.function.collage.ui.CollageItemView;
import com.syneno.function.collage.ui.CollageRelativeLayout;
import com.syneno.function.edit.BitmapItem;
import com.syneno.function.edit.EditableItem;
import com.syneno.function.edit.TextItem;
import com.syneno.function.edit.ui.MediaContainerView;
import com.syneno.function.edit.ui.TextBarView;
import com.syneno.function.share.ui.ShareActivity;
import com.syneno.media.MediaType;
import com.syneno.utils.ImageSaver;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * The collage editor, opened as the gallery opens it with pictures from a folder of test images,
 * and used through its tabs, bars and buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AgeResultTest.ShadowMediaScanner.class)
public class CollageEditorTest {

    /**
     * Colours given to the pictures in order, cycling after five. The save test indexes this array
     * by cell position to check each cell's colour in the saved file.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
    /**
     * Set only by start and read by every helper, so each test must call open or start before
     * anything else.
     */
    private CollageActivity editor;

    /**
     * Writes count JPEGs to one cache folder and returns beans pointing at them, in the same
     * order. Each picture is 300 high and 40 wider than the previous one, and is filled with one
     * colour from COLORS, so both cells and decoded bitmaps can be told apart by colour. Files of
     * a previous call with the same index are overwritten.
     */
    static ArrayList<BitmapBean> pictures(int count) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-images");
        folder.mkdirs();
        ArrayList<BitmapBean> beans = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // For example, i = 2 gives a 480 x 300 bitmap, erased to COLORS[2], blue.
            Bitmap bitmap = Bitmap.createBitmap(400 + 40 * i, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i % COLORS.length]);
            File file = new File(folder, "picture" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 90 is lossy, which is why colour checks on saved output compare
                // with a tolerance rather than exactly.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            BitmapBean bean = new BitmapBean();
            bean.path = file.getAbsolutePath();
            bean.type = MediaType.IMAGE;
            beans.add(bean);
        }
        return beans;
    }

    /**
     * Polls condition every 10 ms and drains the main looper between polls, so results that
     * background loading posts back can land. Fails the test once 15 seconds of wall-clock time
     * pass with the condition still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before sleeping, so a condition that is already true returns
            // at once, without idling the looper at all.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // idle runs only the tasks that are already due; delayed posts and animations need
            // idleFor, which advances the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the editor the way the gallery does, and waits for the pictures to load. */
    CollageActivity open(int count, int funType) throws Exception {
        start(pictures(count), funType);
        // A positive width on the first cell shows that a layout pass has run, not just that the
        // views were added.
        waitFor(() -> editor.collageLayout != null && editor.collageLayout.getChildCount() == count
                && editor.collageLayout.getChildAt(0).getWidth() > 0);
        return editor;
    }

    void start(ArrayList<BitmapBean> beans, int funType) {
        // A plain activity launches the editor, so its shadow records the intent that startCollage
        // builds.
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 106, tag "main_camera" and funType are passed through as given; the intent
        // built here is all the editor receives.
        CollageActivity.startCollage(gallery, beans, 106, "main_camera", funType);
        // getNextStartedActivityForResult consumes the recorded start, which is why each call of
        // start builds a fresh launching activity.
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // visible() attaches the window, so views get measured and laid out and isShown can return
        // true.
        editor = Robolectric.buildActivity(CollageActivity.class, intent).setup().visible().get();
    }

    /** A tap on a cell, which selects it and opens the pop menu. */
    void select(int index) {
        // Child bounds are relative to collageLayout, so the centre computed here, dispatched to
        // the layout, lands on that cell. For example, a cell spanning left 0 to right 180 gives x
        // = 90.
        View cell = editor.collageLayout.getChildAt(index);
        float x = (cell.getLeft() + cell.getRight()) / 2F;
        float y = (cell.getTop() + cell.getBottom()) / 2F;
        long now = SystemClock.uptimeMillis();
        editor.collageLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share one down time and are 50 ms apart, making a short tap rather than a
        // long press. The 500 ms idle then lets the pop menu's delayed work and animation finish.
        editor.collageLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void click(int id) {
        editor.findViewById(id).performClick();
        // Settling after every click keeps later findViewById and isShown checks from seeing a bar
        // that is half animated.
        settle();
    }

    /** Lets layout passes and short animations run. */
    static void settle() {
        // Advances the simulated clock by 300 ms, so posts and animations due within that time
        // run; anything longer stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The cells' rects within the collage's content rect. */
    List<RectF> cellRects() {
        // Each rect is offset by the content rect's top-left. Moving the content inside the layout
        // therefore does not alone count as a change of cells.
        List<RectF> rects = new ArrayList<>();
        CollageRelativeLayout layout = editor.collageLayout;
        RectF content = layout.getContentRect();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View cell = layout.getChildAt(i);
            RectF rect = new RectF(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
            rect.offset(-content.left, -content.top);
            rects.add(rect);
        }
        return rects;
    }

    /**
     * True when both lists hold the same number of rects and each pair's edges differ by at most 1
     * pixel. The tolerance absorbs rounding of float positions into int view bounds.
     */
    static boolean sameCells(List<RectF> a, List<RectF> b) {
        for (int i = 0; i < a.size(); i++) {
            RectF x = a.get(i);
            RectF y = b.get(i);
            if (Math.abs(x.left - y.left) > 1 || Math.abs(x.top - y.top) > 1
                    || Math.abs(x.right - y.right) > 1 || Math.abs(x.bottom - y.bottom) > 1) {
                return false;
            }
        }
        return a.size() == b.size();
    }

    <T> T bar(Class<T> type) {
        // Bars are added as children of edit_operation_view. The first child of the requested
        // class is returned; if there is none, an AssertionError names the class.
        ViewGroup bars = (ViewGroup) editor.findViewById(R.id.edit_operation_view);
        for (int i = 0; i < bars.getChildCount(); i++) {
            if (type.isInstance(bars.getChildAt(i))) {
                return type.cast(bars.getChildAt(i));
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** rect, in view's coordinates, on the screen. */
    static RectF onScreen(View view, RectF rect) {
        // getLocationOnScreen gives the view's top-left in screen pixels. Offsetting a copy leaves
        // the caller's rect unchanged. With an empty rect the result is just the view's origin,
        // which the doodle test uses to turn screen points into view points.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        RectF shown = new RectF(rect);
        shown.offset(at[0], at[1]);
        return shown;
    }

    MediaContainerView layers() {
        // Holds the sticker, text and doodle layers that are added over the collage.
        return (MediaContainerView) editor.findViewById(R.id.collage_container_view);
    }

    @Test
    public void opensWithOneCellPerPicture() throws Exception {
        open(3, 0);
        assertEquals(3, editor.sourceBitmaps.size());
        assertEquals("Collage", ((TextView) editor.findViewById(R.id.collage_title)).getText().toString());
        List<RectF> rects = cellRects();
        for (int i = 0; i < rects.size(); i++) {
            assertTrue(rects.get(i).width() > 0);
            for (int j = i + 1; j < rects.size(); j++) {
                // RectF.intersects is strict, so cells that only share an edge do not count as
                // overlapping.
                assertFalse("cells overlap", RectF.intersects(rects.get(i), rects.get(j)));
            }
        }
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bottom_tab).getVisibility());
    }

    @Test
    public void templateChoiceIsKeptOnDoneAndUndoneOnCancel() throws Exception {
        open(3, 0);
        // Opening the template bar. Position 1 in its list must be a template other than the
        // current one, since the test asserts that the cells move.
        click(R.id.bottom_tab_item_normal_puzzle_layout);
        AdapterView<?> list = (AdapterView<?>) editor.findViewById(R.id.template_listview);
        CollageTemplate first = editor.collageLayout.getTemplate();
        List<RectF> before = cellRects();
        list.performItemClick(list.getChildAt(1), 1, 1);
        settle();
        assertNotSame(first, editor.collageLayout.getTemplate());
        assertFalse(sameCells(before, cellRects()));
        // Cancel must bring back both the same template object and the cell geometry from before
        // the bar was opened.
        click(R.id.edit_operation_view_cancel);
        assertSame(first, editor.collageLayout.getTemplate());
        assertTrue(sameCells(before, cellRects()));

        // After done, reopening and cancelling must keep the template chosen at position 2. Done
        // therefore makes it the baseline that later cancels restore.
        click(R.id.bottom_tab_item_normal_puzzle_layout);
        list.performItemClick(list.getChildAt(2), 2, 2);
        settle();
        CollageTemplate chosen = editor.collageLayout.getTemplate();
        click(R.id.edit_operation_view_done);
        assertFalse(editor.findViewById(R.id.template_bar).isShown());
        assertTrue(editor.findViewById(R.id.bottom_tab).isShown());
        click(R.id.bottom_tab_item_normal_puzzle_layout);
        click(R.id.edit_operation_view_cancel);
        assertSame(chosen, editor.collageLayout.getTemplate());
    }

    @Test
    public void ratioTabReshapesTheCollage() throws Exception {
        open(2, 0);
        click(R.id.bottom_tab_item_ratio_layout);
        ViewGroup tabs = (ViewGroup) editor.findViewById(R.id.ratio_list_layout);
        // The test expects the second tab to apply CollageRatio.ALL[2], which it checks through
        // width / height of the content rect within 0.01.
        tabs.getChildAt(1).performClick();
        settle();
        RectF content = editor.collageLayout.getContentRect();
        assertEquals(CollageRatio.ALL[2].getRatioValue(), content.width() / content.height(), 0.01F);
        click(R.id.edit_operation_view_cancel);
        content = editor.collageLayout.getContentRect();
        // After cancel the content is square again, a width-to-height ratio of 1.
        assertEquals(1.0F, content.width() / content.height(), 0.01F);
    }

    @Test
    public void filterThenOriginalLeavesOnlyTheAdjustmentsOfTheCell() throws Exception {
        // With funType 6 the filter list is used directly, without a tab click first.
        open(2, 6);
        CollageItemView cell = (CollageItemView) editor.collageLayout.getChildAt(0);
        Bitmap shown = cell.getFrameBitmap(0);
        AdapterView<?> filters = (AdapterView<?>) editor.findViewById(R.id.collage_filter_listview);
        filters.performItemClick(filters.getChildAt(1), 1, 1);
        // Compares by reference: the wait ends once the cell has swapped in a new frame bitmap,
        // after the filter has been applied off the main thread.
        waitFor(() -> cell.getFrameBitmap(0) != shown);
        Bitmap filtered = cell.getFrameBitmap(0);
        // Item 0 stands for the original. Choosing it must replace the filtered frame once more.
        filters.performItemClick(filters.getChildAt(0), 0, 0);
        waitFor(() -> cell.getFrameBitmap(0) != filtered);
        click(R.id.edit_operation_view_done);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bottom_tab).getVisibility());

        // a tap on an adjust item opens its slider, over the cell's filters without the lookup
        select(0);
        click(R.id.bottom_popmenu_item_adjust_layout);
        RecyclerView adjustments = (RecyclerView) editor.findViewById(R.id.adjust_recycler_view);
        adjustments.getChildAt(1).performClick();
        settle();
        assertTrue(bar(AdjustBarView.class).isShown());
        // The cell's first child is its GPUImage preview, and the filters in its group are what
        // the slider is previewed over.
        GPUImageView preview = (GPUImageView) ((ViewGroup) cell).getChildAt(0);
        // After the original was picked, none of these may be a lookup filter, while the
        // adjustment filters stay.
        for (GPUImageFilter filter : ((GPUImageFilterGroup) preview.getFilter()).getFilters()) {
            assertFalse(filter instanceof GPUImageLookupFilter);
        }
    }

    @Test
    public void mirroredCellFittedAnewByATemplateIsPreviewedUnmirrored() throws Exception {
        open(2, 0);
        select(0);
        // Mirroring cell 0 before changing the template. The test then requires a positive scaleX
        // on the cell's preview once the new template has fitted the picture again.
        click(R.id.bottom_popmenu_item_mirror_layout);
        click(R.id.bottom_tab_item_normal_puzzle_layout);
        AdapterView<?> list = (AdapterView<?>) editor.findViewById(R.id.template_listview);
        list.performItemClick(list.getChildAt(1), 1, 1);
        click(R.id.edit_operation_view_done);

        select(0);
        click(R.id.bottom_popmenu_item_adjust_layout);
        ((RecyclerView) editor.findViewById(R.id.adjust_recycler_view)).getChildAt(1).performClick();
        settle();
        View cell = editor.collageLayout.getChildAt(0);
        assertTrue(((ViewGroup) cell).getChildAt(0).getScaleX() > 0);
    }

    @Test
    public void cropOfASelectedCellCutsItsPicture() throws Exception {
        open(2, 0);
        select(1);
        assertTrue(editor.findViewById(R.id.bottom_popmenu_item_crop_layout).isShown());
        click(R.id.bottom_popmenu_item_crop_layout);
        ViewGroup ratios = (ViewGroup) editor.findViewById(R.id.crop_list_layout);
        // Picks the crop tab at DEFAULT_COLLAGE_RATIO's position in ALL. The square result
        // asserted below requires that ratio to crop to equal sides.
        ratios.getChildAt(Arrays.asList(CollageRatio.ALL).indexOf(CollageRatio.DEFAULT_COLLAGE_RATIO)).performClick();
        click(R.id.edit_operation_view_done);
        Bitmap picture = ((CollageItemView) editor.collageLayout.getChildAt(1)).getOriginalBitmap();
        assertEquals(picture.getWidth(), picture.getHeight());
    }

    @Test
    public void aFileThatCanNotBeDecodedClosesTheEditor() throws Exception {
        ArrayList<BitmapBean> beans = pictures(2);
        // Overwriting the second file with text makes its decoding fail. The editor must then
        // finish on its own, which is all the test waits for.
        Files.write(new File(beans.get(1).path).toPath(), "not a picture".getBytes());
        start(beans, 0);
        waitFor(editor::isFinishing);
    }

    @Test
    public void stickerTextAndDoodleBecomeLayers() throws Exception {
        open(1, 0);
        click(R.id.bottom_tab_item_sticker_layout);
        RecyclerView grid = (RecyclerView) editor.findViewById(R.id.sticker_grid);
        // The sticker grid fills asynchronously, so the test waits for a row before clicking the
        // first one.
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        settle();
        RectF picture = editor.collageLayout.getContentRectOfScreen();
        // The newest layer's bounds, moved into screen coordinates, must be a sticker centred on
        // the picture within 2 pixels.
        RectF sticker = onScreen(layers(), layers().getBeans().getLast().getBounds());
        assertTrue(layers().getBeans().getLast() instanceof EditEmojiBean);
        assertEquals(picture.centerX(), sticker.centerX(), 2);
        assertEquals(picture.centerY(), sticker.centerY(), 2);
        click(R.id.edit_operation_view_done);

        click(R.id.bottom_tab_item_text_layout);
        TextBarView textBar = bar(TextBarView.class);
        textBar.editText.setText("Hello");
        // The confirm button is found from the edit text's root view, not from the activity.
        View confirm = textBar.editText.getRootView().findViewById(R.id.confirm);
        confirm.performClick();
        click(R.id.edit_operation_view_done);
        assertTrue(layers().getBeans().stream().anyMatch(
                item -> item instanceof TextItem && "Hello".equals(((TextItem) item).getText())));

        click(R.id.bottom_tab_item_graffiti_layout);
        View doodle = editor.findViewById(R.id.graffiti_view);
        // across the picture's top quarter
        picture = editor.collageLayout.getContentRectOfScreen();
        RectF view = onScreen(doodle, new RectF());
        float x = picture.centerX() - view.left;
        // For example, a picture with top 100 and height 320 gives y = 140 minus the doodle view's
        // top. The stroke runs 80 pixels across, centred on the picture.
        float y = picture.top + picture.height() / 8 - view.top;
        long now = SystemClock.uptimeMillis();
        doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + 40, y, 0));
        // The count is taken after drawing but before done, so done must add exactly one layer,
        // and it must be a BitmapItem.
        int before = layers().getBeanSize();
        click(R.id.edit_operation_view_done);
        assertEquals(before + 1, layers().getBeanSize());
        EditableItem last = layers().getBeans().getLast();
        assertTrue(last instanceof BitmapItem);
    }

    @Test
    public void saveWritesAJpegAndOpensTheSharePage() throws Exception {
        open(3, 0);
        List<RectF> cells = cellRects();
        // Counts the save folder before saving so that exactly one new .jpg can be expected
        // afterwards.
        int saved = new File(ImageSaver.getSaveDir()).list().length;
        click(R.id.save);
        // A one-element array lets the lambda keep the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each call consumes one started intent. Starts of other activities are passed over
            // until the share page is found.
            Intent next = shadowOf(editor).getNextStartedActivity();
            if (next != null && ShareActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent share = started[0];
        File[] files = new File(ImageSaver.getSaveDir()).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(saved + 1, files.length);
        Uri uri = share.getParcelableExtra("share_uri");
        // each cell's picture in its own place
        Bitmap picture = BitmapFactory.decodeFile(uri.getPath());
        // Maps content-rect pixels to saved pixels. For example, content 360 wide and a saved
        // picture 1080 wide give scale 3, so a cell centred at (60, 100) is read at (180, 300).
        float scale = picture.getWidth() / editor.collageLayout.getContentRect().width();
        for (int i = 0; i < cells.size(); i++) {
            int pixel = picture.getPixel((int) (cells.get(i).centerX() * scale), (int) (cells.get(i).centerY() * scale));
            // Each channel may differ by up to 16, to absorb JPEG loss and resampling.
            assertEquals(Color.red(COLORS[i]), Color.red(pixel), 16);
            assertEquals(Color.green(COLORS[i]), Color.green(pixel), 16);
            assertEquals(Color.blue(COLORS[i]), Color.blue(pixel), 16);
        }

        // Going on from the share page closes the editor and, through its result, the gallery.
        shadowOf(Looper.getMainLooper()).idle();
        // An event with a different tag must leave the editor open. Only the tag that the editor
        // put into the share intent as jump_key finishes it, with RESULT_OK for the launching
        // screen.
        EventBus.getDefault().post(new ShareContinueEvent("another editor"));
        assertFalse(editor.isFinishing());
        String tag = share.getStringExtra("jump_key");
        EventBus.getDefault().post(new ShareContinueEvent(tag));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }
}
