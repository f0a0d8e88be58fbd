/*
 * Binds a list of FolderBean objects to fixed-size grid cells. Each cell shows a cover thumbnail
 * loaded with Glide, the folder name and its item count. A long press inside a GalleryActivity
 * that is not in pick mode starts edit mode with the pressed folder selected. In edit mode a click
 * toggles that folder and its mask overlay; otherwise a click goes to the folder click listener
 * with the view mode and position. Selection is kept twice, in each bean's selected flag and in
 * selectedFolders, and the two must be changed together.
 */
package com.syneno.function.gallery.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.absbase.utils.DisplayUtils;
import com.bumptech.glide.Glide;
import com.syneno.R;
import com.syneno.bean.FolderBean;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.function.gallery.ui.ScrollSelectionListener;
import com.syneno.function.gallery.ui.SizeChangeListener;
import com.syneno.media.MediaUtils;
import com.syneno.utils.FontUtils;

import java.util.ArrayList;

public class FolderListAdapter extends ArrayAdapter {
    private Activity        activity;
    private int             columns;
    private LayoutInflater  inflater;
    private ArrayList<FolderBean> folders;
    /**
     * A SelectionList, so each add, remove or clear reports the new selection size to the
     * selection listener.
     */
    private ArrayList<FolderBean> selectedFolders;
    private Drawable background;

    private boolean editMode;
    private SizeChangeListener folderClickListener;
    private ScrollSelectionListener selectionListener;

    /**
     * Computed once in the constructor, so the cells do not follow later changes in screen width.
     */
    private int itemWidth;
    private int gap;
    private int margin;
    private int labelHeight;
    /**
     * Passed unchanged to the folder click listener.
     */
    private int folderViewMode = 0;

    /**
     * Goes through getFolder, so a position at or past the end gives null instead of throwing.
     */
    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    /**
     * Wraps ArrayList so that every change to the selection notifies the selection listener.
     */
    class SelectionList<E> extends ArrayList<E> {
        @Override
        public boolean remove(Object object) {
            boolean result = super.remove(object);
            if (selectionListener != null) {
                // The new size is sent after the removal, so a listener can show how many folders
                // are still selected.
                selectionListener.onAllSelectChangedAt(false, size());
            }
            return result;
        }

        @Override
        public boolean add(E object) {
            boolean result = super.add(object);
            if (selectionListener != null) {
                selectionListener.onAllSelectChangedAt(false, size());
                // Compares counts only. With 5 folders, the fifth add also fires
                // onAllSelectChanged(true).
                if (size() == folders.size()) {
                    selectionListener.onAllSelectChanged(true);
                }
            }
            return result;
        }

        @Override
        public void clear() {
            super.clear();
            if (selectionListener != null) {
                selectionListener.onAllSelectChangedAt(false, size());
            }
        }

        /**
         * Lets a caller empty the list without notifying. clearSelection uses the plain clear(),
         * which does notify.
         */
        public void clear(boolean notify) {
            super.clear();
            if (notify && selectionListener != null) {
                selectionListener.onAllSelectChangedAt(false, size());
            }
        }
    }

