/*
 * Tests text layers in a 720 x 720 MediaContainerView with a TextBarView below it. Both are wired
 * so that the bar's text, clear, style and font events go into the container, and selecting a text
 * layer with showPop opens the bar's input holding that text. setTextEditing(true, true) opens the
 * input for a new layer. confirm() and the cancel button close it, and a tap on a layer that is
 * already selected reopens it. The tests cover adding text, editing it, hit-testing after
 * fitToRect, the coloured-box style, and how cancel and empty text affect the layer count.
 */
package com.syneno.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.function.edit.EditableItem;
import com.syneno.function.edit.TextItem;
import com.syneno.function.edit.ui.MediaContainerView;
import com.syneno.function.edit.ui.TextBarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Text layers: added through the text bar's input, edited by tapping them, styled from the bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayerTest {
    private MediaContainerView container;
    private TextBarView bar;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new MediaContainerView(activity);
        root.addView(container, new LinearLayout.LayoutParams(720, 720));
        bar = (TextBarView) LayoutInflater.from(activity).inflate(R.layout.layout_text_bar, root, false);
        root.addView(bar);
        activity.setContentView(root);
        // wired as the collage editor wires them
        bar.setTextBarListener(new TextBarView.TextBarListener() {
            @Override
            public void onTextChanged(String text) {
                // Every confirmed text goes through addText; the tests show that this either
                // creates a layer or updates the one being edited.
                container.addText(text);
            }

            @Override
            public void onTextCleared() {
                container.addText(null);
            }

            @Override
            public void onStyleChanged(int textColor, int bgColor, int position, int style) {
                container.setTextStyle(textColor, bgColor, position, style);
            }

            @Override
            public void onFontChanged(Typeface typeface, String pkg) {
                container.setTextFont(typeface, pkg);
            }
        });
        container.setContainerListener(new MediaContainerView.ContainerListener() {
            @Override
            public void onLayerSelected(EditableItem item, boolean showPop) {
                // Type 2 is what this listener treats as a text layer; the input only opens when
                // showPop is set.
                if (item.getType() == 2 && showPop) {
                    String text = ((TextItem) item).getText();
                    // The default placeholder string is shown as an empty field, so the user never
                    // has to delete it.
                    bar.showInputPopup(activity.getString(R.string.default_string).equals(text) ? "" : text);
                }
            }

            public void onBlankClick() {
            }

            public void onTouchStart() {
            }

            public void onTouchEnd() {
            }

            public void onLayerRemoved(EditableItem item) {
            }

            public void onLayerDragStart() {
            }

            public void onLayerChanged(int action, EditableItem item) {
            }

            public void onLayerAdded(EditableItem item) {
            }
        });
        bar.init();
        shadowOf(Looper.getMainLooper()).idle();
        // Set after init and the idle, using the container's full 720 x 720 area.
        container.setBoundRect(new RectF(0, 0, 720, 720));
    }

    private void confirm(String text) {
        bar.editText.setText(text);
        // The confirm button is looked up from the input field's root view because it lives in the
        // input popup's window, not in the activity's layout.
        bar.editText.getRootView().findViewById(R.id.confirm).performClick();
        // Lets the input close and any delayed updates posted after confirm run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP 50 ms apart with no MOVE, so the container sees a tap.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void addATextThenTapItToEditIt() {
        container.setTextEditing(true, true);
        assertTrue(bar.isEditing());
        assertEquals("", bar.editText.getText().toString());
        confirm("Hello");
        assertFalse(bar.isEditing());
        assertEquals(1, container.getBeanSize());
        TextItem item = (TextItem) container.getBeans().get(0);
        assertEquals("Hello", item.getText());

        container.clearSelection();
        RectF bounds = item.getBounds();
        // With nothing selected, the first tap only selects the layer and the input stays closed;
        // the second tap on the now-selected layer opens it.
        tap(bounds.centerX(), bounds.centerY());
        assertFalse(bar.isEditing());
        tap(bounds.centerX(), bounds.centerY());
        assertTrue(bar.isEditing());
        assertEquals("Hello", bar.editText.getText().toString());
        confirm("Bye");
        assertEquals(1, container.getBeanSize());
        // The same TextItem instance now holds "Bye" and the count is still 1, so editing updates
        // the layer in place.
        assertEquals("Bye", item.getText());
    }

    @Test
    public void aTextFittedToARectIsTouchedThere() {
        container.setTextEditing(true, true);
        confirm("Hello");
        TextItem item = (TextItem) container.getBeans().get(0);
        container.clearSelection();
        // (600, 550) is the centre of the fitted rect, so the layer must be hit-tested at its new
        // place.
        item.fitToRect(new RectF(500, 500, 700, 600), 0, 0);
        tap(600, 550);
        assertTrue(item.isSelected());
    }

    @Test
    public void theStyleButtonPutsTheTextOnAColouredBox() {
        container.setTextEditing(true, true);
        confirm("Hi");
        TextItem item = (TextItem) container.getBeans().get(0);
        // Before styling, the corner of the text bitmap is transparent, so there is no box yet.
        assertEquals(Color.TRANSPARENT, item.getBitmap().getPixel(1, 1));
        bar.findViewById(R.id.text_style).performClick();
        // One press of the style button sets colour style 1.
        assertEquals(1, item.getColorStyle());
        // white was the chosen colour, so the box is white and the text black
        assertEquals(Color.WHITE, item.getBitmap().getPixel(item.getBitmap().getWidth() / 2, 2));
    }

    @Test
    public void aCancelledNewTextLeavesNoLayerButAnEditedOneStays() {
        container.setTextEditing(true, true);
        bar.editText.getRootView().findViewById(R.id.cancel).performClick();
        // Cancelling the input for a new text creates no layer.
        assertEquals(0, container.getBeanSize());

        container.setTextEditing(true, true);
        confirm("Keep");
        TextItem item = (TextItem) container.getBeans().get(0);
        // No clearSelection since the confirm, so the new layer is still selected and a single tap
        // reopens the input.
        tap(item.getBounds().centerX(), item.getBounds().centerY());
        bar.editText.getRootView().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Cancelling an edit keeps the existing layer.
        assertEquals(1, container.getBeanSize());
        tap(item.getBounds().centerX(), item.getBounds().centerY());
        confirm("");
        // Confirming an empty string removes the layer being edited.
        assertEquals(0, container.getBeanSize());
    }
}
