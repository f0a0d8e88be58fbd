/*
 * Wires a doodle bar, a sticker top bar and a 400 by 400 doodle surface the way the collage editor
 * does, then draws synthetic strokes on the surface. The bar's listener records each enabled flag
 * it reports, and the top bar's undo and reset controls act on the surface's step count. The test
 * checks that a stroke leaves pixels near its path, that undo removes one step, and that reset
 * clears every step and the doodle bitmap.
 */
package com.syneno.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.function.edit.ui.DoodleBarView;
import com.syneno.function.edit.ui.StickerSettingTopView;
import com.syneno.function.graffiti.GraffitoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The doodle bar drives the doodle surface: strokes, undo from the top bar, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest {
    private GraffitoView graffito;
    private StickerSettingTopView top;
    /**
     * Every value passed to the bar's listener, in order; the test reads the last one.
     */
    private final List<Boolean> enabled = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        top = (StickerSettingTopView) inflater.inflate(R.layout.layout_sticker_setting_top, root, false);
        root.addView(top, new LinearLayout.LayoutParams(400, 100));
        graffito = new GraffitoView(activity);
        root.addView(graffito, new LinearLayout.LayoutParams(400, 400));
        DoodleBarView bar = (DoodleBarView) inflater.inflate(R.layout.layout_doodle_bar, root, false);
        root.addView(bar);
        activity.setContentView(root);
        // set up as the collage editor sets it up
        bar.setGraffitoView(graffito);
        bar.setHasMosaic(false);
        bar.setSaveStatus(true);
        bar.init();
        bar.setGraffitiBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        bar.setTopView(top);
        bar.setDoodleBarViewListener(enabled::add);
        // Runs the main thread work posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws a horizontal stroke at height y from x 40 to 360, moving in 20 px steps; each move's
     * time offset in ms equals its x, so the lift at 400 ms comes after the last move at 360.
     */
    private void stroke(float y) {
        long now = SystemClock.uptimeMillis();
        graffito.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, y, 0));
        for (int x = 60; x <= 360; x += 20) {
            graffito.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        graffito.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 360, y, 0));
    }

    @Test
    public void strokesAreDrawnUndoneAndReset() {
        stroke(100);
        assertEquals(1, graffito.getStepCount());
        assertEquals(Boolean.TRUE, enabled.get(enabled.size() - 1));
        assertEquals(View.VISIBLE, top.findViewById(R.id.sticker_undo).getVisibility());
        RectF area = new RectF();
        Bitmap doodle = graffito.getDoodleBitmap(area);
        assertNotNull(doodle);
        // the first brush is the first doodle emoji, stamped along the stroke
        assertNotEquals(Color.TRANSPARENT, doodle.getPixel(doodle.getWidth() / 2, doodle.getHeight() / 2));
        // The vertical centre of the drawn area must lie within 20 px of the stroke at y 100.
        assertEquals(100, area.centerY(), 20);

        // A second stroke followed by undo leaves one step; one more stroke makes two, and reset
        // then takes the count to zero, clears the bitmap, reports false to the listener and hides
        // undo.
        stroke(300);
        top.findViewById(R.id.sticker_undo).performClick();
        assertEquals(1, graffito.getStepCount());
        stroke(300);
        assertEquals(View.VISIBLE, top.findViewById(R.id.sticker_reset).getVisibility());
        top.findViewById(R.id.sticker_reset).performClick();
        assertEquals(0, graffito.getStepCount());
        assertNull(graffito.getDoodleBitmap(area));
        assertEquals(Boolean.FALSE, enabled.get(enabled.size() - 1));
        assertEquals(View.GONE, top.findViewById(R.id.sticker_undo).getVisibility());
    }
}
