/*
 * Tests the sticker refine panel on a single heart sticker. setUp stacks a top bar, a 400 x 400
 * container and the settings panel vertically, adds the sticker, and taps its edit handle. A
 * counter records that the edit listener fired, and only after that are the panel and top bar
 * wired to the container. While the panel is open, drags on the container erase the sticker's
 * bitmap pixels. The undo button and cancel restore pixels, and confirm keeps them. The
 * transparency slider writes into pixel alpha while the layer's own alpha stays 1.
 */
package com.syneno.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.bean.EditEmojiBean;
import com.syneno.bean.EmojiBean;
import com.syneno.function.edit.ui.MediaContainerView;
import com.syneno.function.edit.ui.StickerSettingTopView;
import com.syneno.function.edit.ui.StickerSettingView;
import com.syneno.ui.view.BottomTabView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A sticker's refine settings: erase with undo, keep on confirm, and transparency kept on confirm and undone by cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerSettingTest {
    private MediaContainerView container;
    private StickerSettingView setting;
    private StickerSettingTopView top;
    private EditEmojiBean sticker;
    /**
     * Counts edit-listener calls, so openSettings can check that exactly one tap opened the panel.
     */
    private int opened;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        top = (StickerSettingTopView) inflater.inflate(R.layout.layout_sticker_setting_top, root, false);
        root.addView(top, new LinearLayout.LayoutParams(400, 100));
        container = new MediaContainerView(activity);
        root.addView(container, new LinearLayout.LayoutParams(400, 400));
        setting = (StickerSettingView) inflater.inflate(R.layout.layout_sticker_setting, root, false);
        root.addView(setting);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The bound rect starts 100 px down, matching the container's place under the 100 px top
        // bar in the vertical layout.
        container.setBoundRect(new RectF(0, 100, 400, 500));
        container.setStickerEditListener(() -> opened++);
        container.addEmoji(new EmojiBean("com.syneno.plugins.sticker.inside.emoji", "stickers/emoji/heart.png", false));
        sticker = (EditEmojiBean) container.getBeans().get(0);
        openSettings();
        // Wired after openSettings, as in the order the panel is opened in the second test as
        // well.
        setting.setEditStickerView(container);
        setting.setTopView(top);
    }

    private void openSettings() {
        // the handle on the sticker's top right corner
        int before = opened;
        RectF edit = sticker.getEditRect();
        drag(container, edit.centerX(), edit.centerY(), edit.centerX(), edit.centerY());
        // Exactly one more call means the tap hit the edit handle and was not taken as a move.
        assertEquals(before + 1, opened);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void eraseAcrossTheMiddle() {
        RectF b = sticker.getBounds();
        // A horizontal stroke through the bounds' vertical centre, from the left edge to the right
        // edge.
        drag(container, b.left, b.centerY(), b.right, b.centerY());
    }

    private int middleAlpha() {
        // Reads bitmap pixel (32, 32), the point the tests treat as the sticker's middle, which
        // the stroke above passes over.
        return Color.alpha(sticker.getBitmap().getPixel(32, 32));
    }

    @Test
    public void erasingIsUndoneFromTheTopBarAndKeptOnConfirm() {
        assertEquals(255, middleAlpha());
        eraseAcrossTheMiddle();
        // While the panel is open the stroke erases pixels instead of moving the sticker: alpha
        // goes from 255 to 0.
        assertEquals(0, middleAlpha());
        assertEquals(View.VISIBLE, top.findViewById(R.id.sticker_undo).getVisibility());
        top.findViewById(R.id.sticker_undo).performClick();
        assertEquals(255, middleAlpha());

        eraseAcrossTheMiddle();
        setting.confirm();
        assertEquals(View.GONE, top.getVisibility());
        // After confirm the top bar is hidden and the erased pixels stay.
        assertEquals(0, middleAlpha());
        // outside the settings a drag moves the sticker and paints nothing
        float left = sticker.getBounds().left;
        RectF b = sticker.getBounds();
        drag(container, b.centerX() - 20, b.top + 5, b.centerX() + 20, b.top + 5);
        // The drag runs 40 px along b.top + 5, so it moves the sticker by 40 px (within 1 px) and
        // does not erase.
        assertEquals(left + 40, sticker.getBounds().left, 1);
    }

    private void dragAlpha(boolean toOpaque) {
        ((BottomTabView) setting.findViewById(R.id.tab_layout)).onItemClick(null, null, 2, 2);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.adjust_layout).getVisibility());
        // Lets the slider be laid out so that getWidth() is non-zero.
        shadowOf(Looper.getMainLooper()).idle();
        View alpha = setting.findViewById(R.id.seekbar_alpha);
        // The slider's left end (x 0) gives full opacity and its last pixel gives full
        // transparency.
        float x = toOpaque ? 0 : alpha.getWidth() - 1;
        drag(alpha, x, 10, x, 10);
    }

    @Test
    public void transparencyIsKeptOnConfirmAndUndoneByCancel() {
        dragAlpha(false);
        assertEquals(1f, sticker.getAlpha(), 0.001f);
        // Transparency goes into the bitmap's pixels: the layer alpha stays 1 while the sampled
        // pixel drops to alpha 0.
        assertEquals(0, middleAlpha());
        setting.confirm();
        assertEquals(1f, sticker.getAlpha(), 0.001f);

        openSettings();
        // The panel is shown again and gets the top bar again after the earlier confirm, before
        // the slider is used.
        setting.setVisibility(View.VISIBLE);
        setting.setTopView(top);
        dragAlpha(true);
        assertEquals(255, middleAlpha());
        setting.cancel();
        assertEquals(1f, sticker.getAlpha(), 0.001f);
        // Cancel restores the confirmed transparent pixels, not the opaque preview, and the layer
        // alpha is still 1.
        assertEquals(0, middleAlpha());
    }
}
