/*
 * A gallery list row that shows one of two layouts, picked by a numeric type. Type 1 is a
 * separator with a title and a select checkbox. Types 2 and 4 are a horizontal run of square
 * thumbnail cells; for type 4 the cells are also asked to show a flag. bindCells or bindSeparator
 * stores the row's type, check status and position, creates the child views on the first bind and
 * reuses them on later binds. Cell events come in through GalleryCellItem.OnItemListener and go
 * out to the RowListener, tagged with the row position stored at bind time.
 */
package com.syneno.function.gallery.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.bean.GallerySeparatorItem;
import com.syneno.bean.ThumbnailBean;
import com.syneno.function.orientation.BitmapLoader;
import com.syneno.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class GalleryRowItem extends LinearLayout implements GalleryCellItem.OnItemListener {

    private RowListener listener;

    private ImageView selectCheckBox;

    private int marginLeft;
    private int itemPadding;
    private int cellSize;
    private int separatorHeight;
    /**
     * Default used by the AttributeSet constructor; the other constructor overwrites it before the
     * sizes are computed.
     */
    private int columnCount = 4;
    /**
     * 1 marks a separator row, and 2 or 4 a cell row; any other value gives a row of zero height
     * that forwards no cell clicks.
     */
    private int type;
    private boolean multiSelect = false;
    /**
     * Whether the separator checkbox is visible; it is applied on bindSeparator or refresh.
     */
    private boolean checkStatus;
    /**
     * The adapter position from the last bind, passed back in every listener callback.
     */
    private int rowPosition;

    private TextView separatorText;
    private GallerySeparatorItem separatorItem;

    /**
     * The cell data of the last bindCells call; it is null for separator rows, and refresh uses it
     * to rebind the cells.
     */
    private List items;


    public GalleryRowItem(Context context, int columnCount) {
        super(context);
        // ViewGroups skip their own drawing by default; this turns the row's own drawing pass back
        // on.
        setWillNotDraw(false);
        // This must be set before initDimens, because cellSize is divided by columnCount.
        this.columnCount = columnCount;
        initDimens();
    }

    public GalleryRowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initDimens();
    }

    private void initDimens() {
        Resources res = getResources();
        itemPadding = res.getDimensionPixelSize(R.dimen.album_margin_item_padding);
        marginLeft = res.getDimensionPixelSize(R.dimen.album_margin_left);
        // Width left for cells after both outer margins and the gutters between columns. Example:
        // screen 1080, marginLeft 16, itemPadding 6 and 4 columns give 1080 - 32 - 18 = 1030, so
        // cellSize is 257 and the 2 pixels left over by integer division stay empty.
        final int containerWidth = DisplayUtils.getScreenWidth() - marginLeft * 2 - (columnCount - 1) * itemPadding;
        cellSize = containerWidth / columnCount;
        separatorHeight = res.getDimensionPixelOffset(R.dimen.gallery_separator_height);
        checkStatus = false;
    }

    public int getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public void bindCells(int type, ArrayList<Object> items, boolean checkStatus, int pos, boolean multiSelectMode) {
        this.type = type;
        this.checkStatus = checkStatus;
        rowPosition = pos;
        multiSelect = multiSelectMode;
        this.items = items;
        // Clearing the separator keeps refresh from touching a checkbox that does not belong to
        // this binding.
        separatorItem = null;

        // types 2 and 4 are cell rows
        if ((this.type == 2 || this.type == 4)
                && items != null) {
            final int size = items.size();
            final int chCount = getChildCount();
            // Cells are created only on the first bind, one per column, so a recycled row can
            // hold a full row whatever row it was first bound to. Later binds reuse them.
            if (chCount == 0) {
                for (int i = 0; i < columnCount; i++) {
                    setOrientation(HORIZONTAL);
                    GalleryCellItem ci = new GalleryCellItem(getContext());
                    LayoutParams lp = new LayoutParams(cellSize, cellSize);
                    // i is always below columnCount here, so only the first cell gets the outer
                    // margin and every other cell gets the gutter.
                    if (i % columnCount == 0) lp.leftMargin = marginLeft;
                    else lp.leftMargin = itemPadding;
                    addView(ci, lp);
                    ci.setOnItemListener(this);
                }
            }

            // Extra cells are INVISIBLE, not GONE, so they keep their slots. A last row with 2
            // items in 4 columns shows two thumbnails followed by two blank squares of the same
            // size.
            for (int i = 0; i < getChildCount(); i++) {
                GalleryCellItem ci = (GalleryCellItem) getChildAt(i);

                if (i < size) {
                    ci.setVisibility(VISIBLE);
                    boolean showFlag = (this.type == 4);
                    ci.bindData(items.get(i), multiSelectMode, showFlag);
                } else {
                    ci.setVisibility(INVISIBLE);
                }
            }
        }
    }

    public void bindSeparator(int type, GallerySeparatorItem separator, boolean checkStatus, int pos) {
        this.type = type;
        this.checkStatus = checkStatus;
        rowPosition = pos;
        separatorItem = separator;
        // Clearing items makes refresh skip the cell loop for separator rows.
        items = null;

        // type 1 is a separator row
        if (this.type == 1 && separator != null) {

            // The separator layout is inflated into this row once, and its views are looked up
            // once and kept for later binds.
            if (getChildCount() == 0) {
                inflate(getContext(), R.layout.layout_gallery_separator, this);
                separatorText = findViewById(R.id.separator_text);
                selectCheckBox = findViewById(R.id.separator_checkbox);

                FontUtils.applyFont(separatorText);

                selectCheckBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSeparatorCheckClicked();
                    }
                });
            }

            selectCheckBox.setSelected(separator.isChecked());
            // INVISIBLE keeps the checkbox's space, so the title does not shift when selection
            // mode toggles.
            selectCheckBox.setVisibility(this.checkStatus ? VISIBLE : INVISIBLE);
            separatorText.setText(separator.getTitle());
        }
    }

    /**
     * Re-applies the stored state without new data, for example after setCheckStatus, by reusing
     * the separator, items and mode from the last bind.
     */
    public void refresh() {
        if (selectCheckBox != null && separatorItem != null) {
            selectCheckBox.setSelected(separatorItem.isChecked());
            selectCheckBox.setVisibility(checkStatus ? VISIBLE : INVISIBLE);
        }

        if (items != null) {
            final int size = items.size();
            final int chCount = getChildCount();
            for (int i = 0; i < chCount; i++) {
                GalleryCellItem ci = (GalleryCellItem) getChildAt(i);
                if (i < size) {
                    ci.setVisibility(VISIBLE);
                    boolean showFlag = (type == 4);
                    ci.bindData(items.get(i), multiSelect, showFlag);
                } else {
                    ci.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * The height the row will take for its current type: one cell side for cell rows, the
     * separator dimension for type 1, and 0 otherwise.
     */
    public int getItemHeight() {
        if (type == 2 || type == 4)
            return cellSize;
        else if (type == 1)
            return separatorHeight;
        return 0;
    }

    public void setListener(RowListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private int indexOfBean(ThumbnailBean bean) {
        final int chCount = getChildCount();
        for (int i = 0; i < chCount; i++) {
            View child = getChildAt(i);
            if (child instanceof GalleryCellItem
                    && ((GalleryCellItem) child).getData() == bean) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only stores the flag; it shows on the next refresh or bindSeparator.
     */
    public void setCheckStatus(boolean isVisible) {
        checkStatus = isVisible;
    }

    private void onSeparatorCheckClicked() {
        if (listener != null) {
            listener.onSeparatorClicked(this, separatorItem, rowPosition);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(GalleryCellItem cell, ThumbnailBean data) {
        // Cell clicks reach the listener only for cell rows, while touch down and touch up below
        // are forwarded for any type.
        if (type == 2 || type == 4) {
            if (listener != null) {
                listener.onCellClicked(this, data, rowPosition);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemTouchDown(GalleryCellItem cell, ThumbnailBean data) {

        if (listener != null) {
            listener.onRowTouchDown(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemTouchUp(GalleryCellItem cell, ThumbnailBean data) {

        if (listener != null) {
            listener.onRowTouchUp(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemLongClick(GalleryCellItem cell, ThumbnailBean data) {
        if (type == 2 || type == 4) {
            // The long click is forwarded only while the data is still bound to one of this row's
            // cells. The listener then hears a selection change first and an item click second.
            int idx = indexOfBean(data);
            if (idx != -1) {
                if (listener != null) {
                    listener.onCellSelectChanged(this, data, rowPosition);
                    listener.onCellItemClicked(cell, data, rowPosition);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Bitmap getThumbnailBitmap(ThumbnailBean thumbnail) {
        if (type != 2 && type != 4) {
            return null;
        }

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof GalleryCellItem) {
                GalleryCellItem item = (GalleryCellItem) child;
                if (item.getData() == thumbnail) {
                    final Bitmap bm = item.getThumbnail();
                    if (bm != null) {
                        return bm;
                    }
                    // A matching cell without a bitmap ends the search early and falls through to
                    // the load call.
                    break;
                }
            }
        }
        BitmapLoader.load(BitmapLoader.getCacheKey(thumbnail));
        return null;
    }

    /**
     * Row-level callbacks. rowIdx is the position given at the last bind, not a value looked up at
     * click time.
     */
    public static abstract class RowListener {
        public abstract void onSeparatorClicked(GalleryRowItem item,
                                                final GallerySeparatorItem separator, int rowIdx);

        public abstract void onCellClicked(GalleryRowItem item,
                                           final ThumbnailBean data, int rowIdx);

        public abstract void onRowTouchDown(GalleryRowItem row);

        public abstract void onRowTouchUp(GalleryRowItem item);

        public abstract void onCellSelectChanged(GalleryRowItem item,
                                                 final ThumbnailBean data, int rowIdx);

        public abstract void onCellItemClicked(GalleryCellItem cell, ThumbnailBean data, int rowPosition);
    }
}
