/*
 * Tests the editor's bar widgets one at a time inside a bare Activity: the background colour bar,
 * ColorListAdapter, BottomTabView, IndicatorView, FontListAdapter and BitmapAdapter. show() sets a
 * view as the content, measures and lays it out at 720 px wide and runs pending main-looper work,
 * so a RecyclerView has bound its rows before a test reads getChildAt. list() wraps an adapter in
 * a horizontal RecyclerView and shows it. Children are reached by index, which matches adapter
 * position as long as nothing has scrolled.
 */
package com.syneno.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.config.AppConstants;
import com.syneno.db.bean.BackgroundBean;
import com.syneno.download.DownloadCallback;
import com.syneno.download.DownloadManager;
import com.syneno.download.DownloadRequest;
import com.syneno.gallery.MediaFixture;
import com.syneno.function.store.EffectBean;
import com.syneno.ui.adapter.BitmapAdapter;
import com.syneno.ui.font.ColorListAdapter;
import com.syneno.ui.font.FontListAdapter;
import com.syneno.ui.font.FontListItem;
import com.syneno.ui.view.BackgroundBarView2;
import com.syneno.ui.view.BottomTabView;
import com.syneno.ui.view.ColorView;
import com.syneno.ui.view.IndicatorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lists of the editor's bars: background colours, text colours, fonts, attachments and tab strips. */
@RunWith(RobolectricTestRunner.class)
public class EditListsTest {

