/*
 * Drives the collage filter bar through its listener the way the collage editor does. A picked
 * bean is turned into a GPU filter and handed to the bar, which processes it off the main thread
 * and reports when the result is applied. A FilterAdjustManager with a single cell key stands in
 * for the cell store, so cellFilters can check which filter ends the cell's group at the bar's
 * current strength. The tests cover picking a filter and setting its strength, the toon filter's
 * starting strength, the original entry, and which list entries are unlocked.
 */
package com.syneno.collage.filter;

import static com.syneno.collage.filter.Gestures.drag;
import static com.syneno.collage.filter.Gestures.settle;
import static com.syneno.collage.filter.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.syneno.R;
import com.syneno.db.bean.FilterBean;
import com.syneno.function.camera.filter.GPUImageFilterTools;
import com.syneno.function.collage.ui.CollageFilterBarView2;
import com.syneno.function.collage.ui.CollageSeekBar;
import com.syneno.function.filter.FilterAdjustManager;
import com.syneno.function.filter.FilterManager;
import com.syneno.ui.view.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;

/** The filter bar: a picked filter is run on the worker thread and stored for the collage cell. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageFilterBarTest {
    /**
     * The single key the adjust manager holds in these tests.
     */
    private static final int CELL = 7;
    private Activity activity;
    private CollageFilterBarView2 bar;
    private HorizontalListView list;
    private final FilterAdjustManager adjustManager = new FilterAdjustManager();
    private FilterBean picked;
    private String shownName;
    /**
     * processed and processedOffMain are written by the callback on a worker thread and read by
     * the test thread, so they are volatile.
     */
    private volatile GPUImageFilter processed;
    private volatile boolean processedOffMain;
    /**
     * Counts onFilterApplied calls; awaitApplied polls it.
     */
    private int applied;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated with no parent, so the bar itself becomes the content view.
        bar = (CollageFilterBarView2) LayoutInflater.from(activity).inflate(R.layout.collage_filter_bar, null);
        activity.setContentView(bar);
        list = bar.findViewById(R.id.collage_filter_listview);
        adjustManager.putKeys(Collections.singletonList(CELL));
        // joined as the collage editor joins it
        bar.setCollageFilterBarOperationListener(new CollageFilterBarView2.OnFilterListener() {
            @Override
            public void onFilterProcess(GPUImageFilter filter) {
                // Records whether this callback ran off the main looper; the first test requires
                // that it did.
                processedOffMain = Looper.myLooper() != Looper.getMainLooper();
                processed = filter;
            }

            @Override
            public void onFilterApplied() {
                applied++;
            }

            @Override
            public void onFilterItemClick(AdapterView<?> parent, View view, int position, long id, FilterBean bean) {
                picked = bean;
                // As the editor does, the bean becomes the bar's current filter and an update is
                // requested, which leads to onFilterProcess and then onFilterApplied.
                bar.currentFilter = FilterManager.createFilter(activity, bean);
                bar.requestFilterUpdate();
            }

            @Override
            public void onShowFilterName(String name) {
                shownName = name;
            }
        });
        // The bar is shown with a 40 by 40 source bitmap before any test taps its list.
        bar.applyVisibility(View.VISIBLE, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        settle();
    }

    /**
     * Polls up to 300 times with a 10 ms sleep, settling the main looper each time so posted
     * results are delivered, and fails if fewer than count applies have arrived.
     */
    private void awaitApplied(int count) throws InterruptedException {
        for (int i = 0; i < 300 && applied < count; i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(applied >= count);
    }

    /**
     * Stores the picked bean at the bar's current strength under CELL, then builds the group from
     * the stored list with no adjusted item.
     */
    private List<GPUImageFilter> cellFilters() {
        adjustManager.putFilterItem(CELL, picked, bar.getCurrentProgress());
        GPUImageFilterGroup group = GPUImageFilterTools.INSTANCE.createFilterGroup(
                adjustManager.addAndListItems(CELL, null), null);
        return group.getFilters();
    }

    /**
     * Clicks the cover layer of a list row and lets the main looper run.
     */
    private void tapCover(int position) {
        list.getChildAt(position).findViewById(R.id.rl_filter_select_default).performClick();
        settle();
    }

    @Test
    public void pickedFilterIsAppliedAtTheChosenStrength() throws Exception {
        // Row 1 must be breeze; its processed filter must be a lookup filter made off the main
        // thread, and the bar must keep the same bean object.
        tap(list, list.getChildAt(1));
        assertEquals("com.syneno.plugins.filter.breeze", picked.getPackageName());
        awaitApplied(1);
        assertTrue(processed instanceof GPUImageLookupFilter);
        assertTrue(processedOffMain);
        assertSame(picked, bar.getCurrentFilterBean());

        // a tap on the chosen filter opens its strength bar
        tapCover(1);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.list_layout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("BREEZE", shownName);
        CollageSeekBar strength = bar.findViewById(R.id.collage_border_seekbar);
        // A drag from 90 to 30 percent of the width must leave the progress between 10 and 50,
        // equal to the seek bar's own value, and cause a second apply.
        drag(strength, strength.getWidth() * 0.9f, strength.getWidth() * 0.3f, strength.getHeight() / 2f);
        int progress = bar.getCurrentProgress();
        assertTrue(progress > 10 && progress < 50);
        assertEquals(strength.getProgress(), progress);
        awaitApplied(2);

        // the cell's filter group ends with the chosen lookup filter
        List<GPUImageFilter> filters = cellFilters();
        assertTrue(filters.get(filters.size() - 1) instanceof GPUImageLookupFilter);

        // cancel first closes the strength bar only
        assertTrue(bar.hideFilterList());
        assertFalse(bar.hideFilterList());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void toonStartsAtHalfStrengthAndOriginalHasNoStrengthBar() {
        // The cover of row 0, the original, opens no strength bar and reports no name.
        tapCover(0);
        assertEquals(View.GONE, bar.findViewById(R.id.list_layout).getVisibility());
        assertNull(shownName);

        List<FilterBean> beans = FilterManager.getFilterList(activity);
        // The ART entry is last; performItemClick goes through the list's item click path rather
        // than through touch events.
        int art = beans.size() - 1;
        list.performItemClick(list.getChildAt(art), art, art);
        settle();
        assertEquals(7, picked.getType());
        tapCover(art);
        // Toon starts at 50 on both the bar and its seek bar without any drag.
        assertEquals(50, bar.getCurrentProgress());
        assertEquals(50, ((CollageSeekBar) bar.findViewById(R.id.collage_border_seekbar)).getProgress());
        List<GPUImageFilter> filters = cellFilters();
        assertTrue(filters.get(filters.size() - 1) instanceof GPUImageToonFilter);
    }

    @Test
    public void filterListLocksAllButTheFirstFiveAndArt() {
        List<FilterBean> beans = FilterManager.getFilterList(activity);
        assertEquals("original", beans.get(0).getPackageName());
        assertEquals(1, beans.get(0).getUnLock());
        // Entry 0 is original and unlocked; from 1 on, entries up to index 5 are unlocked unless
        // named ART, and only ART has type 7. For example, a non-ART entry at index 3 is unlocked
        // with type 1, while one at index 8 is locked with type 1.
        for (int i = 1; i < beans.size(); i++) {
            boolean art = "ART".equals(beans.get(i).getName());
            assertEquals(beans.get(i).getName(), i <= 5 && !art ? 1 : 0, beans.get(i).getUnLock());
            assertEquals(art ? 7 : 1, beans.get(i).getType());
        }
    }
}
