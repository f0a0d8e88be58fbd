/*
 * Tests four small edit widgets, each built directly inside a plain Robolectric activity. They
 * cover the input that clears only when a touch lifts over its right drawable, the tab button's
 * toggle order, crown and icon, FilterAdapter row selection and its cover click, and the saving
 * overlay's timed finish.
 */
package com.syneno.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.db.bean.FilterBean;
import com.syneno.function.edit.ui.CustomEditText;
import com.syneno.function.edit.ui.CustomTabButton;
import com.syneno.function.edit.ui.FilterAdapter;
import com.syneno.function.edit.ui.SavingVideoAnimationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The small edit widgets: clearable input, tab button, filter strip rows and the saving overlay. */
@RunWith(RobolectricTestRunner.class)
public class EditWidgetsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theInputIsClearedFromItsRightEdgeOnly() {
        // The right drawable is given through attributes so the input has a clear icon; layout
        // gives it a width of 400, and onPreDraw is called directly.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableRight, "@drawable/text_clear").build();
        CustomEditText input = new CustomEditText(activity, attrs);
        input.layout(0, 0, 400, 60);
        input.setText("hello");
        input.onPreDraw();
        long now = SystemClock.uptimeMillis();
        // A lift at x 100 lies well left of the icon and keeps the text; one at x 395, 5 px from
        // the right edge, clears it.
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 30, 0));
        assertEquals("hello", input.getText().toString());
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395, 30, 0));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aTabButtonTogglesBeforeItsListenerRuns() {
        CustomTabButton tab = new CustomTabButton(activity, R.layout.collage_bottom_item_view);
        tab.setText(R.string.collage_ratio_1_1);
        tab.setIcon(R.drawable.gird_icon_format, -1, 0xFFFF0000, 0xFF00FF00);
        List<Boolean> seen = new ArrayList<>();
        // The listener records isChecked at the moment it runs; getting true and then false shows
        // that the state flips before the listener is called.
        tab.setOnClickListener(v -> seen.add(((CustomTabButton) v).isChecked()));
        tab.performClick();
        tab.performClick();
        assertEquals(Arrays.asList(true, false), seen);
        assertEquals(activity.getString(R.string.collage_ratio_1_1), ((TextView) tab.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aTabButtonFromXmlShowsItsCrownAndOneFromALayoutKeepsItsIcon() {
        // Built from an empty attribute set, as from XML, the button has a crown view that
        // setCrownVisible can show.
        CustomTabButton fromXml = new CustomTabButton(activity, Robolectric.buildAttributeSet().build());
        fromXml.setCrownVisible(true);
        assertEquals(View.VISIBLE, fromXml.findViewById(R.id.iv_crown).getVisibility());

        CustomTabButton fromLayout = new CustomTabButton(activity, R.layout.collage_bottom_item_view);
        ImageView icon = fromLayout.findViewById(R.id.image);
        icon.setImageResource(R.drawable.gird_icon_format);
        // A click on the button built from a layout must leave the icon that was set by hand in
        // place.
        fromLayout.performClick();
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void theCheckedFilterRowShowsItsCoverAndTheOriginalShowsTheSource() {
        List<FilterBean> filters = new ArrayList<>();
        // Three unlocked beans named f0 to f2 after the list size; type 4 is on the first bean and
        // is also passed as the adapter's last argument.
        for (int type : new int[]{4, 1, 1}) {
            FilterBean bean = new FilterBean();
            bean.setType(type);
            bean.setUnLock(1);
            bean.setName("f" + filters.size());
            filters.add(bean);
        }
        FilterAdapter adapter = new FilterAdapter(activity, filters, 4);
        Bitmap source = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        adapter.setSourceBitmap(source);
        // Row 0 starts checked, with its select layer visible and the source bitmap as its image.
        View first = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.rl_filter_select).getVisibility());
        assertEquals(source, ((android.graphics.drawable.BitmapDrawable) ((ImageView) first.findViewById(R.id.filter_item_image)).getDrawable()).getBitmap());

        // Selecting 2 moves the check: row 0, rebound from its old view, hides the layer, and row
        // 2 shows it with the name f2.
        adapter.selectFilter(2);
        assertEquals(View.GONE, adapter.getView(0, first, null).findViewById(R.id.rl_filter_select).getVisibility());
        View third = adapter.getView(2, null, null);
        assertEquals(View.VISIBLE, third.findViewById(R.id.rl_filter_select).getVisibility());
        assertEquals("f2", ((TextView) third.findViewById(R.id.filter_item_text)).getText().toString());
        boolean[] opened = {false};
        adapter.setClickListener(() -> opened[0] = true);
        // Row 2 is bound again after the listener is set, and the click on its cover must reach
        // that listener.
        third = adapter.getView(2, third, null);
        third.findViewById(R.id.rl_filter_select_default).performClick();
        assertTrue(opened[0]);
    }

    @Test
    public void theSavingOverlayRunsTheFinishAt100AndNeverCountsDown() {
        // onFinishInflate is protected and only runs when a view is inflated, so this anonymous
        // subclass calls it from its initializer because the view is built in code.
        SavingVideoAnimationView saving = new SavingVideoAnimationView(activity) {
            {
                onFinishInflate();
            }
        };
        activity.setContentView(saving);
        TextView progress = saving.findViewById(R.id.progress_text);
        // Show the overlay, set progress 1, then add a done action; 2100 ms of main looper time
        // must bring the text to 100% and run the action.
        saving.show();
        saving.setProgress(1);
        boolean[] done = {false};
        saving.runWhenDone(() -> done[0] = true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(done[0]);
        assertEquals("100%", progress.getText().toString());
        // A later, smaller progress must not lower the 100% already shown.
        saving.setProgress(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", progress.getText().toString());
    }
}
