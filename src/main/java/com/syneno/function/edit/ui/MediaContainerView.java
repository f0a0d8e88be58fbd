/*
 * Draws and edits the layers laid over a picture: stickers, text and picture layers kept in beans
 * and drawn in list order, with a frame and handles around the selected one. A down picks the
 * gesture. A handle of the selected layer deletes it, scales and rotates it, or opens the sticker
 * settings; anywhere else the topmost layer under the finger is selected and dragged. While the
 * settings are open, touches instead paint strokes in the selected sticker's bitmap pixels.
 * committed is the layer list as of the last confirmEdit, and cancelEdit puts beans back to it;
 * setBoundRect remaps every layer whenever the picture's screen rect changes.
 */
package com.syneno.function.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syneno.R;
import com.syneno.bean.EditEmojiBean;
import com.syneno.bean.EmojiBean;
import com.syneno.function.camera.filter.GPUImageFilterTools;
import com.syneno.function.edit.BitmapItem;
import com.syneno.function.edit.EditableItem;
import com.syneno.function.edit.TextItem;
import com.syneno.function.filter.FilterAdjustItem;
import com.syneno.function.sticker.StickerEditor;
import com.syneno.function.sticker.emoji.ui.StickerEditPanel;
import com.syneno.function.sticker.emoji.ui.edit.StickerEditCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Holds the layers over the picture: stickers, text and picture layers. A tap selects a layer, a
 * drag moves it, the corner handles delete it, scale and rotate it, and open a sticker's refine
 * settings. While those settings are open the current sticker is painted on instead. Layers are
 * kept in view coordinates; the bound rect is where the picture lies on screen.
 */
public class MediaContainerView extends View implements StickerEditor {

    /**
     * Receives selection, touch and layer list events; every call is skipped while no listener is
     * set.
     */
    public interface ContainerListener {
        /**
         * @param showPop true when the tap was on the layer that was already selected
         */
        void onLayerSelected(EditableItem item, boolean showPop);

        /**
         * Sent on a tap that hit no layer while the view takes every touch.
         */
        void onBlankClick();

        /**
         * Sent on a down that selects a layer or misses them all, outside the settings; a handle
         * touch gets no onTouchStart.
         */
        void onTouchStart();

        /**
         * Sent on every up or cancel outside the settings, handle touches included, so it can come
         * without a matching onTouchStart.
         */
        void onTouchEnd();

        /**
         * cancelEdit also sends this for each uncommitted layer it drops, without a matching
         * onLayerChanged.
         */
        void onLayerRemoved(EditableItem item);

        /**
         * Sent once per gesture, when a move first goes past the 8 px slop.
         */
        void onLayerDragStart();

        /**
         * @param action 1 a layer was added, 2 one was removed
         */
        void onLayerChanged(int action, EditableItem item);

        /**
         * Sent after the new layer is selected and before onLayerChanged(1, item).
         */
        void onLayerAdded(EditableItem item);
    }

