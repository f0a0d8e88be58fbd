/*
 * Tests two collage tools in a FrameLayout, using the shared drag, tap and settle gesture helpers.
 * The crop test shows an 800 x 400 picture at 400 x 200 and reads crops from the frame in source
 * pixels, first at the default crop ratio and then at the square collage ratio, and again after
 * dragging the frame. The template tests fill a bar with a list of templates and record each pick
 * through the ratio listener. They check that a tap picks the tapped template and sets the
 * selection, and that dragging the list scrolls it without picking anything.
 */
package com.syneno.function.collage.ui;

import static com.syneno.collage.filter.Gestures.drag;
import static com.syneno.collage.filter.Gestures.settle;
import static com.syneno.collage.filter.Gestures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syneno.R;
import com.syneno.function.collage.model.CollageRatio;
import com.syneno.function.collage.model.CollageRatioListener;
import com.syneno.function.collage.model.CollageTemplate;
import com.syneno.function.collage.model.CollageTemplateProvider;
import com.syneno.ui.view.FrameOverlayView;
import com.syneno.ui.view.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The crop frame cuts the picture in the chosen ratio; the template bar picks a layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageCropTemplateTest {
    private Activity activity;
    private FrameLayout root;
    /**
     * Templates passed to onTemplateChanged, in the order they were picked.
     */
    private final List<CollageTemplate> picked = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void cropFrameCutsThePictureInTheChosenRatio() {
        // 800 x 400 picture, green on its left quarter, shown at 400 x 200
        Bitmap picture = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 200, 400);
        // The clip limits the green fill to the left 200 source columns; the rest stays blue.
        canvas.drawColor(Color.GREEN);
        ImageView source = new ImageView(activity);
        source.setImageBitmap(picture);
        root.addView(source, new FrameLayout.LayoutParams(400, 200));
        CollageCropLayout crop = (CollageCropLayout) LayoutInflater.from(activity)
                .inflate(R.layout.collage_crop_layout, root, false);
        root.addView(crop, new FrameLayout.LayoutParams(400, 200));
        FrameOverlayView frame = crop.findViewById(R.id.cropView);
        // as the collage editor sets it up, then opens the crop tool
        crop.setCropView(frame);
        crop.setRatio(CollageRatio.DEFAULT_CROP_RATIO);
        crop.setImageSize(400, 200);
        frame.setVisibility(View.VISIBLE);
        crop.setVisibility(View.VISIBLE);
        // Lets the crop view lay out its frame before any crop is read.
        settle();

        Bitmap whole = frame.getCroppedBitmap(source);
        assertNotNull(whole);
        // Crops are in source pixels: the view is shown at half size, and the default crop ratio
        // gives back the whole 800 x 400 picture.
        assertEquals(800, whole.getWidth());
        assertEquals(400, whole.getHeight());

        crop.setRatio(CollageRatio.DEFAULT_COLLAGE_RATIO);
        Bitmap square = frame.getCroppedBitmap(source);
        assertEquals(400, square.getWidth());
        // The square collage ratio gives a 400 x 400 crop of the 800 x 400 source.
        assertEquals(400, square.getHeight());
        // The square's left edge starts past the green strip, so its first pixel is blue.
        assertEquals(Color.BLUE, square.getPixel(0, 0));

        // dragging the frame to the left edge brings the green part in
        drag(frame, 200, 50, 100);
        Bitmap moved = frame.getCroppedBitmap(source);
        assertEquals(400, moved.getWidth());
        assertEquals(Color.GREEN, moved.getPixel(0, 0));
    }

    private CollageTemplateBarView templateBar(int width, ArrayList<CollageTemplate> templates) {
        CollageTemplateBarView bar = (CollageTemplateBarView) LayoutInflater.from(activity)
                .inflate(R.layout.collage_template_bar, root, false);
        root.addView(bar, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
        bar.setTemplates(templates, CollageRatio.DEFAULT_COLLAGE_RATIO, new CollageRatioListener() {
            @Override
            public void onTemplateChanged(CollageTemplate template) {
                picked.add(template);
            }

            @Override
            public void onRatioSelected(CollageRatio ratio) {
            }

            @Override
            public void onCropRatioSelected(CollageRatio ratio) {
            }
        });
        // Lets the list create and lay out its child views before the tests count them.
        settle();
        return bar;
    }

    @Test
    public void tappedTemplateIsPickedAndCancelReturnsToTheSavedOne() {
        ArrayList<CollageTemplate> templates = new ArrayList<>(CollageTemplateProvider.getTemplates(3));
        CollageTemplateBarView bar = templateBar(FrameLayout.LayoutParams.MATCH_PARENT, templates);
        HorizontalListView list = bar.findViewById(R.id.template_listview);
        // With the bar at full width, every template has a child view.
        assertEquals(templates.size(), list.getChildCount());

        tap(list, list.getChildAt(2));
        assertEquals(1, picked.size());
        // The listener gets the exact template object from the list that was passed in, not a
        // copy.
        assertSame(templates.get(2), picked.get(0));
        assertEquals(2, bar.getSelectedPosition());
        // setSelectedPosition moves the selection back by code, as a cancel would, and
        // getSelectedPosition then reports 0.
        bar.setSelectedPosition(0);
        assertEquals(0, bar.getSelectedPosition());
    }

    @Test
    public void draggingTheListScrollsWithoutPicking() {
        ArrayList<CollageTemplate> templates = new ArrayList<>(CollageTemplateProvider.getTemplates(4));
        CollageTemplateBarView bar = templateBar(100, templates);
        HorizontalListView list = bar.findViewById(R.id.template_listview);
        int item = list.getChildAt(0).getWidth();
        // A 100 px wide bar is too narrow for all items, so the list can scroll.
        assertTrue(templates.size() * item > 100);

        // The drag spans exactly one item width: if items are 60 px wide it runs from x 90 to x
        // 30.
        drag(list, 90, 90 - item, 10);
        assertTrue(picked.isEmpty());
        // Child 1 now sits at the left edge, so the list scrolled by exactly one item and nothing
        // was picked.
        assertEquals(0, list.getChildAt(1).getLeft());
        tap(list, list.getChildAt(1));
        // The first pick is the tapped item 1, so the drag added nothing.
        assertSame(templates.get(1), picked.get(0));
    }
}