    /**
     * A fresh plain Activity for each test; it only hosts the views and serves as their context.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(720, 1280));
        // The view is also measured and laid out by hand, so its size and children exist without
        // waiting for a drawing pass.
        layOut(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(View view) {
        // The width is exactly 720 and the height at most 1280, so the view picks its own height
        // and is laid out at that measured height.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 720, view.getMeasuredHeight());
    }

    /** A text bar's tab strip, not yet shown. */
    private BottomTabView tabStrip() {
        // The strip is inflated inside the text bar layout, so it sits in its real parent; tests
        // show that layout's root.
        BottomTabView tabs = activity.getLayoutInflater().inflate(R.layout.layout_text_bar, null).findViewById(R.id.tab_layout);
        // The strip's rows use item_bottom_tab.
        tabs.setItemLayoutId(R.layout.item_bottom_tab);
        return tabs;
    }

    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        show(list);
        return list;
    }

    @Test
    public void tappingABackgroundColourPicksItAndThePhotoTabAsksForAPicture() {
        BackgroundBarView2 bar = (BackgroundBarView2) activity.getLayoutInflater().inflate(R.layout.background_bar_view, null);
        List<Object> calls = new ArrayList<>();
        bar.setOnClickListener(new BackgroundBarView2.OnBackgroundActionListener() {
            @Override
            public void onPickImage() {
                calls.add("pick image");
            }

            @Override
            public void onBackgroundSelected(BackgroundBean selected) {
                calls.add(selected.getColor());
            }

            @Override
            public void onClose() {
            }
        });
        show(bar);
        int[] colors = activity.getResources().getIntArray(R.array.colors);

        RecyclerView colorList = bar.findViewById(R.id.filter_listview);
        // Tapping the third cell reports colors[2] and makes it the selected position.
        colorList.getChildAt(2).performClick();
        assertEquals(Arrays.asList((Object) colors[2]), calls);
        assertEquals(2, bar.getSelectedItemPosition());
        // A second tap on the cell that is already selected adds no call, so the listener fires
        // only when the selection changes.
        colorList.getChildAt(2).performClick();
        assertEquals(1, calls.size());

        RecyclerView tabs = bar.findViewById(R.id.recycler_view);
        // The second entry of the bar's own tab list asks for a picture instead of picking a
        // colour.
        tabs.getChildAt(1).performClick();
        assertEquals("pick image", calls.get(1));
    }

    @Test
    public void oneColourIsCheckedAndOnlyTheLastCellHasTheEndGap() {
        ColorListAdapter adapter = new ColorListAdapter();
        adapter.setItems(new ArrayList<>(Arrays.asList(0xFFFF0000, 0xFF00FF00, 0xFF0000FF)));
        RecyclerView list = list(adapter);
        // With no select call yet, the first colour starts checked.
        assertTrue(((ColorView) list.getChildAt(0)).isChecked());

        // select takes the position and its view; afterwards exactly one cell is checked.
        adapter.select(2, list.getChildAt(2));
        assertFalse(((ColorView) list.getChildAt(0)).isChecked());
        assertTrue(((ColorView) list.getChildAt(2)).isChecked());

        // A fourth colour is added and the list shown again; only the cell at index 3 may then
        // have a right margin above zero, so the end gap follows the new last cell.
        adapter.setItems(new ArrayList<>(Arrays.asList(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF)));
        show(list);
        for (int i = 0; i < 4; i++) {
            int rightMargin = ((ViewGroup.MarginLayoutParams) list.getChildAt(i).getLayoutParams()).rightMargin;
            assertEquals(i == 3, rightMargin > 0);
        }
    }

    @Test
    public void oneTabStaysSelectedWhenItsRowIsReusedAndWhenTheStripComesBack() {
        BottomTabView tabs = tabStrip();
        List<BottomTabView.TabItem> items = new ArrayList<>();
        // Forty tabs take more than the 720 px width, so scrolling recycles rows.
        for (int i = 0; i < 40; i++) {
            items.add(new BottomTabView.TabItem(R.drawable.gird_icon_fonts));
        }
        tabs.setData(items);
        tabs.setChecked(0);
        View bar = tabs.getRootView();
        show(bar);
        // the first tab's row scrolls out and comes back showing another tab
        ((RecyclerView) tabs.findViewById(R.id.recycler_view)).scrollBy(720, 0);
        // Selection lives on the TabItem objects, so item 0 must be cleared even though no row
        // shows it any more.
        tabs.setChecked(20);
        assertFalse(items.get(0).isSelected());

        // Showing another view detaches the strip and showing the bar again reattaches it; a new
        // selection must then still move the flag from tab 20 to tab 1.
        show(new View(activity));
        show(bar);
        tabs.setChecked(1);
        assertTrue(items.get(1).isSelected());
        assertFalse(items.get(20).isSelected());
    }

    @Test
    public void aTabIconThatArrivesAfterItsRowWasReusedLeavesTheNewTabsIcon() {
        BottomTabView tabs = tabStrip();
        // This tab has no drawable resource, only an icon url.
        BottomTabView.TabItem online = new BottomTabView.TabItem();
        // not an http address, so the download fails
        online.setIconUrl("file:///icons/online.zip");
        tabs.setData(Arrays.asList(online));
        View bar = tabs.getRootView();
        // Unlike show(), this lays out without idling the looper, so queued work has not run when
        // the data is replaced below.
        activity.setContentView(bar);
        layOut(bar);
        // The single row is rebound to a tab with a local icon, and that drawable is kept for the
        // final comparison.
        tabs.setData(Arrays.asList(new BottomTabView.TabItem(R.drawable.gird_icon_fonts)));
        layOut(bar);
        ImageView icon = ((RecyclerView) tabs.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.image_view);
        Drawable fonts = icon.getDrawable();

        // downloads run one at a time, so this one fails after the icon's
        boolean[] failed = {false};
        // This request fails like the icon's, so once failed[0] turns true the icon's result has
        // already been delivered.
        DownloadManager.getInstance().enqueue(new DownloadRequest("after", AppConstants.downloadDir, "file:///after",
                new DownloadCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        failed[0] = true;
                    }
                }));
        MediaFixture.settle(() -> failed[0]);
        // The reused row still shows the fonts icon, so the late icon result did not replace it.
        assertSame(fonts, icon.getDrawable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIndicatorBitmapKeepsItsCentreAndAFreedBackgroundIsNotDrawnAgain() {
        IndicatorView indicator = new IndicatorView(activity);
        Bitmap mark = Bitmap.createBitmap(40, 6, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        // the 20 px default bar lies at 30..50, so a 40 px one lies at 20..60
        indicator.setIndicatorBitmap(mark);
        // The indicator also gets a background 400 px wide.
        indicator.setBg(Bitmap.createBitmap(400, 6, Bitmap.Config.ARGB_8888));
        show(indicator);
        // The indicator is detached and reattached before drawing, and it must still draw
        // correctly after that round trip.
        show(new View(activity));
        show(indicator);
        Bitmap out = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(out));
        // Pixel 19 is transparent while 20 and 59 are painted, so the 40 px mark covers x 20 to
        // 59. Its centre stays at 40, the same as the 20 px bar's 30 to 50.
        assertEquals(0, Color.alpha(out.getPixel(19, 5)));
        assertTrue(Color.alpha(out.getPixel(20, 5)) > 0);
        assertTrue(Color.alpha(out.getPixel(59, 5)) > 0);
    }

    @Test
    public void aFontToDownloadShowsItsProgressUntilDone() {
        FontListAdapter adapter = new FontListAdapter();
        // Two fonts: a built-in one with no url and an online one with a url.
        adapter.setItems(Arrays.asList(new EffectBean("com.font.builtin", true, null, false),
                new EffectBean("com.font.online", false, "https://fonts.invalid/online.zip", false)));
        RecyclerView list = list(adapter);
        FontListItem builtin = (FontListItem) list.getChildAt(0);
        FontListItem online = (FontListItem) list.getChildAt(1);
        // Before any progress, only the online font shows the download icon, and its progress view
        // is visible too.
        assertEquals(View.GONE, builtin.downloadIcon.getVisibility());
        assertEquals(View.VISIBLE, online.downloadIcon.getVisibility());
        assertEquals(View.VISIBLE, online.progressView.getVisibility());

        // Any progress hides the download icon; 100 hides the progress view as well.
        online.updateProgress(40);
        assertEquals(View.GONE, online.downloadIcon.getVisibility());
        online.updateProgress(100);
        assertEquals(View.GONE, online.progressView.getVisibility());
    }

    @Test
    public void deletingAnAttachmentRemovesItFromTheList() {
        List<BitmapBean> picked = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            BitmapBean bean = new BitmapBean();
            // Only the uri is set on each bean; no file is read in this test.
            bean.uri = Uri.parse("file:///sdcard/" + name);
            picked.add(bean);
        }
        BitmapAdapter adapter = new BitmapAdapter(activity, R.layout.item_album_selected);
        adapter.setItems(picked);
        RecyclerView list = list(adapter);

        // Deleting the first row removes that bean from the same list object given to setItems, so
        // picked shrinks from two to one and keeps b.jpg.
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        assertEquals(1, picked.size());
        assertEquals("file:///sdcard/b.jpg", picked.get(0).uri.toString());
    }
}