    /**
     * Gesture kinds chosen on the down: NONE for a miss, MOVE drags the selected layer, SCALE
     * passes the handle's travel to transformByPoints, PAINT strokes a sticker, and HANDLED marks
     * a down that already did all its work, so later moves do nothing and the up is no tap.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_SCALE = 2;
    private static final int TOUCH_PAINT = 3;
    private static final int TOUCH_HANDLED = 4;

    /**
     * Drawing order: later layers draw above earlier ones and are hit first.
     */
    private LinkedList<EditableItem> beans = new LinkedList<>();
    /**
     * Restored by cancelEdit; addBitmap and removeStickerPackage also change it directly, so those
     * changes outlast a cancel.
     */
    private LinkedList<EditableItem> committed = new LinkedList<>();
    /**
     * The selected layer or null; only it gets handles, and the text style, adjust, rotate and
     * sticker calls act on it alone.
     */
    private EditableItem current;
    private ContainerListener listener;
    private StickerEditCallback stickerEditListener;
    private StickerEditPanel.StickerEditListener settingListener;
    /**
     * Picture rect in screen coordinates with this view's translation removed; while it is empty,
     * getRect falls back to the whole view.
     */
    private final RectF boundRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * While false, every touch is refused.
     */
    private boolean touchable = true;
    private boolean fullTouchable;
    private boolean textEditing;
    private int touchMode;
    /**
     * Whether the down hit the layer that was already selected; reported as showPop when the
     * gesture ends as a tap.
     */
    private boolean wasSelected;
    /**
     * Set once a move goes past the slop or a scale starts; a dragged move gesture is not reported
     * as a tap.
     */
    private boolean dragged;
    /**
     * Previous touch position in view coordinates; each move applies only the difference from it.
     */
    private float lastX;
    private float lastY;
    // Text style for new text layers, as last chosen in the text bar.
    private int textColor = Color.WHITE;
    private int textBgColor = Color.TRANSPARENT;
    private int textStyle;
    private int textColorPosition;
    private Typeface textTypeface;
    private String textFont;
    // Sticker refine settings.
    private boolean settingMode;
    /**
     * settingMode is true while the sticker settings are open, from a touch on the edit handle
     * until commit or clearAll.
     */
    private boolean canPaint;
    private int paintMode;
    /**
     * The current layer is then drawn from getBitmap(false, false) in place of getBitmap().
     */
    private boolean showSrc;
    /**
     * Every down clears it, so the brush preview goes away once the user touches.
     */
    private boolean drawPaintWidthCircle;
    // Freestyle picture layers.
    private int roundProgress;
    /**
     * Like roundProgress, one value for every picture layer, not one per layer.
     */
    private int distanceProgress;
    private boolean showBorder;
    private GPUImageFilter adjustFilter;
    private GPUImageFilterTools.FilterAdjuster adjuster;
    /**
     * The selected layer's bitmap from when adjust mode opened; while it is set, leaving adjust
     * mode puts that bitmap back.
     */
    private Bitmap adjustBackup;

    public MediaContainerView(Context context) {
        this(context, null);
    }

    public MediaContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainerListener(ContainerListener listener) {
        this.listener = listener;
    }

    public void setStickerEditListener(StickerEditCallback listener) {
        stickerEditListener = listener;
    }

    public LinkedList<EditableItem> getBeans() {
        return beans;
    }

    public void setBeans(LinkedList<EditableItem> beans) {
        // Both lists are copies, so adds here leave the caller's list alone and the first
        // cancelEdit returns to exactly these layers.
        this.beans = new LinkedList<>(beans);
        committed = new LinkedList<>(beans);
        invalidate();
    }

    public int getBeanSize() {
        return beans.size();
    }

    /**
     * The picture layers' source hashes, which key their adjustments.
     */
    public List<Integer> getOriginalBitmapHashCode() {
        List<Integer> keys = new ArrayList<>();
        for (EditableItem item : beans) {
            // Stickers are BitmapItems too, so they are left out by name.
            if (item instanceof BitmapItem && !(item instanceof EditEmojiBean)) {
                keys.add(item.getOriginalHashCode());
            }
        }
        return keys;
    }

    public int getCurrentOriginalBitmapHashCode() {
        // 0 when nothing is selected.
        return current != null ? current.getOriginalHashCode() : 0;
    }

    /**
     * Puts a new source into the selected picture layer and returns the layer's index, or -1.
     */
    public int replaceCurrent(Bitmap bitmap) {
        if (!(current instanceof BitmapItem)) {
            return -1;
        }
        ((BitmapItem) current).setBitmap(bitmap, true);
        invalidate();
        return beans.indexOf(current);
    }

