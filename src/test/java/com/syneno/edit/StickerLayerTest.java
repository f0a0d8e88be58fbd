/*
 * Builds a 400 x 400 MediaContainerView and a sticker bar in one activity, wired the way an editor
 * would wire them. Tapping a cell in the bar adds a layer to the container, and the container's
 * callbacks are recorded as strings in events. Synthetic touch sequences then move the layer,
 * scale it and delete it, and the layers are drawn at double size. A second test checks that
 * cancelEdit keeps only the layers that existed at the last confirmEdit.
 */
package com.syneno.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.bean.EmojiBean;
import com.syneno.function.edit.EditableItem;
import com.syneno.function.edit.ui.EmojiBarView;
import com.syneno.function.edit.ui.MediaContainerView;
import com.syneno.function.sticker.emoji.ui.bar.StickerBarListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Stickers picked in the sticker bar become layers that move, scale, get deleted, and are drawn into the saved picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerLayerTest {
    private MediaContainerView container;
    private EmojiBarView bar;
    /**
     * Callback names in the order they fired, such as "selected", "drag" and "removed"; the last
     * test reads the newest entry.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new MediaContainerView(activity);
        root.addView(container, new LinearLayout.LayoutParams(400, 400));
        bar = (EmojiBarView) LayoutInflater.from(activity).inflate(R.layout.layout_sticker_bar, root, false);
        root.addView(bar);
        activity.setContentView(root);
        // The bound rect equals the container's own 400 x 400 area, so touch coordinates and layer
        // bounds share one space.
        container.setBoundRect(new RectF(0, 0, 400, 400));
        container.setContainerListener(new MediaContainerView.ContainerListener() {
            public void onLayerSelected(EditableItem item, boolean showPop) {
                events.add("selected");
            }

            public void onBlankClick() {
                events.add("blank");
            }

            public void onTouchStart() {
            }

            public void onTouchEnd() {
            }

            public void onLayerRemoved(EditableItem item) {
                events.add("removed");
            }

            public void onLayerDragStart() {
                events.add("drag");
            }

            public void onLayerChanged(int action, EditableItem item) {
            }

            public void onLayerAdded(EditableItem item) {
                events.add("added");
            }
        });
        bar.setStickerViewListener(new StickerBarListener() {
            public void onPanelExpanded() {
                // When the panel is expanded the container is made fully touchable, and when it
                // collapses it is not.
                container.setFullTouchable(true);
            }

            public void onPanelCollapsed() {
                container.setFullTouchable(false);
            }

            public void onEmojiSelected(EmojiBean emojiBean) {
                container.addEmoji(emojiBean);
            }

            public void onClose() {
            }
        });
        bar.init();
        // The bar is opened before the tests run, so the sticker grid is visible and has laid-out
        // cells.
        bar.setExpanded(true, false);
        // Drains posted work so the grid's RecyclerView has created its children before
        // getChildAt(0) is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * DOWN, a MOVE at the midpoint, a MOVE at the end, then UP, spaced 20, 30 and 40 ms after the
     * down. When the start and end points are equal, the sequence acts as a tap.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, x1, y1, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void aPickedStickerMovesScalesIsSavedAndDeleted() {
        RecyclerView grid = bar.findViewById(R.id.sticker_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.getChildAt(0).performClick();
        assertEquals(1, container.getBeanSize());
        EditableItem sticker = container.getBeans().get(0);
        // The bounds are copied because getBounds() may return the live rect, which would change
        // along with the layer.
        RectF start = new RectF(sticker.getBounds());

        drag(start.centerX(), start.centerY(), start.centerX() + 50, start.centerY() + 30);
        // A drag that starts on the layer's centre moves it: +50 in x shifts left by 50, within 1
        // pixel.
        assertEquals(start.left + 50, sticker.getBounds().left, 1);
        assertTrue(events.contains("drag"));
        RectF handle = sticker.getScaleHandleRect();
        float cx = sticker.getBounds().centerX();
        float cy = sticker.getBounds().centerY();
        // The target lies on the same ray from the centre as the handle, 1.5 times as far. If the
        // handle is 40 px right of and below the centre, the drag ends 60 px right of and below
        // it. The width therefore grows by 1.5 and the angle is unchanged, which is why rotation
        // stays near 0.
        drag(handle.centerX(), handle.centerY(), cx + (handle.centerX() - cx) * 1.5f, cy + (handle.centerY() - cy) * 1.5f);
        assertEquals(start.width() * 1.5f, sticker.getBounds().width(), 2);
        assertEquals(0, sticker.getRotation(), 0.5f);

        // the saved picture is twice the shown size
        Bitmap saved = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(saved), 2f, 0);
        // cx and cy were read before the scale drag, so the centre is expected to stay inside the
        // sticker. At scale 2 it maps to (2cx, 2cy) in the 800 x 800 bitmap.
        assertNotEquals(Color.TRANSPARENT, saved.getPixel((int) (cx * 2), (int) (cy * 2)));
        // The corner stays transparent, showing that only the layers are painted into the target
        // bitmap.
        assertEquals(Color.TRANSPARENT, saved.getPixel(2, 2));

        RectF delete = sticker.getDeleteHandleRect();
        // A tap on the delete handle removes the layer and fires onLayerRemoved.
        drag(delete.centerX(), delete.centerY(), delete.centerX(), delete.centerY());
        assertEquals(0, container.getBeanSize());
        assertTrue(events.contains("removed"));
    }

    @Test
    public void cancelDropsTheStickersAddedSinceTheLastConfirm() {
        View first = ((RecyclerView) bar.findViewById(R.id.sticker_grid)).getChildAt(0);
        first.performClick();
        // Tapping the first cell twice gives two layers; the confirm between the taps is the point
        // that cancelEdit rolls back to.
        container.confirmEdit();
        first.performClick();
        assertEquals(2, container.getBeanSize());
        container.cancelEdit();
        assertEquals(1, container.getBeanSize());
        container.clearSelection();
        // After clearSelection, a tap at (5, 5) hits no layer, so the container reports a blank
        // click as its latest event.
        drag(5, 5, 5, 5);
        assertEquals("blank", events.get(events.size() - 1));
    }
}
