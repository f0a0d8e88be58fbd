/*
 * setBitmaps and setSourceBitmapBeans fill two lists, and initChildren turns them into a third
 * list of cell views; the three lists stay index-aligned by cell. Template, ratio, size and
 * progress changes all go through relayout, which computes contentRect and each cell's rect and
 * clip path, then requests a layout so onLayout moves the children. Touches are hit-tested here
 * and passed to the gesture detectors, which forward them to the touched cell; while a cell is
 * lifted, the detectors are bypassed and finishDrag swaps the three lists. The beans must be set
 * before initChildren, because createItem reads them to pick the cell class.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.syneno.bean.BitmapBean;
import com.syneno.db.bean.BackgroundBean;
import com.syneno.function.collage.model.CollageData;
import com.syneno.function.collage.model.CollageRatio;
import com.syneno.function.collage.model.CollageTemplate;
import com.syneno.function.collage.state.CollageItemStateFactory;
import com.syneno.function.filter.FilterAdjustItem;
import com.syneno.ui.view.TextureVideoView;
import com.syneno.utils.ViewLocator;
import com.syneno.video.VideoSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

/**
 * The collage canvas. It fits a content rect of the chosen ratio into its size, paints the
 * background there and holds one CollageItemView per cell of the template, in cell order. A tap
 * selects a cell, a drag pans it, a pinch zooms it, and a long press (or a tap after startSwap)
 * lifts it so it can be dropped on another cell to exchange the two. Spacing and corner progress
 * run 0..100. Saving renders the content rect at OUTPUT_SIZE on its long side.
 */
public class CollageRelativeLayout extends RelativeLayout {

    /**
     * Callbacks to the hosting editor. The five-argument onDragStart is used when a swap-mode
     * touch lifts the cell, and it also passes the picture's current translation.
     */
    public interface OnOperationListener {
        void onDragStart(CollageItemView view, float x, float y);

        void onDragStart(CollageItemView view, float x, float y, float transX, float transY);

        void onDragMove(float x, float y);

        void onDragHide();

        void onDragRelease();

        void onItemSelected(CollageItemView view);

        void onItemTouching(boolean touching);

        void onItemOperation(int operation);

        void onBitmapsChanged(ArrayList<Bitmap> bitmaps);

        void dismissPopMenu();
    }

    /**
     * Called after finishDrag has swapped two cells, with their indices before the swap.
     */
    public interface OnBitmapExchangeListener {
        void onBitmapExchange(int fromPos, int toPos);
    }

    /**
     * Long side of every output bitmap, in pixels: for example, an 800x600 content rect gives
     * scale 2 and a 1600x1200 output.
     */
    private static final int OUTPUT_SIZE = 1600;
    /**
     * BitmapBean.type values that isAnimated treats as animated; only TYPE_VIDEO also gets a
     * CollageVideoView wrapper in createItem.
     */
    private static final int TYPE_GIF = 1;
    private static final int TYPE_VIDEO = 4;

    /**
     * Cell views, parallel to bitmaps and beans by index. beans may be shorter than the other two,
     * so every access to it checks its size.
     */
    private final ArrayList<CollageItemView> items = new ArrayList<>();
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private ArrayList<BitmapBean> beans = new ArrayList<>();
    /**
     * Fitted area in this view's coordinates; only relayout changes it, and outputs map it to the
     * bitmap's origin.
     */
    private final RectF contentRect = new RectF();
    private CollageRatio ratio = CollageRatio.DEFAULT_COLLAGE_RATIO;
    private CollageTemplate template;
    private CollageTemplate savedTemplate;
    private int distance;
    private int round;
    /**
     * -1 means saveProgress was never called; restoreProgress then keeps the current value.
     */
    private int prevDistance = -1;
    private int prevRound = -1;
    private BackgroundBean backgroundBean;
    private Bitmap backgroundImage;
    private BitmapBean backgroundImageBean;
    private BackgroundBean savedBackgroundBean;
    private Bitmap savedBackgroundImage;
    private BitmapBean savedBackgroundImageBean;
    /**
     * current is the selected cell, touchItem is the cell under the last ACTION_DOWN, and dragItem
     * is non-null only while a cell is lifted.
     */
    private CollageItemView current;
    private CollageItemView touchItem;
    private CollageItemView dragItem;
    /**
     * Set by startSwap and consumed by the next touch on any cell.
     */
    private boolean swapMode;
    private boolean touchable = true;
    private boolean itemTouched;
    private boolean filterMode;
    private boolean isFilter;
    private boolean hideTemplate;
    private boolean videosInOrder = true;
    /**
     * Child indices of animated cells that reported completion since the last playVideos; as a
     * set, a repeated completion counts once.
     */
    private final Set<Integer> completed = new HashSet<>();
    private OnOperationListener operationListener;
    private OnBitmapExchangeListener exchangeListener;
    private TextureVideoView.PlaybackCallback mediaCallback;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public CollageRelativeLayout(Context context) {
        this(context, null);
    }

