package com.syneno.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.db.bean.BackgroundBean;
import com.syneno.function.store.EffectBean;
import com.syneno.ui.adapter.BitmapAdapter;
import com.syneno.ui.font.ColorListAdapter;
import com.syneno.ui.font.FontListAdapter;
import com.syneno.ui.font.FontListItem;
import com.syneno.ui.view.BackgroundBarView2;
import com.syneno.ui.view.ColorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lists of the editor's bars: background colours, text colours, fonts and attachments. */
@RunWith(RobolectricTestRunner.class)
public class EditListsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(720, 1280));
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 720, view.getMeasuredHeight());
        shadowOf(Looper.getMainLooper()).idle();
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
        colorList.getChildAt(2).performClick();
        assertEquals(Arrays.asList((Object) colors[2]), calls);
        assertEquals(2, bar.getSeletcItemPosition());
        colorList.getChildAt(2).performClick();
        assertEquals(1, calls.size());

        RecyclerView tabs = bar.findViewById(R.id.recycler_view);
        tabs.getChildAt(1).performClick();
        assertEquals("pick image", calls.get(1));
    }

    @Test
    public void oneColourIsCheckedAndOnlyTheLastCellHasTheEndGap() {
        ColorListAdapter adapter = new ColorListAdapter();
        adapter.setItems(new ArrayList<>(Arrays.asList(0xFFFF0000, 0xFF00FF00, 0xFF0000FF)));
        RecyclerView list = list(adapter);
        assertTrue(((ColorView) list.getChildAt(0)).isChecked());

        adapter.select(2, list.getChildAt(2));
        assertFalse(((ColorView) list.getChildAt(0)).isChecked());
        assertTrue(((ColorView) list.getChildAt(2)).isChecked());

        adapter.setItems(new ArrayList<>(Arrays.asList(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF)));
        show(list);
        for (int i = 0; i < 4; i++) {
            int rightMargin = ((ViewGroup.MarginLayoutParams) list.getChildAt(i).getLayoutParams()).rightMargin;
            assertEquals(i == 3, rightMargin > 0);
        }
    }

    @Test
    public void aFontToDownloadShowsItsProgressUntilDone() {
        FontListAdapter adapter = new FontListAdapter();
        adapter.setItems(Arrays.asList(new EffectBean("com.font.builtin", true, null, false),
                new EffectBean("com.font.online", false, "https://fonts.invalid/online.zip", false)));
        RecyclerView list = list(adapter);
        FontListItem builtin = (FontListItem) list.getChildAt(0);
        FontListItem online = (FontListItem) list.getChildAt(1);
        assertEquals(View.GONE, builtin.downloadIcon.getVisibility());
        assertEquals(View.VISIBLE, online.downloadIcon.getVisibility());
        assertEquals(View.VISIBLE, online.progressView.getVisibility());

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
            bean.uri = Uri.parse("file:///sdcard/" + name);
            picked.add(bean);
        }
        BitmapAdapter adapter = new BitmapAdapter(activity, R.layout.item_album_selected);
        adapter.setItems(picked);
        RecyclerView list = list(adapter);

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        assertEquals(1, picked.size());
        assertEquals("file:///sdcard/b.jpg", picked.get(0).uri.toString());
    }
}
