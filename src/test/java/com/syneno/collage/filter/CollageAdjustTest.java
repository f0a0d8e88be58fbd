/*
 * Exercises the photo adjust path of one collage cell under Robolectric with native graphics.
 * setUp builds a 200 by 200 cell holding a 400 by 300 photo, registers the cell's original bitmap
 * hash as the only key in a FilterAdjustManager, and adds the adjust bar beside it. The open
 * helper installs an item's filter on the cell and wires the bar's progress to both the manager
 * and the cell, so slide can move the value and stored can read it back. The tests check rollback
 * and commit, the order of the filter group, and the neutral starting state and fit of a new cell.
 */
package com.syneno.collage.filter;

import static com.syneno.collage.filter.Gestures.drag;
import static com.syneno.collage.filter.Gestures.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.android.absbase.ui.BaseActivity;
import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.db.bean.FilterBean;
import com.syneno.function.camera.filter.GPUImageFilterTools;
import com.syneno.function.collage.model.CollageData;
import com.syneno.function.collage.state.CollageItemState;
import com.syneno.function.collage.state.CollageItemStateFactory;
import com.syneno.function.collage.ui.AdjustBarView;
import com.syneno.function.collage.ui.CollagePathView;
import com.syneno.function.collage.ui.CollageSeekBar;
import com.syneno.function.filter.AdjustPresets;
import com.syneno.function.filter.FilterAdjustItem;
import com.syneno.function.filter.FilterAdjustManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter;