    /**
     * Layers follow the picture when it moves or changes size. The rect is kept without this
     * view's translation, which the picture shares while the top bar slides.
     *
     * @param rect where the picture lies, in screen coordinates
     */
    public void setBoundRect(RectF rect) {
        if (rect == null) {
            return;
        }
        // A copy, so the offset below leaves the caller's rect unchanged.
        rect = new RectF(rect);
        // getRect adds the translation back, so the stored rect stays put while the view only
        // slides.
        rect.offset(-getTranslationX(), -getTranslationY());
        // The first rect is only stored. A later, different one maps every layer from the old rect
        // to the new one; for example, going from 0,0,100,100 to 0,0,200,200 doubles each layer's
        // bounds and their distance from the origin.
        if (!boundRect.isEmpty() && !boundRect.equals(rect)) {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(boundRect, rect, Matrix.ScaleToFit.FILL);
            for (EditableItem item : beans) {
                RectF moved = new RectF();
                matrix.mapRect(moved, item.getBounds());
                // Text keeps its size and only has its center moved, while other layers are refit
                // to the mapped bounds and so scale with the picture.
                if (item instanceof TextItem) {
                    item.moveBy(moved.centerX() - item.getBounds().centerX(), moved.centerY() - item.getBounds().centerY());
                } else {
                    item.fitToRect(moved, 0, 0);
                }
            }
        }
        boundRect.set(rect);
        invalidate();
    }