    public FolderListAdapter(Activity context, ArrayList<FolderBean> objects, int columns, int folderViewMode) {
        super(context, 0, objects);
        activity = context;
        folders = objects;
        inflater = LayoutInflater.from(activity);
        selectedFolders = new SelectionList<FolderBean>();
        editMode = false;
        this.columns = columns;
        Resources resources = context.getResources();
        gap = resources.getDimensionPixelSize(R.dimen.gallery_distance);
        margin = resources.getDimensionPixelSize(R.dimen.default_margin);
        // Splits the screen width, less the gaps between columns and both side margins, evenly.
        // For example, width 1080, 3 columns, gap 10 and margin 20 give (1080 - 20 - 40) / 3 =
        // 340. Integer division drops any remainder.
        itemWidth = (DisplayUtils.getScreenWidth() - (this.columns - 1) * gap - margin * 2) / this.columns;
        // Height of the name and count row, added below the square thumbnail.
        labelHeight = DisplayUtils.dpToPx(activity,40.5f);
        background = resources.getDrawable(R.drawable.gallery_floder_bg_shape);
        this.folderViewMode =folderViewMode;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    public FolderBean getFolder(int position) {
        if (position < folders.size()) {
            return folders.get(position);
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final FolderBean folder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.folder_item, null);
            // Each cell is a square thumbnail plus the label row, for example 340 by 340 +
            // labelHeight.
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth + labelHeight));
            holder.imageLayout = convertView.findViewById(R.id.image_layout);
            holder.thumbnail = convertView.findViewById(R.id.iv);
            holder.mask = convertView.findViewById(R.id.mask);
            holder.title = convertView.findViewById(R.id.name);
            holder.count = convertView.findViewById(R.id.num);
            FontUtils.applyFont(holder.title,holder.count);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        folder  = folders.get(position);
        // Listeners are set again on every bind because a recycled view may now show another
        // folder. The anonymous classes capture this call's folder and position.
        holder.imageLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only a gallery that is not picking deletes folders.
                if (activity instanceof GalleryActivity && !((GalleryActivity) activity).isPickMode() && !editMode) {
                    // editMode is false here, so the folder is marked selected. It is added before
                    // setEditMode(true), which does not clear the selection, so the redraw shows
                    // its mask.
                    folder.setSelected(!editMode);
                    selectedFolders.add(folder);
                    setEditMode(!editMode);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    folder.setSelected(!folder.isSelected());
                    // Updates only the clicked cell's mask instead of redrawing the whole list.
                    v.findViewById(R.id.mask).setVisibility(folder.isSelected() ? View.VISIBLE : View.GONE);
                    if (folder.isSelected()) {
                        selectedFolders.add(folder);
                    } else {
                        selectedFolders.remove(folder);
                    }
                } else {
                    // The folder click listener must be set before any click outside edit mode.
                    folderClickListener.onModeChanged(folderViewMode,position);
                }
            }
        });

        // Mask visibility is set from the bean on every bind, since a recycled view keeps the
        // previous folder's state.
        if (editMode) {
            boolean checked = folder.isSelected();
            holder.mask.setVisibility(checked ? View.VISIBLE : View.GONE);
        } else {
            holder.mask.setVisibility(View.GONE);
        }

        // 設置標題和文件數量
        holder.title.setText(folder.getName());
        holder.count.setText("(" + folder.getCount() + ")");

        // 加載封面縮略圖

        holder.thumbnail .setBackgroundResource(R.drawable.album_icon_default);

        String path = folder.getCover().getPath();
        // Media that MediaUtils reports as an image is loaded from its path. Anything else is
        // loaded as a bitmap from the path parsed as a Uri.
        if (MediaUtils.getMediaInfo(path) != null && MediaUtils.isImage(MediaUtils.getMediaInfo(path).path)) {
            Glide.with((Activity) getContext())
                    .load(path)
                    .into(holder.thumbnail);
        }else {
            Glide.with((Activity) getContext())
                    .asBitmap()
                    .load(
                            Uri.parse(path)
                                    .toString())
                    .into(holder.thumbnail);
        }
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return folders == null || folders.size() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    /**
     * Replaces the list but keeps the current selection. Later all-selected checks compare against
     * the new list's size.
     */
    public void setFolders(ArrayList<FolderBean> folders) {
        this.folders = folders;
        this.notifyDataSetChanged();
    }

    /**
     * Does nothing if the mode is unchanged. On leaving edit mode the selection is cleared before
     * the listener hears of the change, and a redraw then hides every mask.
     */
    public void setEditMode(boolean editMode) {
        if (editMode != this.editMode) {
            this.editMode = editMode;
            if (!this.editMode) {
                clearSelection();
            }
            if (selectionListener != null) {
                selectionListener.onSelectModeChanged(this.editMode);
            }
            this.notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        // Flags are reset before the list is emptied because the flags decide mask visibility on
        // the next bind.
        int count = selectedFolders.size();
        for (int i = 0; i < count; i++) {
            selectedFolders.get(i).setSelected(false);
        }
        selectedFolders.clear();
    }

    public void setSelectionListener(ScrollSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setFolderClickListener(SizeChangeListener listener) {
        this.folderClickListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public ArrayList<FolderBean> getSelectedFolders() {
        // Returns a copy, so a caller's changes cannot reach the selection list or skip its
        // notifications.
        ArrayList<FolderBean> result = new ArrayList<>();
        int count = selectedFolders.size();
        for (int i = 0; i < count; i++) {
            result.add(selectedFolders.get(i));
        }
        return result;
    }

    /**
     * Skips folders that are already selected, so none is added twice. When the last missing
     * folder is added, the all-selected event fires.
     */
    public void selectAll(boolean select) {
        if (folders == null) {
            return;
        }
        if (select) {
            int count = folders.size();
            for (int i = 0; i < count; i++) {
                FolderBean folder = folders.get(i);
                if (!folder.isSelected()) {
                    folder.setSelected(true);
                    selectedFolders.add(folder);
                }
            }
        } else {
            clearSelection();
        }
        // Redraws so that every mask matches the new flags.
        notifyDataSetChanged();
    }

    /**
     * Caches a cell's child views in its tag, so rebinding a recycled view does not search for
     * them again.
     */
    public static class ViewHolder {
        View  imageLayout;
        ImageView thumbnail;
        ImageView mask;
        TextView title;
        TextView count;
    }
}
