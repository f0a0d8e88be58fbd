/*
 * Every gallery row is a GalleryRowItem, and each tap, long press or separator box comes back
 * through rowListener. Outside select mode a tap goes to onCellPicked. In select mode, changes go
 * through setItemSelected, which keeps each bean's selected flag and selectedItems in step. After
 * every change refreshSelection re-checks the separators, reports the counts to the selection
 * listener and redraws. Sections are found by position: each one runs from its separator up to the
 * next separator.
 */
package com.syneno.function.gallery.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syneno.bean.GallerySeparatorItem;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.gallery.common.GalleryCellItem;
import com.syneno.function.gallery.common.GalleryRowItem;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.gallery.ui.PickGalleryActivity;
import com.syneno.function.gallery.ui.ScrollSelectionListener;
import com.syneno.media.MediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The list of a gallery page, built by buildSections: separators, rows of up to columns cells,
 * and ads. Outside select mode a tap picks the item: into the collage strip (collage mode), as the
 * result of a pick launch, or into the vault import picker's selection. A long press starts select
 * mode (only when the gallery is not picking), where taps and the separators' boxes select items
 * for share and delete.
 */
public class ListGridAdapter extends BaseAdapter {
    /**
     * The column count is used only when a new row view is built.
     */
    private final Activity activity;
    private final int columns;
    private ArrayList<Object> items;
    /** The tab this list serves: 0 gallery, 1 folders, 2 vault. */
    private int mode;
    private int funType;
    private TutorialLocalDataBean guideData;
    private ScrollSelectionListener selectionListener;
    /**
     * True while in select mode; it changes only through setEditMode.
     */
    private boolean editMode;
    /**
     * In select mode this mirrors the beans flagged as selected. In the vault import picker it
     * instead collects the picked items.
     */
    private final ArrayList<ThumbnailBean> selectedItems = new ArrayList<>();