/** The adjust bar drives the selected cell's filter; the per-cell store keeps, rolls back and commits it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageAdjustTest {
    private BaseActivity activity;
    private CollagePathView cell;
    private AdjustBarView bar;
    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * manager.
     */
    private final FilterAdjustManager manager = new FilterAdjustManager();
    /**
     * The manager key for every call in this class; it is read from the cell only after setBitmap
     * has run.
     */
    private int key;

    @Before
    public void setUp() {
        // setup() moves the activity through create, start and resume, so the views added below
        // are attached and laid out.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Path path = new Path();
        // The path and the cell bounds are the same 200 square, and the item state comes fresh
        // from the factory, so the photo has no rotation or flip when its fit is checked later.
        path.addRect(0, 0, 200, 200, Path.Direction.CW);
        cell = new CollagePathView(activity, new RectF(0, 0, 200, 200), path, null, null,
                new CollageData(0, new RectF(0, 0, 1, 1), false), CollageItemStateFactory.create());
        root.addView(cell, new LinearLayout.LayoutParams(200, 200));
        // Inflating with root as parent but attachToRoot false takes the LayoutParams from the
        // layout XML; the bar is then added by hand.
        bar = (AdjustBarView) LayoutInflater.from(activity).inflate(R.layout.collage_adjust_bar, root, false);
        root.addView(bar);
        activity.setContentView(root);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        cell.setBitmap(photo, photo, false);
        key = cell.getOriginalBitmapHashCode();
        // Registers this cell as the manager's only key before any item is added for it.
        manager.putKeys(Collections.singletonList(key));
        // Runs the queued main thread work so layout gives the bar and its seek bar a size before
        // any test drags them.
        settle();
    }

    /** What the collage editor does when an adjust menu entry is picked. */
    private FilterAdjustItem open(int index) {
        FilterAdjustItem item = AdjustPresets.getImageAdjustItems().get(index);
        item.createFilter();
        bar.setRange(item.getMinValue(), item.getMaxValue());
        // Adding the item also returns the cell's whole item list, and that list becomes the
        // filter group applied to the cell.
        List<FilterAdjustItem> items = manager.addAndListItems(key, item);
        cell.updateGpuView(true);
        cell.applyFilters(items, item);
        cell.setFilterValue(item.getValue());
        bar.setDefaultProgress(item.getValue());
        bar.setOnProgressListener(progress -> {
            // Each progress change is written to the manager under this cell's key and also pushed
            // to the cell's live filter, so the stored and shown values move together.
            manager.setProgress(key, progress, item);
            cell.setFilterValue(progress);
        });
        settle();
        return item;
    }

    /**
     * Drags at mid height from the middle of the seek bar to the given fraction of its width; on a
     * bar 400 wide, 0.9 moves from x 200 to x 360.
     */
    private void slide(float fraction) {
        CollageSeekBar seek = bar.findViewById(R.id.collage_adjust_seekbar);
        drag(seek, seek.getWidth() / 2f, seek.getWidth() * fraction, seek.getHeight() / 2f);
    }

    /**
     * Reads the current list by passing a null item, and matches by name resource, so the item
     * passed in need not be the stored object; null slots are skipped.
     */
    private int stored(FilterAdjustItem item) {
        for (FilterAdjustItem stored : manager.addAndListItems(key, null)) {
            if (stored != null && stored.getNameResId() == item.getNameResId()) {
                return stored.getValue();
            }
        }
        // Throws rather than returning a default, so a missing entry fails the test.
        throw new AssertionError("not stored");
    }

    @Test
    public void sliderChangesTheCellFilterThenCancelRestoresAndDoneKeeps() {
        FilterAdjustItem brightness = open(1);
        GPUImageView gpu = (GPUImageView) cell.getChildAt(0);
        // The item being adjusted is expected to sit last in the cell's group.
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) gpu.getFilter()).getFilters();
        assertTrue(filters.get(filters.size() - 1) instanceof GPUImageBrightnessFilter);

        // A drag to 90 percent must store more than 70; restore with no commit before it brings
        // back 50.
        slide(0.9f);
        int moved = stored(brightness);
        assertTrue(moved > 70);
        manager.restore(key, brightness);
        assertEquals(50, stored(brightness));

        // A drag to 20 percent stores less than 30; after commit, a further restore keeps that
        // value instead of going back to 50.
        slide(0.2f);
        int kept = stored(brightness);
        assertTrue(kept < 30);
        manager.commit(key, brightness);
        manager.restore(key, brightness);
        assertEquals(kept, stored(brightness));
        // closing the tool captures the picture with the value in force
        assertEquals(kept, cell.updateGpuView(false));
        assertEquals(0, cell.getChildCount());
    }

    @Test
    public void eachMenuEntryInstallsItsOwnFilter() {
        // hue picked while the brightness preview is still shown
        open(1);
        // Opening a second item makes its filter, here hue, the last one in the group.
        open(11);
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) ((GPUImageView) cell.getChildAt(0)).getFilter()).getFilters();
        assertTrue(filters.get(filters.size() - 1) instanceof GPUImageHueFilter);

        // Index 8 of the video list is checked alone: its filter must be vibrance and its icon
        // must not be the vignette drawable.
        FilterAdjustItem vibrance = AdjustPresets.getVideoAdjustItems().get(8);
        assertTrue(vibrance.createFilter() instanceof GPUImageVibranceFilter);
        assertNotEquals(R.drawable.gird_icon_vignette, vibrance.getIconResId());
    }

    @Test
    public void filterGroupRunsTheAdjustedItemLastAndSkipsAClearedFilter() {
        FilterAdjustItem brightness = AdjustPresets.getImageAdjustItems().get(1);
        FilterAdjustItem contrast = AdjustPresets.getImageAdjustItems().get(2);
        // The list is brightness, null, contrast, with brightness as the adjusted item: the null
        // adds no filter and the adjusted item moves to the end, which gives contrast then
        // brightness.
        GPUImageFilterGroup group = GPUImageFilterTools.INSTANCE.createFilterGroup(
                Arrays.asList(brightness, null, contrast), brightness);
        assertEquals(2, group.getFilters().size());
        assertTrue(group.getFilters().get(0) instanceof GPUImageContrastFilter);
        assertTrue(group.getFilters().get(1) instanceof GPUImageBrightnessFilter);

        // going back to the original filter drops the filter entry but keeps adjustments
        FilterBean breeze = new FilterBean();
        breeze.setPackageName("com.syneno.plugins.filter.breeze");
        // With contrast and a breeze filter entry at strength 100 stored, the group has three
        // filters; after reset the filter slot is null, the group skips it, and two filters
        // remain.
        manager.addAndListItems(key, contrast);
        manager.putFilterItem(key, breeze, 100);
        assertEquals(3, GPUImageFilterTools.INSTANCE.createFilterGroup(manager.addAndListItems(key, null), null)
                .getFilters().size());
        manager.reset();
        List<FilterAdjustItem> left = manager.addAndListItems(key, null);
        assertNull(left.get(left.size() - 1));
        assertEquals(2, GPUImageFilterTools.INSTANCE.createFilterGroup(left, null).getFilters().size());
    }

    @Test
    public void newCellStateIsNeutralAndThePhotoFillsTheCell() {
        CollageItemState state = CollageItemStateFactory.create();
        // Two create calls must give distinct objects, so cells do not share rotation, centre or
        // flip state.
        assertNotSame(state, CollageItemStateFactory.create());
        assertEquals(0, state.getRotation());
        assertEquals(0f, state.getCenter().x, 0f);
        assertFalse(state.isFlipHorizontal() || state.isFlipVertical());

        // a 400 x 300 photo in a 200 x 200 cell: height fills it, the sides are cut evenly
        RectF shown = new RectF(0, 0, 400, 300);
        // The scale is 200 / 300 = 0.667, so the width of 400 becomes 266.67; its 66.67 overflow
        // is split evenly, which gives left -33.33 and right 233.33.
        cell.getDrawMatrix().mapRect(shown);
        assertArrayEquals(new float[]{-33.33f, 0, 233.33f, 200},
                new float[]{shown.left, shown.top, shown.right, shown.bottom}, 0.01f);

        // A type 1 bean whose path names no file; once it is set, onRotateBegin must return false.
        BitmapBean gif = new BitmapBean();
        gif.type = 1;
        gif.path = "/missing.gif";
        cell.setBitmapBean(gif);
        assertFalse(cell.onRotateBegin());
    }
}
