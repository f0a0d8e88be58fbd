/*
 * Shows a horizontal row of color swatches, one ColorView per Integer color, and keeps exactly one
 * of them checked. bindHolder sizes each swatch and sets its margins. It checks the swatch at
 * selectedPosition and keeps a weak reference to that holder. select and selectPosition move the
 * check mark: select repaints the old and the tapped view in place, and falls back to a full
 * rebind when no view is given.
 */
package com.syneno.ui.font;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.absbase.utils.DisplayUtils;
import com.syneno.ui.adapter.BaseListAdapter;
import com.syneno.ui.view.ColorView;

import java.lang.ref.WeakReference;

public class ColorListAdapter extends BaseListAdapter<Integer> {

    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        ColorView colorView = new ColorView(parent.getContext());
        ColorViewHolder colorViewHolder = new ColorViewHolder(colorView);
        // The holder is stored as the view's tag so that select can get it back from the clicked
        // View.
        colorView.setTag(colorViewHolder);
        return colorViewHolder;
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ColorViewHolder holder = (ColorViewHolder) viewHolder;
        holder.position = position;
        int color = getItems().get(position);
        ColorView colorView = holder.colorView;
        ViewGroup.LayoutParams lp = colorView.getLayoutParams();
        if (lp == null) {
            // The params are created only on the first bind, with a fixed width of itemWidth
            // (40dp) and full row height; assigning them inline keeps lp non-null for the margin
            // step.
            colorView.setLayoutParams(lp = new ViewGroup.MarginLayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams) lp);
            marginLayoutParams.leftMargin = edgeMargin;
            // Every swatch gets edgeMargin on its left, and only the last one also gets it on its
            // right; with three colors that gives 20dp before each swatch and 20dp after the
            // third.
            marginLayoutParams.rightMargin = position == getItems().size() - 1 ? edgeMargin : 0;
        }

        colorView.setDimensions(dotOffset, centerOffset, strokeWidth,
                innerRadius);
        colorView.setColor(color);
        if (position == selectedPosition) {
            // Remembered so that a later select can uncheck this view without rebinding it.
            selectedHolder = new WeakReference<>(holder);
            colorView.setChecked(true);
        } else {
            colorView.setChecked(false);
        }
    }

    @Override
    public long getStableItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    private int selectedPosition = 0;
    private WeakReference<ColorViewHolder> selectedHolder =
            new WeakReference<ColorViewHolder>(null);

    /**
     * Sizes in pixels; the dot offset is half of 24dp, the center offset is half the 40dp cell,
     * and the inner radius is half of 18dp.
     */
    private int dotOffset = DisplayUtils.dpToPx(24.0F) / 2;
    private int cellSize = DisplayUtils.dpToPx(40.0F);
    private int centerOffset = cellSize / 2;
    private int strokeWidth = DisplayUtils.dpToPx(2.0F);
    private int innerRadius = DisplayUtils.dpToPx(18.0F) / 2;
    private int itemWidth = cellSize;
    private int edgeMargin = DisplayUtils.dpToPx(20.0F);

    public void select(int pos, View view) {
        // Selecting the position that is already selected changes nothing.
        if (pos == selectedPosition) {
            return;
        }
        selectedPosition = pos;

        if (view == null) {
            // With no view to update in place, every item is rebound so that bindHolder recomputes
            // the check marks.
            notifyDataSetChanged();
            return;
        }

        // The weak reference is empty if nothing was bound selected or the holder was collected,
        // and then there is nothing to uncheck.
        ColorViewHolder holder = selectedHolder.get();
        if (holder != null) {
            holder.colorView.setChecked(false);
        }
        Object tag = view.getTag();
        if (tag instanceof ColorViewHolder) {
            holder = (ColorViewHolder) tag;
            holder.colorView.setChecked(true);
        }

        // If the tag was not a holder, the previously remembered holder is stored again.
        selectedHolder = new WeakReference<>(holder);
    }

    /**
     * Unlike select, this has no early return for the current position; it unchecks the remembered
     * holder and rebinds only the new position, whose bind then remembers it.
     */
    public void selectPosition(int pos) {
        selectedPosition = pos;
        ColorViewHolder holder = selectedHolder.get();
        if (holder != null) {
            holder.colorView.setChecked(false);
        }
        notifyItemChanged(pos);
    }

    private class ColorViewHolder extends RecyclerView.ViewHolder {

        public ColorView colorView;
        public int position;

        public ColorViewHolder(ColorView itemView) {
            super(itemView);
            colorView = itemView;
        }
    }
}