    /**
     * sectionCounts and time are not kept; only the rows are used.
     */
    public ListGridAdapter(ArrayList<Object> items, Map<String, Integer> sectionCounts, int columns, Activity activity, long time) {
        this.items = items;
        this.columns = columns;
        this.activity = activity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFunType(int funType) {
        this.funType = funType;
    }

    public void setGuideData(TutorialLocalDataBean guideData) {
        this.guideData = guideData;
    }

    public void setSelectionListener(ScrollSelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * As in the constructor, only the rows are used. The selection list is kept as it is.
     */
    public void updateItems(ArrayList<Object> items, Map<String, Integer> sectionCounts, long time) {
        this.items = items;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Leaving select mode unselects everything. */
    public void setEditMode(boolean flag) {
        // An unchanged value returns early, so the listener is never told the same mode twice.
        if (flag == editMode) return;
        editMode = flag;
        // The selection is cleared before the listener hears of the change, so it sees an empty
        // selection when leaving.
        if (!flag) clearSelection();
        if (selectionListener != null) selectionListener.onSelectModeChanged(flag);
        refreshSelection();
    }

    public void selectAll(boolean select) {
        // Every bean in every row is covered. setItemSelected skips beans already in the wanted
        // state, so no bean is added twice.
        for (ThumbnailBean bean : allBeans()) setItemSelected(bean, select);
        refreshSelection();
    }

    /** The selected items, in the order they were selected. */
    public ArrayList<ThumbnailBean> getSelectedItems() {
        // The live list is returned, so it changes as the selection does.
        return selectedItems;
    }

    /** Unselects everything without telling the listener, e.g. once the selection was deleted. */
    public void clearSelection() {
        // Only the flags and the list are cleared. The separators and the view are not refreshed
        // here.
        for (ThumbnailBean bean : selectedItems) bean.setSelected(false);
        selectedItems.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Separators are type 0. Rows and any single non-separator items are type 1.
        return items.get(position) instanceof GallerySeparatorItem ? 0 : 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled row can be reused, since both view types are built as GalleryRowItem.
        GalleryRowItem row = convertView instanceof GalleryRowItem ? (GalleryRowItem) convertView
                : new GalleryRowItem(activity, columns);
        row.setListener(rowListener);
        Object item = items.get(position);
        if (item instanceof GallerySeparatorItem) {
            row.bindSeparator(1, (GallerySeparatorItem) item, editMode, position);
        } else {
            // A single item that is not a row list is wrapped as a one-cell row.
            ArrayList<Object> cells = item instanceof ArrayList ? (ArrayList<Object>) item
                    : new ArrayList<>(Collections.singletonList(item));
            // The vault import picker marks picks with a check (row type 4), collage picks show
            // their count.
            boolean picker = activity instanceof PickGalleryActivity;
            boolean collage = activity instanceof GalleryActivity && ((GalleryActivity) activity).isModeFour();
            row.bindCells(picker ? 4 : 2, cells, editMode, position, picker || collage);
        }
        return row;
    }

    private final GalleryRowItem.RowListener rowListener = new GalleryRowItem.RowListener() {
        @Override
        public void onSeparatorClicked(GalleryRowItem item, GallerySeparatorItem separator, int rowIdx) {
            // A checked separator means its whole section is selected, so a tap unselects it all;
            // otherwise the tap selects the whole section.
            boolean select = !separator.isChecked();
            for (ThumbnailBean bean : sectionBeans(rowIdx)) setItemSelected(bean, select);
            refreshSelection();
        }

        @Override
        public void onCellClicked(GalleryRowItem item, ThumbnailBean data, int rowIdx) {
            if (editMode) {
                setItemSelected(data, !data.isSelected());
                refreshSelection();
            } else {
                onCellPicked(item, data);
            }
        }

        @Override
        public void onRowTouchDown(GalleryRowItem row) {
            // While selecting, a touch must not turn the page.
            if (editMode && activity instanceof GalleryActivity) {
                ((GalleryActivity) activity).viewPager.setCanScroll(false);
            }
        }

        @Override
        public void onRowTouchUp(GalleryRowItem item) {
            if (activity instanceof GalleryActivity) ((GalleryActivity) activity).onRowReleased(item);
        }

        @Override
        public void onCellSelectChanged(GalleryRowItem item, ThumbnailBean data, int rowIdx) {
            // A long press starts select mode only in the gallery when it is not picking, and is
            // ignored if select mode is already on.
            boolean canSelect = activity instanceof GalleryActivity && !((GalleryActivity) activity).isPickMode();
            if (!canSelect || editMode) return;
            // The pressed item is selected before select mode is switched on, so the refresh run
            // inside setEditMode already counts it.
            setItemSelected(data, true);
            setEditMode(true);
        }

        @Override
        public void onCellItemClicked(GalleryCellItem cell, ThumbnailBean data, int rowPosition) {
            // The long press is handled by onCellSelectChanged.
        }
    };

    private void onCellPicked(GalleryRowItem row, ThumbnailBean bean) {
        if (activity instanceof PickGalleryActivity) {
            // In the picker an item is recorded once, with a count of 1, but addSelectedItem is
            // still called on every tap.
            if (!selectedItems.contains(bean)) {
                selectedItems.add(bean);
                bean.setCheckedCount(1);
            }
            ((PickGalleryActivity) activity).addSelectedItem(bean, true, mode, row.getThumbnailBitmap(bean));
        } else {
            GalleryActivity gallery = (GalleryActivity) activity;
            // Outside collage mode the tap is handed to the gallery and the list is not redrawn.
            if (!gallery.isModeFour()) {
                gallery.onThumbnailSelected(bean);
                return;
            }
            // If the gallery refuses this media type, the count is left unchanged.
            if (!gallery.canAddMedia(bean.getMediaType())) return;
            gallery.addSelectedBitmap(bean, false, mode, row.getThumbnailBitmap(bean));
            // The count goes up on every tap, since the same picture can be added to the collage
            // more than once.
            bean.setCheckedCount(bean.getCheckedCount() + 1);
        }
        notifyDataSetChanged();
    }

    private void setItemSelected(ThumbnailBean bean, boolean select) {
        // The early return keeps selectedItems free of duplicates and makes repeated calls
        // harmless.
        if (bean.isSelected() == select) return;
        bean.setSelected(select);
        if (select) selectedItems.add(bean);
        else selectedItems.remove(bean);
    }

    /** Checks each separator whose whole section is selected, reports the counts and redraws. */
    private void refreshSelection() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof GallerySeparatorItem) {
                boolean all = true;
                // An empty section leaves all true, so its separator shows as checked while in
                // select mode.
                for (ThumbnailBean bean : sectionBeans(i)) all &= bean.isSelected();
                ((GallerySeparatorItem) items.get(i)).setChecked(editMode && all);
            }
        }
        if (selectionListener != null) {
            int images = 0;
            for (ThumbnailBean bean : selectedItems) {
                // Only items that are not videos are counted as images for the listener.
                if (!MediaType.isVideo(bean.getMediaType())) images++;
            }
            // An empty selection never counts as all selected, even when the list has no items.
            boolean all = !selectedItems.isEmpty() && selectedItems.size() == allBeans().size();
            selectionListener.onSelectModeChangedAt(editMode, images);
            selectionListener.onAllSelectChanged(all);
            selectionListener.onAllSelectChangedAt(all, selectedItems.size());
        }
        notifyDataSetChanged();
    }

    private ArrayList<ThumbnailBean> allBeans() {
        return beansBetween(0, items.size());
    }

    /** The items of the section whose separator is at separatorIndex. */
    private ArrayList<ThumbnailBean> sectionBeans(int separatorIndex) {
        // The scan stops at the next separator or at the end. For example, with [separator, row,
        // row, separator, row], sectionBeans(0) covers indices 1 and 2.
        int end = separatorIndex + 1;
        while (end < items.size() && !(items.get(end) instanceof GallerySeparatorItem)) end++;
        return beansBetween(separatorIndex + 1, end);
    }

    private ArrayList<ThumbnailBean> beansBetween(int from, int to) {
        ArrayList<ThumbnailBean> beans = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // Only row lists are read, and cells that are not ThumbnailBean, such as ads, are
            // skipped.
            if (!(items.get(i) instanceof ArrayList)) continue;
            for (Object cell : (ArrayList<?>) items.get(i)) {
                if (cell instanceof ThumbnailBean) beans.add((ThumbnailBean) cell);
            }
        }
        return beans;
    }
}