    /**
     * The picture's rect in this view's coordinates, or the whole view before a bound rect is set.
     */
    public RectF getRect() {
        if (boundRect.isEmpty()) {
            return new RectF(0, 0, getWidth(), getHeight());
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF rect = new RectF(boundRect);
        // boundRect plus the translation is the current screen rect, and taking away the view's
        // screen position turns it into view coordinates.
        rect.offset(getTranslationX() - location[0], getTranslationY() - location[1]);
        return rect;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * true takes every touch, so a tap beside the layers is a blank click; false lets such touches
     * through to the views below.
     */
    public void setFullTouchable(boolean fullTouchable) {
        this.fullTouchable = fullTouchable;
    }

    /**
     * @param addNew with editing, adds a text layer holding the placeholder text and selects it
     */
    public void setTextEditing(boolean editing, boolean addNew) {
        textEditing = editing;
        if (editing && addNew) {
            // addTextItem selects the new layer, with the placeholder string as its text.
            addTextItem(getResources().getString(R.string.default_string));
            if (listener != null) {
                // showPop is true because add has already selected the layer.
                listener.onLayerSelected(current, true);
            }
        } else if (!editing) {
            // Leaving editing turns it off on every text layer, not only the selected one.
            for (EditableItem item : beans) {
                if (item instanceof TextItem) {
                    ((TextItem) item).setEditing(false);
                }
            }
        }
        invalidate();
    }

    public void clearSelection() {
        select(null);
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    private void select(EditableItem item) {
        // Only text and picture layers carry a selected flag; current is set even for a null item
        // or another kind.
        for (EditableItem bean : beans) {
            if (bean instanceof TextItem) {
                ((TextItem) bean).setSelected(bean == item);
            } else if (bean instanceof BitmapItem) {
                ((BitmapItem) bean).setSelected(bean == item);
            }
        }
        current = item;
    }

    private void add(EditableItem item) {
        beans.add(item);
        select(item);
        if (listener != null) {
            // Listeners hear of the layer after it is selected.
            listener.onLayerAdded(item);
            listener.onLayerChanged(1, item);
        }
        invalidate();
    }

    private void remove(EditableItem item) {
        beans.remove(item);
        // The delete handle removes the selected layer, so the selection goes with it.
        if (current == item) {
            current = null;
        }
        if (listener != null) {
            listener.onLayerRemoved(item);
            listener.onLayerChanged(2, item);
        }
        invalidate();
    }

    /**
     * Adds a picture layer, such as a finished doodle, and keeps it through a later cancelEdit.
     *
     * @param rect where it lies, in screen coordinates
     */
    public void addBitmap(Bitmap bitmap, RectF rect) {
        // Screen rect to view coordinates by subtracting this view's screen position.
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF bounds = new RectF(rect);
        bounds.offset(-location[0], -location[1]);
        BitmapItem item = new BitmapItem(bitmap, bounds);
        add(item);
        // Also put in committed, so cancelEdit keeps it.
        committed.add(item);
    }

    /**
     * Adds a sticker in the middle of the picture, a third of its width wide.
     */
    public void addEmoji(EmojiBean emoji) {
        Bitmap bitmap;
        // A failed read or decode only skips the sticker.
        try (InputStream in = getContext().getAssets().open(emoji.getPath())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            return;
        }
        RectF rect = getRect();
        // Example: a 900 px wide picture gives a sticker 300 px wide, and a 200 x 100 bitmap makes
        // it 150 px high, centered on the picture.
        float width = rect.width() / 3;
        float height = width * bitmap.getHeight() / bitmap.getWidth();
        add(new EditEmojiBean(emoji, bitmap, new RectF(rect.centerX() - width / 2, rect.centerY() - height / 2,
                rect.centerX() + width / 2, rect.centerY() + height / 2)));
    }

    private TextItem addTextItem(String text) {
        RectF rect = getRect();
        TextItem item = new TextItem(text, rect.centerX(), rect.centerY(), textColor);
        // Colors and color style are applied only when they differ from the defaults; the
        // constructor already received the text color.
        if (textStyle != 0 || textBgColor != Color.TRANSPARENT) {
            item.setColors(textColor, textBgColor);
            item.setColorStyle(textStyle);
        }
        item.setZOrder(textColorPosition);
        if (textTypeface != null) {
            item.setFont(textTypeface, textFont);
        }
        add(item);
        return item;
    }

    /**
     * Text typed in the text bar goes into the selected text layer, or a new one. Empty text
     * removes the selected text layer; null, a cancelled input, removes it only while it still
     * holds the placeholder.
     */
    public void addText(String text) {
        TextItem item = current instanceof TextItem ? (TextItem) current : null;
        if (item != null) {
            item.setEditing(false);
        }
        if (TextUtils.isEmpty(text)) {
            // Example: clearing the text passes "" and removes the layer; a cancelled input passes
            // null and removes it only when its text still equals the placeholder, so a cancelled
            // new layer goes away but an edited one stays.
            if (item != null && (text != null || getResources().getString(R.string.default_string).equals(item.getText()))) {
                remove(item);
            }
        } else if (item != null) {
            item.setText(text);
        } else {
            addTextItem(text);
        }
        invalidate();
    }

    /**
     * Styles the selected text layer and any new one.
     *
     * @param position the color's place in the text bar, kept as the layer's z order; -1 keeps it
     */
    public void setTextStyle(int textColor, int bgColor, int position, int styleIndex) {
        this.textColor = textColor;
        textBgColor = bgColor;
        textStyle = styleIndex;
        if (position >= 0) {
            textColorPosition = position;
        }
        if (current instanceof TextItem) {
            TextItem item = (TextItem) current;
            item.setColors(textColor, bgColor);
            item.setColorStyle(styleIndex);
            item.setZOrder(position);
            invalidate();
        }
    }

    public void setTextFont(Typeface typeface, String fontName) {
        textTypeface = typeface;
        textFont = fontName;
        if (current instanceof TextItem) {
            ((TextItem) current).setFont(typeface, fontName);
            invalidate();
        }
    }

    /**
     * Drops the layers added, and brings back those removed, since the last confirmEdit.
     */
    public void cancelEdit() {
        // Each layer being dropped is reported before the list is replaced; restored layers get no
        // callback.
        for (EditableItem item : beans) {
            if (!committed.contains(item) && listener != null) {
                listener.onLayerRemoved(item);
            }
        }
        beans = new LinkedList<>(committed);
        // A selection that was dropped is cleared.
        if (!beans.contains(current)) {
            current = null;
        }
        invalidate();
    }

    public void confirmEdit() {
        // Copies the list, not the layers, so changes made inside a layer are not undone by
        // cancelEdit.
        committed = new LinkedList<>(beans);
    }

    /**
     * Ends any selection and text editing, so the layers are saved as they look.
     */
    public void prepareForSave() {
        setTextEditing(false, false);
        clearSelection();
    }

    public void removeStickerPackage(String packageName) {
        // Loops over a copy because remove changes beans.
        for (EditableItem item : new ArrayList<>(beans)) {
            if (item instanceof EditEmojiBean && ((EditEmojiBean) item).getEmojiBean() != null
                    && packageName != null && packageName.equals(((EditEmojiBean) item).getEmojiBean().getPackageName())) {
                // Dropped from committed too, so a cancel cannot bring it back.
                committed.remove(item);
                remove(item);
            }
        }
    }

    public void release() {
        // Every layer is recycled and both lists are emptied, so neither a cancel nor a later draw
        // can bring the layers back.
        for (EditableItem item : beans) {
            item.recycle();
        }
        beans.clear();
        committed.clear();
        current = null;
    }

    // Freestyle picture layers.

    /**
     * Turns the selected layer clockwise.
     */
    public void rotate(float degrees) {
        if (current != null) {
            // The sign is reversed here, so callers pass clockwise degrees.
            current.rotateBy(-degrees);
            invalidate();
        }
    }

    /**
     * true mirrors the selected picture layer, false turns it upside down.
     */
    public void flip(boolean horizontal) {
        if (current instanceof BitmapItem) {
            ((BitmapItem) current).flip(horizontal);
            invalidate();
        }
    }

    /**
     * Corner rounding of picture layers, 0 to 100 (a circle's worth).
     */
    public void setRoundProgress(int progress) {
        roundProgress = progress;
        invalidate();
    }

    /**
     * White frame of picture layers, 0 to 100 (a tenth of the layer's shorter side).
     */
    public void setDistanceProgress(int progress) {
        distanceProgress = progress;
        invalidate();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    /**
     * Entering keeps the selected layer's look; leaving without saveAdjust brings it back.
     */
    public void setAdjustMode(boolean adjustMode) {
        if (!(current instanceof BitmapItem)) {
            return;
        }
        if (adjustMode) {
            // Only the reference is kept; setFilterValue sets a newly filtered bitmap on the layer
            // each time, so leaving can put this one back.
            adjustBackup = current.getBitmap();
        } else if (adjustBackup != null) {
            ((BitmapItem) current).setBitmap(adjustBackup, false);
            adjustBackup = null;
            invalidate();
        }
        // Both ways the slider is idle until setAdjustItems builds a new adjuster.
        adjuster = null;
    }

    /**
     * The adjustments of the selected layer, item being the one the slider steers.
     */
    public void setAdjustItems(List<FilterAdjustItem> items, FilterAdjustItem item) {
        adjustFilter = GPUImageFilterTools.INSTANCE.createFilterGroup(items, item);
        adjuster = new GPUImageFilterTools.FilterAdjuster(adjustFilter);
        adjuster.initialize();
    }

    public void setFilterValue(int value) {
        if (adjuster == null || !(current instanceof BitmapItem)) {
            return;
        }
        adjuster.adjust(value);
        // Filtering starts from getBitmap(false, false) each time, not from the last result, so
        // moving the slider back and forth does not stack the effect.
        Bitmap source = current.getBitmap(false, false);
        ((BitmapItem) current).setBitmap(new GPUImage(getContext()).getExternalBitmapWithFilterApplied(source, adjustFilter), false);
        invalidate();
    }

    public void saveAdjust() {
        // With the backup dropped, the next setAdjustMode(false) keeps the filtered bitmap.
        adjustBackup = null;
        adjuster = null;
    }

    /**
     * Every picture layer shows its unfiltered source again.
     */
    public void clearFilter() {
        for (EditableItem item : beans) {
            // Stickers are left out, since they are BitmapItems too.
            if (item instanceof BitmapItem && !(item instanceof EditEmojiBean)) {
                ((BitmapItem) item).setBitmap(item.getBitmap(false, false), false);
            }
        }
        invalidate();
    }

    // Sticker refine settings (StickerEditor).

    private EditEmojiBean currentEmoji() {
        return current instanceof EditEmojiBean ? (EditEmojiBean) current : null;
    }

    @Override
    public void setStickerEditSettingListener(StickerEditPanel.StickerEditListener listener) {
        settingListener = listener;
    }

    @Override
    public EditableItem getCurrentBean() {
        return currentEmoji();
    }

    @Override
    public void undo() {
        if (currentEmoji() != null) {
            currentEmoji().undoStroke();
            invalidate();
        }
    }

    /**
     * Resets the current sticker's saturation and transparency.
     */
    @Override
    public void resetAdjust() {
        if (currentEmoji() != null) {
            currentEmoji().resetAdjust();
            invalidate();
        }
    }

    /**
     * Goes back to the current sticker's last adjust undo point.
     */
    @Override
    public void undoAdjust() {
        if (currentEmoji() != null) {
            currentEmoji().undoAdjust();
            invalidate();
        }
    }

    /**
     * Closes the settings and gives every sticker back its look from before they opened.
     */
    @Override
    public void commit() {
        for (EditableItem item : beans) {
            if (item instanceof EditEmojiBean) {
                ((EditEmojiBean) item).revert();
            }
        }
        // The alpha and saturation sliders stop changing stickers from here, since both check
        // settingMode.
        settingMode = false;
        invalidate();
    }

    /**
     * Closes the settings keeping every sticker's new look.
     */
    @Override
    public void clearAll() {
        for (EditableItem item : beans) {
            if (item instanceof EditEmojiBean) {
                ((EditEmojiBean) item).keep();
            }
        }
        settingMode = false;
        invalidate();
    }

    @Override
    public void setShowSrc(boolean show) {
        showSrc = show;
        invalidate();
    }

    /**
     * Transparency of the current sticker in percent. Like the saturation, it only changes while
     * the settings are open, so resetting the panel's sliders after they close keeps the result.
     */
    @Override
    public void setAlpha(int alpha) {
        if (settingMode && currentEmoji() != null) {
            // Percent to a fraction: 50 becomes 0.5.
            currentEmoji().setAlpha(alpha / 100f);
            invalidate();
        }
    }

    @Override
    public void setSaturation(float saturation) {
        if (settingMode && currentEmoji() != null) {
            currentEmoji().setSaturation(saturation);
            invalidate();
        }
    }

    @Override
    public void saveAdjustStep() {
        if (currentEmoji() != null) {
            currentEmoji().saveAdjust();
        }
    }

    /**
     * 0 erases the sticker, 1 restores it.
     */
    @Override
    public void setPaintMode(int paintMode) {
        this.paintMode = paintMode;
    }

    @Override
    public void setPaintStyle(int paintStyle) {
        if (currentEmoji() != null) {
            currentEmoji().setPaintStyle(paintStyle);
        }
    }

    /**
     * Brush width in slider units, see EditEmojiBean.getPaintWidth.
     */
    @Override
    public void setStrokeWidth(float strokeWidth) {
        if (currentEmoji() != null) {
            // The width is truncated to a whole number.
            currentEmoji().setPaintWidth((int) strokeWidth);
            invalidate();
        }
    }

    @Override
    public void setDrawPaintWidthCircle(boolean drawPaintWidthCircle) {
        this.drawPaintWidthCircle = drawPaintWidthCircle;
        invalidate();
    }

    @Override
    public void show() {
        if (currentEmoji() != null) {
            currentEmoji().showStrokes();
            invalidate();
        }
    }

    @Override
    public void hide() {
        if (currentEmoji() != null) {
            currentEmoji().hideStrokes();
            invalidate();
        }
    }

    /**
     * While the settings are open, false stops touches from painting, as on the adjust tab.
     */
    @Override
    public void setCanPaint(boolean canPaint) {
        this.canPaint = canPaint;
    }

    // Touch.

    /**
     * The point in the layer's unrotated frame.
     */
    private float[] toItem(EditableItem item, float x, float y) {
        // Hit and handle rects are in the layer's unrotated frame, so touches are brought into it
        // with the inverse of the layer's rotation.
        Matrix inverse = new Matrix();
        item.getRotationMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    private EditableItem findItem(float x, float y) {
        // Topmost first, matching draw order, so the visible layer wins an overlap.
        for (int i = beans.size() - 1; i >= 0; i--) {
            float[] p = toItem(beans.get(i), x, y);
            if (beans.get(i).getHitRect().contains(p[0], p[1])) {
                return beans.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!onDown(x, y)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the drag starts, lastX and lastY stay at the down point, so this measures
                // the total travel from the down; within 8 view pixels the gesture can still end
                // as a tap.
                if (touchMode == TOUCH_MOVE && current != null && (dragged || Math.hypot(x - lastX, y - lastY) > 8)) {
                    if (!dragged && listener != null) {
                        listener.onLayerDragStart();
                    }
                    dragged = true;
                    current.moveBy(x - lastX, y - lastY);
                } else if (touchMode == TOUCH_SCALE && current != null) {
                    dragged = true;
                    // The handle's previous and new positions go to the layer together.
                    current.transformByPoints(lastX, lastY, x, y);
                } else if (touchMode == TOUCH_PAINT && currentEmoji() != null) {
                    // Stroke points are mapped into the sticker bitmap's pixels through the
                    // inverse of its draw matrix.
                    float[] p = toBitmap(currentEmoji(), x, y);
                    currentEmoji().continueStroke(p[0], p[1]);
                } else {
                    // Nothing applies, such as a move still inside the slop; the touch stays
                    // claimed, but the last position and the drawing stay as they are.
                    return true;
                }
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real up can be a tap; a cancel still ends the gesture.
                onUp(event.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    private boolean onDown(float x, float y) {
        lastX = x;
        lastY = y;
        dragged = false;
        // Hides the brush-size preview once the user touches.
        drawPaintWidthCircle = false;
        touchMode = TOUCH_NONE;
        // Handles are tested before layers, so a handle that reaches over another layer still
        // wins; while the settings are open, handles do nothing.
        if (current != null && !settingMode) {
            float[] p = toItem(current, x, y);
            if (current.getDeleteHandleRect().contains(p[0], p[1])) {
                touchMode = TOUCH_HANDLED;
                // The layer is already gone; HANDLED keeps the later moves idle and the up from
                // being a tap.
                remove(current);
                return true;
            }
            if (current.getScaleHandleRect().contains(p[0], p[1])) {
                touchMode = TOUCH_SCALE;
                return true;
            }
            // The edit rect opens the settings only when a sticker edit callback is set.
            if (current.getEditRect().contains(p[0], p[1]) && stickerEditListener != null) {
                touchMode = TOUCH_HANDLED;
                settingMode = true;
                stickerEditListener.onOpenStickerSetting();
                // An open panel shows this sticker's own values.
                if (settingListener != null) {
                    settingListener.onBeanChanged(current);
                }
                return true;
            }
        }
        EditableItem hit = findItem(x, y);
        if (settingMode) {
            // In the settings a touch on the sticker paints; one on another sticker makes it the
            // one being refined.
            if (hit instanceof EditEmojiBean && hit != current) {
                select(hit);
                if (settingListener != null) {
                    settingListener.onBeanChanged(hit);
                }
            } else if (canPaint && currentEmoji() != null) {
                touchMode = TOUCH_PAINT;
                float[] p = toBitmap(currentEmoji(), x, y);
                currentEmoji().startStroke(paintMode, p[0], p[1]);
            }
            invalidate();
            return true;
        }
        // A miss with fullTouchable off refuses the gesture, so the touch passes to the views
        // below.
        if (hit == null && !fullTouchable) {
            return false;
        }
        if (listener != null) {
            listener.onTouchStart();
        }
        // Read before select changes current.
        wasSelected = hit != null && hit == current;
        select(hit);
        // A miss with fullTouchable on selects nothing, which clears any selection, and is later
        // reported as a blank click.
        touchMode = hit != null ? TOUCH_MOVE : TOUCH_NONE;
        invalidate();
        return true;
    }

    private void onUp(boolean tap) {
        // One report per finished stroke, on up or cancel.
        if (touchMode == TOUCH_PAINT && settingListener != null) {
            settingListener.onStrokeAdded();
        } else if (!settingMode && listener != null) {
            // A move gesture that never dragged counts as a tap on its layer; a touch that began
            // on a handle is never a tap.
            if (tap && !dragged && touchMode == TOUCH_MOVE) {
                listener.onLayerSelected(current, wasSelected);
            } else if (tap && touchMode == TOUCH_NONE) {
                listener.onBlankClick();
            }
            listener.onTouchEnd();
        }
        touchMode = TOUCH_NONE;
        invalidate();
    }

    /**
     * The point in the sticker's bitmap pixels.
     */
    private float[] toBitmap(EditEmojiBean item, float x, float y) {
        Matrix inverse = new Matrix();
        item.getDrawMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    // Drawing.

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Handles are drawn right after their layer, so layers above the selected one draw over
        // its handles.
        for (EditableItem item : beans) {
            drawItem(canvas, item);
            if (item == current) {
                drawHandles(canvas, item);
            }
        }
    }

    /**
     * Draws the layers, without handles, onto an output canvas whose origin is the picture's top
     * left.
     *
     * @param scale output pixels per screen pixel
     * @param flags not read; callers pass 0
     */
    public void draw(Canvas canvas, float scale, int flags) {
        // Example: scale 2 and the picture at (100, 50) in this view put a layer point at (150,
        // 80) at (100, 60) on the output.
        RectF rect = getRect();
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-rect.left, -rect.top);
        for (EditableItem item : beans) {
            drawItem(canvas, item);
        }
        canvas.restore();
    }

    private void drawItem(Canvas canvas, EditableItem item) {
        if (item instanceof BitmapItem) {
            BitmapItem bitmapItem = (BitmapItem) item;
            // With showSrc, the selected layer is drawn from getBitmap(false, false).
            Bitmap bitmap = showSrc && item == current ? item.getBitmap(false, false) : item.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            boolean picture = !(item instanceof EditEmojiBean);
            canvas.save();
            // Stickers never get the frame, and picture layers get it only when either setting is
            // above 0.
            if (picture && (roundProgress > 0 || distanceProgress > 0)) {
                // Freestyle frame: a white rounded card under the picture, inset by the frame.
                RectF bounds = item.getBounds();
                float side = Math.min(bounds.width(), bounds.height());
                // Example: a 400 x 300 layer has a shorter side of 300, so rounding 100 gives a
                // 150 radius and frame 100 gives a 30 px inset.
                float radius = side / 2 * roundProgress / 100f;
                float frame = side / 10 * distanceProgress / 100f;
                // The card and the clip are drawn in the layer's rotated frame; concatenating the
                // inverse then undoes that rotation for the bitmap draw, while the clip stays
                // where it was set.
                canvas.concat(item.getRotationMatrix());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(bounds, radius, radius, paint);
                RectF inner = new RectF(bounds);
                inner.inset(frame, frame);
                Path clip = new Path();
                clip.addRoundRect(inner, radius, radius, Path.Direction.CW);
                canvas.clipPath(clip);
                canvas.concat(invert(item.getRotationMatrix()));
            }
            canvas.drawBitmap(bitmap, bitmapItem.getDrawMatrix(), bitmapPaint);
            canvas.restore();
        } else if (item.getBitmap() != null) {
            canvas.save();
            canvas.concat(item.getRotationMatrix());
            canvas.drawBitmap(item.getBitmap(), null, item.getBounds(), bitmapPaint);
            canvas.restore();
        }
    }

    private static Matrix invert(Matrix matrix) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        return inverse;
    }

    private void drawHandles(Canvas canvas, EditableItem item) {
        canvas.save();
        canvas.concat(item.getRotationMatrix());
        paint.setStyle(Paint.Style.STROKE);
        // 2 dp wide on any screen density.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(showBorder ? getResources().getColor(R.color.accent_color) : Color.WHITE);
        canvas.drawRect(item.getBounds(), paint);
        // Handles are hidden while the settings are open and while showBorder is set; showBorder
        // also switches the frame to the accent color.
        if (!settingMode && !showBorder) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            drawHandle(canvas, item.getDeleteHandleRect());
            paint.setColor(getResources().getColor(R.color.accent_color));
            drawHandle(canvas, item.getScaleHandleRect());
            // The edit handle uses the scale handle's color.
            drawHandle(canvas, item.getEditRect());
        }
        if (settingMode && drawPaintWidthCircle && currentEmoji() != null) {
            EditEmojiBean emoji = currentEmoji();
            // Brush width as a share of the sticker width: width 100 on a 400 px wide sticker
            // gives a radius of 100 px.
            float radius = emoji.getPaintWidth() / 400f * emoji.getBounds().width();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(emoji.getBounds().centerX(), emoji.getBounds().centerY(), radius, paint);
        }
        canvas.restore();
    }

    private void drawHandle(Canvas canvas, RectF rect) {
        // An empty rect means the layer has no such handle, so nothing is drawn.
        if (!rect.isEmpty()) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
        }
    }
}