    public CollageRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this line the background would never be
        // painted.
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Panning is off while a cell is lifted, so the drag does not also move the
                // picture.
                if (touchItem == null || dragItem != null) {
                    return false;
                }
                View view = (View) touchItem;
                // Both the start and the current point are converted to cell-local coordinates by
                // subtracting the child's left and top.
                return touchItem.onScroll(e1.getX() - view.getLeft(), e1.getY() - view.getTop(), dx, dy,
                        e2.getX() - view.getLeft(), e2.getY() - view.getTop());
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // In either filter state a tap does not change the selection.
                if (touchItem != null && !filterMode && !isFilter) {
                    select(touchItem);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press needs at least two cells, because there is nothing to exchange with
                // otherwise; false selects the three-argument onDragStart.
                if (touchItem != null && items.size() > 1 && !filterMode) {
                    startDrag(touchItem, e.getX(), e.getY(), false);
                }
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false here makes ScaleGestureDetector ignore the rest of this pinch,
                // so a pinch that starts during a drag or off a cell never scales.
                return touchItem != null && dragItem == null
                        && touchItem.onScaleBegin(detector.getFocusX(), detector.getFocusY());
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The return value tells ScaleGestureDetector whether the event was consumed;
                // false lets the scale factor keep accumulating until the cell accepts it.
                return touchItem != null && touchItem.onScale(detector.getFocusX(), detector.getFocusY(),
                        detector.getScaleFactor());
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (touchItem != null) {
                    touchItem.onScaleEnd();
                }
            }
        });
    }

    public void setOnOperationListener(OnOperationListener listener) {
        this.operationListener = listener;
    }

    public void setOnBitmapExchangeListener(OnBitmapExchangeListener listener) {
        this.exchangeListener = listener;
    }

    public void setMediaPlayerCallback(TextureVideoView.PlaybackCallback callback) {
        this.mediaCallback = callback;
    }

    public void setRatio(CollageRatio ratio) {
        this.ratio = ratio;
        // false refits every picture to its cell, dropping the user's pan and zoom.
        relayout(false);
    }

    public CollageRatio getRatio() {
        return ratio;
    }

    /**
     * The first template set is also the saved one, which restoreTemplate returns to.
     */
    public void setTemplate(CollageTemplate template) {
        this.template = template;
        if (savedTemplate == null) {
            savedTemplate = template;
        }
        // relayout returns without effect until the view has a size and cells exist; onSizeChanged
        // and initChildren run it again later.
        relayout(false);
    }

    public CollageTemplate getTemplate() {
        return template;
    }

    public int getCellCount() {
        // Without a template the current number of cells is reported instead.
        return template == null ? items.size() : template.getCells().size();
    }

    public void saveTemplate() {
        savedTemplate = template;
    }

    public void restoreTemplate() {
        // Compares references, so an unchanged template does not trigger a relayout that would
        // refit the pictures.
        if (savedTemplate != null && savedTemplate != template) {
            setTemplate(savedTemplate);
        }
    }

    public void setBitmaps(ArrayList<Bitmap> bitmaps, boolean rebuild) {
        // Copying lets swaps and replacements here leave the caller's list untouched; without
        // rebuild the existing cells keep their pictures until initChildren or replaceCurrent
        // reads the list.
        this.bitmaps = new ArrayList<>(bitmaps);
        if (rebuild) {
            initChildren();
        }
    }

    public void setSourceBitmapBeans(ArrayList<BitmapBean> beans) {
        // Must come before initChildren or replaceCurrent, since createItem picks the video
        // wrapper from these beans.
        this.beans = new ArrayList<>(beans);
    }

    /**
     * Replaces the picture of the only (first) cell, e.g. by a crop of it.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        if (items.isEmpty()) {
            return;
        }
        // Keeps bitmaps in step with the cell, so a later rebuild uses the new picture.
        bitmaps.set(0, bitmap);
        items.get(0).setOriginalBitmap(bitmap);
        items.get(0).setBitmap(bitmap, bitmap, false);
    }

    /**
     * Drops all cells and creates one for each bitmap, in order.
     */
    public void initChildren() {
        // Each old cell is released before its view is removed.
        for (CollageItemView item : items) {
            item.release();
        }
        items.clear();
        removeAllViews();
        // The old selection pointed at a removed view.
        current = null;
        for (int i = 0; i < bitmaps.size(); i++) {
            CollageItemView item = createItem(i);
            items.add(item);
            addView((View) item);
        }
        // New views start visible, so the freestyle state is applied again after they get their
        // rects.
        relayout(false);
        setHideTemplate(hideTemplate);
    }

    private CollageItemView createItem(int index) {
        Bitmap bitmap = bitmaps.get(index);
        BitmapBean bean = index < beans.size() ? beans.get(index) : null;
        // relayout later gives the cell its rect, path and data from the template cell with the
        // same index.
        CollageData data = new CollageData(index, new RectF(0, 0, 1, 1), false);
        CollagePathView cell = new CollagePathView(getContext(), new RectF(0, 0, 1, 1), new Path(), null, null,
                data, CollageItemStateFactory.create());
        CollageItemView item = cell;
        // Only video beans are wrapped in CollageVideoView; GIFs and stills stay a plain
        // CollagePathView.
        if (bean != null && bean.type == TYPE_VIDEO) {
            item = new CollageVideoView(getContext(), cell);
        }
        item.setBitmapBean(bean);
        item.setBitmap(bitmap, bitmap, false);
        if (bean != null && bean.type == TYPE_VIDEO) {
            item.setVideoPath(bean.path);
        }
        return item;
    }

    public void setDistanceProgress(int distance) {
        this.distance = distance;
        // true keeps each picture's pan and zoom. Spacing is width * distance / 1000, so a
        // progress of 100 leaves a tenth of the content width.
        relayout(true);
    }

    public void setRoundProgress(int round) {
        this.round = round;
        relayout(true);
    }

    public int getDistanceProgress() {
        return distance;
    }

    public int getRoundProgress() {
        return round;
    }

    public int getPrevDistanceProgress() {
        return prevDistance;
    }

    public int getPrevRoundProgress() {
        return prevRound;
    }

    public void saveProgress() {
        // Snapshot for restoreProgress; the previous values are also exposed through the getPrev
        // getters.
        prevDistance = distance;
        prevRound = round;
    }

    public void restoreProgress() {
        if (prevDistance != -1) {
            distance = prevDistance;
        }
        if (prevRound != -1) {
            round = prevRound;
        }
        // Runs even when nothing was saved, re-applying the current values.
        relayout(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes contentRect, so every picture is fitted anew.
        relayout(false);
    }

    /**
     * Fits the content rect and gives every cell its rect and clip path. keepTransform keeps the
     * user's pan and zoom of each picture (spacing and corners), otherwise each picture is fitted
     * anew (template, ratio, size).
     */
    private void relayout(boolean keepTransform) {
        // Nothing can be placed before the first measure, without a template or without cells.
        if (getWidth() == 0 || getHeight() == 0 || template == null || items.isEmpty()) {
            return;
        }
        // The ratio is width over height; a non-positive value falls back to square.
        float value = ratio.getRatioValue() > 0 ? ratio.getRatioValue() : 1.0F;
        float w = getWidth();
        float h = getHeight();
        // Fits the ratio into the view: for a 1000x800 view and ratio 1, 1.25 > 1 gives w = 800,
        // so the content rect is 800x800 with left 100.
        if (w / h > value) {
            w = h * value;
        } else {
            h = w / value;
        }
        contentRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        // Example: content width 800 and distance 50 give a spacing of 40 px.
        float space = contentRect.width() * distance / 1000.0F;
        List<CollageData> cells = template.getCells();
        // Stops at the shorter of cells and pictures; extra cells stay empty, and extra pictures
        // keep their previous geometry.
        for (int i = 0; i < items.size() && i < cells.size(); i++) {
            CollageData cell = cells.get(i);
            RectF f = cell.rect;
            // Edges on the content border (fraction exactly 0 or 1) are inset by the full spacing,
            // inner edges by half. Two cells split at 0.5 in width 800 with spacing 40 span
            // 40..380 and 420..760, so the gap between them equals the border gap.
            RectF rect = new RectF(contentRect.left + f.left * w + (f.left == 0 ? space : space / 2),
                    contentRect.top + f.top * h + (f.top == 0 ? space : space / 2),
                    contentRect.left + f.right * w - (f.right == 1 ? space : space / 2),
                    contentRect.top + f.bottom * h - (f.bottom == 1 ? space : space / 2));
            Path path = new Path();
            // The clip path is in cell-local coordinates from 0,0, and its size is kept at least 1
            // even when the spacing eats the cell.
            RectF local = new RectF(0, 0, Math.max(rect.width(), 1), Math.max(rect.height(), 1));
            if (cell.oval) {
                path.addOval(local, Path.Direction.CW);
            } else {
                // round 100 gives half the shorter side, which fully rounds the short ends; for
                // example 300x200 with round 50 gives radius 50.
                float radius = Math.min(local.width(), local.height()) / 2 * round / 100.0F;
                path.addRoundRect(local, radius, radius, Path.Direction.CW);
            }
            CollageItemView item = items.get(i);
            if (keepTransform) {
                // The same rect serves as draw rect, current rect and outside rect, and each call
                // gets a fresh state from the factory.
                item.updateCollageKeepTransform(rect, path, rect, rect, cell, CollageItemStateFactory.create());
            } else {
                item.updateCollage(rect, path, rect, rect, cell, CollageItemStateFactory.create());
            }
        }
        // onLayout then moves each child to its new current rect.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores the given bounds and places each child at its own current rect. The size is the
        // rounded width and height rather than the rounded right and bottom, so layout matches the
        // exact measure.
        for (CollageItemView item : items) {
            RectF rect = item.getCurrentRect();
            ((View) item).measure(MeasureSpec.makeMeasureSpec(Math.round(rect.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(rect.height()), MeasureSpec.EXACTLY));
            ((View) item).layout(Math.round(rect.left), Math.round(rect.top),
                    Math.round(rect.left) + Math.round(rect.width()), Math.round(rect.top) + Math.round(rect.height()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
    }

    private void drawBackground(Canvas canvas) {
        if (backgroundImage != null && !backgroundImage.isRecycled()) {
            // Centre-crop: the larger scale makes the image cover the content. A 400x200 image on
            // 800x800 gets scale max(2, 4) = 4, which makes it 1600x800 centred, with the sides
            // clipped.
            float scale = Math.max(contentRect.width() / backgroundImage.getWidth(),
                    contentRect.height() / backgroundImage.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(contentRect.centerX() - backgroundImage.getWidth() * scale / 2,
                    contentRect.centerY() - backgroundImage.getHeight() * scale / 2);
            canvas.save();
            // Clipping keeps the area around the content rect unpainted.
            canvas.clipRect(contentRect);
            canvas.drawBitmap(backgroundImage, matrix, null);
            canvas.restore();
        } else {
            canvas.save();
            canvas.clipRect(contentRect);
            canvas.drawColor(getBackgroundColor());
            canvas.restore();
        }
    }

    private int getBackgroundColor() {
        // Only a type-3 bean with a colour gives a colour; everything else, including no bean,
        // gives white.
        if (backgroundBean != null && backgroundBean.getType() == 3 && backgroundBean.getColor() != null) {
            return backgroundBean.getColor();
        }
        return Color.WHITE;
    }

    /**
     * Colour backgrounds are applied as they are; resource and file backgrounds are decoded.
     */
    public void setBackgroundBean(BackgroundBean bean) {
        backgroundBean = bean;
        backgroundImageBean = null;
        backgroundImage = null;
        // Type 2 decodes a resource and types 1 and 4 decode a file, on the calling thread.
        // BitmapFactory returns null on failure, which leaves the colour fallback.
        if (bean != null && bean.getType() == 2) {
            backgroundImage = BitmapFactory.decodeResource(getResources(), bean.getResId());
        } else if (bean != null && (bean.getType() == 1 || bean.getType() == 4)) {
            backgroundImage = BitmapFactory.decodeFile(bean.getPath());
        }
        invalidate();
    }

    /**
     * A picture picked from the gallery as background; keep also makes it the saved background.
     */
    public void setBackgroundImage(Bitmap bitmap, BitmapBean bean, boolean keep) {
        // A gallery picture replaces any bean, so getBackgroundColor falls back to white below it.
        backgroundBean = null;
        backgroundImage = bitmap;
        backgroundImageBean = bean;
        if (keep) {
            saveBackground();
        }
        invalidate();
    }

    public void saveBackground() {
        // Stores references only; restoreBackground with nothing saved sets all three to null,
        // which paints white.
        savedBackgroundBean = backgroundBean;
        savedBackgroundImage = backgroundImage;
        savedBackgroundImageBean = backgroundImageBean;
    }

    public void restoreBackground() {
        backgroundBean = savedBackgroundBean;
        backgroundImage = savedBackgroundImage;
        backgroundImageBean = savedBackgroundImageBean;
        invalidate();
    }

    public boolean isColorBackground() {
        // Also true when the decode in setBackgroundBean failed.
        return backgroundImage == null;
    }

    private Bitmap createOutputBitmap() {
        // Same scale as getVideoSegments. The max with 1 avoids a division by zero before layout,
        // and each side is at least 1 pixel.
        float scale = OUTPUT_SIZE / Math.max(Math.max(contentRect.width(), contentRect.height()), 1);
        return Bitmap.createBitmap(Math.max(Math.round(contentRect.width() * scale), 1),
                Math.max(Math.round(contentRect.height() * scale), 1), Bitmap.Config.ARGB_8888);
    }

    private Canvas createOutputCanvas(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        // The scale is taken from the rounded bitmap width so drawings fill it exactly. Because
        // the scale is applied first, the translation is in content units and moves contentRect's
        // corner to the origin.
        float scale = bitmap.getWidth() / Math.max(contentRect.width(), 1);
        canvas.scale(scale, scale);
        canvas.translate(-contentRect.left, -contentRect.top);
        return canvas;
    }

    public Bitmap getCollageColorBg() {
        Bitmap bitmap = createOutputBitmap();
        // Colour only: no background image and no cells.
        bitmap.eraseColor(getBackgroundColor());
        return bitmap;
    }

    /**
     * The background at output size; withAnimated also draws the video and GIF cells (their
     * current frame), otherwise only the still cells are drawn on it.
     */
    public Bitmap getBackgroundBitmap(boolean withAnimated) {
        Bitmap bitmap = createOutputBitmap();
        Canvas canvas = createOutputCanvas(bitmap);
        drawBackground(canvas);
        // In freestyle only the background is rendered.
        if (!hideTemplate) {
            for (CollageItemView item : items) {
                // Without animated cells the result serves as a still base, and GIF and video
                // cells can be laid over it as segments.
                if (withAnimated || !isAnimated(item.getBitmapBean())) {
                    drawItem(canvas, item);
                }
            }
        }
        return bitmap;
    }

    public Bitmap getCollageBitmap() {
        return getBackgroundBitmap(true);
    }

    private void drawItem(Canvas canvas, CollageItemView item) {
        View view = (View) item;
        // The touched flag is off while drawing so it is not in effect in the output, and it is
        // restored afterwards.
        boolean touching = item.isTouching();
        item.setIsTouch(false);
        int count = canvas.save();
        // View.draw paints at the child's own origin, so the canvas is moved to the child's
        // position in this layout.
        canvas.translate(view.getLeft(), view.getTop());
        view.draw(canvas);
        canvas.restoreToCount(count);
        item.setIsTouch(touching);
    }

    private static boolean isAnimated(BitmapBean bean) {
        return bean != null && (bean.type == TYPE_VIDEO || bean.type == TYPE_GIF);
    }

    public RectF getContentRect() {
        // A copy, so callers cannot change the layout's rect.
        return new RectF(contentRect);
    }

    public RectF getViewRect() {
        return ViewLocator.getRectOnScreen(this);
    }

    public RectF getContentRectOfScreen() {
        // Offsets the view-relative content rect by the view's screen position.
        RectF rect = new RectF(contentRect);
        RectF view = getViewRect();
        rect.offset(view.left, view.top);
        return rect;
    }

    public CollageItemView getCurrentOperationView() {
        return current;
    }

    /**
     * Falls back to the first cell, so a one-picture collage can be adjusted without a selection.
     */
    private CollageItemView getAdjustTarget() {
        if (current != null) {
            return current;
        }
        return items.isEmpty() ? null : items.get(0);
    }

    public int getCurrentOriginBitmapHashCode() {
        CollageItemView item = getAdjustTarget();
        // 0 when there are no cells.
        return item == null ? 0 : item.getOriginalBitmapHashCode();
    }

    /**
     * The unfiltered picture of each cell, in cell order.
     */
    public ArrayList<Bitmap> getOriginalBitmaps() {
        ArrayList<Bitmap> result = new ArrayList<>();
        for (CollageItemView item : items) {
            result.add(item.getOriginalBitmap());
        }
        return result;
    }

    public Pair<ArrayList<Bitmap>, ArrayList<BitmapBean>> getBitmapsAndBeans() {
        ArrayList<BitmapBean> list = new ArrayList<>();
        for (CollageItemView item : items) {
            list.add(item.getBitmapBean());
        }
        return new Pair<>(getOriginalBitmaps(), list);
    }

    public ArrayList<Pair<Integer, Bitmap>> getBitmapsWithHashCodes() {
        ArrayList<Pair<Integer, Bitmap>> result = new ArrayList<>();
        for (CollageItemView item : items) {
            result.add(new Pair<>(item.getOriginalBitmapHashCode(), item.getOriginalBitmap()));
        }
        return result;
    }

    /**
     * Puts a new picture into the selected cell and returns the cell index, or -1 with no
     * selection.
     */
    public int replaceCurrent(Bitmap bitmap, BitmapBean bean) {
        // indexOf(null) is -1, which covers the case with no selection.
        int index = items.indexOf(current);
        if (index < 0) {
            return -1;
        }
        bitmaps.set(index, bitmap);
        // When beans is shorter, the new bean is not stored, and createItem then sees no bean for
        // this index.
        if (index < beans.size()) {
            beans.set(index, bean);
        }
        View old = (View) current;
        // Reinserting at the same child index keeps the drawing order and the child positions that
        // playVideos uses as indices.
        int childIndex = indexOfChild(old);
        current.release();
        removeView(old);
        CollageItemView item = createItem(index);
        items.set(index, item);
        addView((View) item, childIndex);
        current = item;
        item.setIsTouch(true);
        // relayout(false) refits every cell, not only the new one.
        relayout(false);
        return index;
    }

    public void setFilterBitmaps(ArrayList<Bitmap> filtered) {
        // A null entry leaves that cell as it is; the loop stops at the shorter list.
        for (int i = 0; i < items.size() && i < filtered.size(); i++) {
            if (filtered.get(i) != null) {
                items.get(i).setFilterBitmap(filtered.get(i));
            }
        }
    }

    public void setFilterMode(boolean filterMode) {
        // Blocks tap selection and long-press drags.
        this.filterMode = filterMode;
    }

    public void setIsFilter(boolean isFilter) {
        // Blocks tap selection only.
        this.isFilter = isFilter;
    }

    /**
     * On: the cell shows a live GPU preview for the adjust slider. Off: the preview is kept in
     * the cell's picture.
     */
    public void setAdjustMode(boolean adjust) {
        CollageItemView item = getAdjustTarget();
        if (item != null) {
            item.updateGpuView(adjust);
        }
    }

    public void setAdjustItems(List<FilterAdjustItem> list, FilterAdjustItem item) {
        CollageItemView target = getAdjustTarget();
        if (target != null) {
            target.applyFilters(list, item);
        }
    }

    public void setFilterValue(int value) {
        CollageItemView target = getAdjustTarget();
        if (target != null) {
            target.setFilterValue(value);
        }
    }

    public void cancelAdjust() {
        CollageItemView target = getAdjustTarget();
        if (target != null) {
            // Acts on the selected cell, or the first cell when nothing is selected.
            target.removeGpuView();
        }
    }

    /**
     * Freestyle hides the cells and keeps only the background.
     */
    public void setHideTemplate(boolean hide) {
        // INVISIBLE keeps the layout; findItem skips hidden cells, and touches are refused while
        // the template is hidden.
        this.hideTemplate = hide;
        for (CollageItemView item : items) {
            ((View) item).setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean isItemTouched() {
        return itemTouched;
    }

    public void clearSelection() {
        current = null;
        // Also cancels a pending swap.
        swapMode = false;
        for (CollageItemView item : items) {
            item.setIsTouch(false);
        }
    }

    public void resetDragState() {
        // Clears only the flags; no listener is told.
        dragItem = null;
        for (CollageItemView item : items) {
            item.setIsInChange(false);
        }
    }

    /**
     * The next touch lifts the selected cell so it can be dropped on the cell to exchange with.
     */
    public void startSwap() {
        // Without a selection there is nothing to lift, so swap mode stays off.
        swapMode = current != null;
    }

    /**
     * Drawn through one hardware layer while overlay layers are moved over a large collage.
     */
    public void startTouchMode() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void endTouchMode() {
        setLayerType(View.LAYER_TYPE_NONE, null);
    }

    public void rotate(int degree) {
        if (current != null) {
            current.rotate(degree);
        }
    }

    public void flip(boolean horizontal) {
        if (current != null) {
            current.flip(horizontal);
        }
    }

    /**
     * Exactly one cell ends up flagged as touched.
     */
    private void select(CollageItemView item) {
        current = item;
        for (CollageItemView other : items) {
            other.setIsTouch(other == item);
        }
        if (operationListener != null) {
            operationListener.onItemSelected(item);
        }
    }

    private CollageItemView findItem(float x, float y) {
        // Searched from last to first, so a later cell wins where bounds overlap. Region
        // coordinates are cell-local and truncated to int.
        for (int i = items.size() - 1; i >= 0; i--) {
            CollageItemView item = items.get(i);
            View view = (View) item;
            Region region = item.getRegion();
            if (view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight()
                    && y >= view.getTop() && y < view.getBottom()
                    && (region == null || region.contains((int) (x - view.getLeft()), (int) (y - view.getTop())))) {
                return item;
            }
        }
        return null;
    }

    private void startDrag(CollageItemView item, float x, float y, boolean toTouch) {
        dragItem = item;
        item.setIsInChange(true);
        if (operationListener != null) {
            operationListener.dismissPopMenu();
            if (toTouch) {
                // A swap-mode lift also reports the picture's translation.
                operationListener.onDragStart(item, x, y, item.getTranslateX(), item.getTranslateY());
            } else {
                operationListener.onDragStart(item, x, y);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every touch away from the cells, so they never see raw events and all input goes
        // through onTouchEvent here.
        return touchable && !hideTemplate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN declines the whole gesture.
        if (!touchable || hideTemplate) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchItem = findItem(x, y);
                itemTouched = touchItem != null;
                if (touchItem == null) {
                    // Declined before the detectors see it, so a touch outside all cells starts no
                    // gesture.
                    return false;
                }
                // In swap mode any touched cell lifts the selected cell, not the touched one; the
                // drop target is found at ACTION_UP.
                if (swapMode && current != null) {
                    swapMode = false;
                    startDrag(current, x, y, true);
                } else {
                    touchItem.onDown(x - ((View) touchItem).getLeft(), y - ((View) touchItem).getTop());
                }
                if (operationListener != null) {
                    operationListener.onItemTouching(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only reports the position; the exchange is decided at ACTION_UP.
                if (dragItem != null && operationListener != null) {
                    operationListener.onDragMove(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragItem != null) {
                    // A cancel passes no target, so the cell is released without an exchange.
                    finishDrag(event.getActionMasked() == MotionEvent.ACTION_UP ? findItem(x, y) : null);
                } else if (touchItem != null) {
                    View view = (View) touchItem;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        touchItem.onUp(x - view.getLeft(), y - view.getTop());
                    } else {
                        touchItem.onCancel(x - view.getLeft(), y - view.getTop());
                    }
                }
                if (operationListener != null) {
                    operationListener.onItemTouching(false);
                }
                break;
            default:
                break;
        }
        // While a cell is lifted the detectors see nothing. A long press sets dragItem inside
        // gestureDetector.onTouchEvent, so later events skip them, while at ACTION_UP finishDrag
        // has already cleared dragItem and the detectors do see the UP.
        if (dragItem == null) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void finishDrag(CollageItemView target) {
        CollageItemView item = dragItem;
        // Cleared first, so every path below ends the drag.
        dragItem = null;
        int from = items.indexOf(item);
        int to = items.indexOf(target);
        // Dropped outside every cell, on itself, or for a cell no longer in the list.
        if (target == null || to == from || from < 0) {
            if (operationListener != null) {
                operationListener.onDragRelease();
            }
            return;
        }
        item.setIsInChange(false);
        // All three lists are swapped so that index i still pairs a view with its picture and
        // bean; for example, from 0 to 2 turns [a, b, c] into [c, b, a]. beans is swapped only
        // when both indices are in range.
        Collections.swap(items, from, to);
        Collections.swap(bitmaps, from, to);
        if (from < beans.size() && to < beans.size()) {
            Collections.swap(beans, from, to);
        }
        clearSelection();
        // Each exchanged cell takes the other's rect and path, and its picture is refitted.
        relayout(false);
        if (operationListener != null) {
            operationListener.onDragHide();
        }
        if (exchangeListener != null) {
            exchangeListener.onBitmapExchange(from, to);
        }
    }

    /**
     * inOrder plays the animated cells one after another (the editor starts the next one when a
     * cell completes), otherwise all play together and restart together once all have completed.
     */
    public void playVideos(boolean inOrder) {
        videosInOrder = inOrder;
        // Playback is stopped and the completions are forgotten before any cell starts.
        stopVideos();
        completed.clear();
        boolean first = true;
        // Iterates children rather than items, so the index given to the callback and stored in
        // completed is the child position.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof CollageItemView) || !isAnimated(((CollageItemView) child).getBitmapBean())) {
                continue;
            }
            // Every animated cell gets the completion callback, including those not started now,
            // so the host can start them later.
            if (child instanceof CollagePathView) {
                ((CollagePathView) child).setMediaCallback(completionCallback, i);
            } else if (child instanceof CollageVideoView) {
                ((CollageVideoView) child).setPlaybackCallback(completionCallback, i);
            }
            // In order, only the first animated child starts here.
            if (!inOrder || first) {
                ((CollageItemView) child).startPlayback();
                first = false;
            }
        }
    }

    public void replayVideos() {
        int animated = 0;
        for (CollageItemView item : items) {
            if (isAnimated(item.getBitmapBean())) {
                animated++;
            }
        }
        // Restarts only once every animated cell has completed at least once. With no animated
        // cells 0 >= 0 holds, and playVideos then only stops playback.
        if (completed.size() >= animated) {
            playVideos(videosInOrder);
        }
    }

    public void stopVideos() {
        for (CollageItemView item : items) {
            item.pausePlayback();
        }
    }

    /**
     * Records each completion for replayVideos and forwards every event to mediaCallback. Without
     * one, onError and onInfo report the event as unhandled.
     */
    private final TextureVideoView.PlaybackCallback completionCallback = new TextureVideoView.PlaybackCallback() {
        @Override
        public void onCompletion(MediaPlayer player, int index) {
            completed.add(index);
            if (mediaCallback != null) {
                mediaCallback.onCompletion(player, index);
            }
        }

        @Override
        public boolean onError(MediaPlayer player, int index, int what, int extra) {
            return mediaCallback != null && mediaCallback.onError(player, index, what, extra);
        }

        @Override
        public boolean onInfo(MediaPlayer player, int index, int what, int extra) {
            return mediaCallback != null && mediaCallback.onInfo(player, index, what, extra);
        }

        @Override
        public void onPrepared(MediaPlayer player, int index) {
            if (mediaCallback != null) {
                mediaCallback.onPrepared(player, index);
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer player, int index, int percent) {
            if (mediaCallback != null) {
                mediaCallback.onBufferingUpdate(player, index, percent);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer player, int index, int width, int height) {
            if (mediaCallback != null) {
                mediaCallback.onVideoSizeChanged(player, index, width, height);
            }
        }
    };

    public void prepareForSave() {
        // No cell is drawn as touched or lifted in the saved output.
        clearSelection();
        resetDragState();
    }

    /**
     * One segment per video or GIF cell, in output pixels. Without the background bitmap
     * (includeBackground false) the still cells become segments too, so they are drawn on the
     * plain colour.
     */
    public ArrayList<VideoSegment> getVideoSegments(boolean includeBackground) {
        ArrayList<VideoSegment> segments = new ArrayList<>();
        // Same scale as createOutputBitmap, so segments line up with the background bitmap.
        float scale = OUTPUT_SIZE / Math.max(Math.max(contentRect.width(), contentRect.height()), 1);
        for (CollageItemView item : items) {
            BitmapBean bean = item.getBitmapBean();
            // Stills are skipped only when the background bitmap, which already contains them,
            // will be used.
            if (!isAnimated(bean) && includeBackground) {
                continue;
            }
            View view = (View) item;
            Matrix matrix = item.getDrawMatrix();
            // The cell-local draw matrix is moved relative to the content rect, then scaled to
            // output pixels. A cell left of 140 with content left 100 and scale 2 starts at x 80
            // in the output.
            matrix.postTranslate(view.getLeft() - contentRect.left, view.getTop() - contentRect.top);
            matrix.postScale(scale, scale);
            // The clip is transformed on a new Path, so the cell's own path is left unchanged.
            Path clip = item.getPath() == null ? new Path() : new Path(item.getPath());
            Matrix clipMatrix = new Matrix();
            clipMatrix.setTranslate(view.getLeft() - contentRect.left, view.getTop() - contentRect.top);
            clipMatrix.postScale(scale, scale);
            clip.transform(clipMatrix);
            segments.add(new VideoSegment(item, bean, matrix, clip));
        }
        return segments;
    }

    public void release() {
        // Playback stops before the cells are released; afterwards items is empty, so relayout and
        // output drawing see no cells.
        stopVideos();
        for (CollageItemView item : items) {
            item.release();
        }
        items.clear();
    }
}
