/*
 * Lists font effects as FontListItem views and marks one of them as selected, with an optional
 * 110% scale for that item. bindHolder marks the item at selectedPosition and keeps a weak
 * reference to its view. select moves the mark by updating the new and the previous view directly,
 * or rebinds everything when no view is given.
 */
package com.syneno.ui.font;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.function.store.EffectBean;
import com.syneno.ui.adapter.BaseListAdapter;

import java.lang.ref.WeakReference;

public class FontListAdapter extends BaseListAdapter<EffectBean> {

    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        return new FontViewHolder(new FontListItem(parent.getContext()));
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder viewHolder, int position) throws PackageManager.NameNotFoundException {
        FontViewHolder holder = (FontViewHolder) viewHolder;
        EffectBean bean = getItems().get(position);
        ((FontListItem) holder.itemView).bind(bean, position == selectedPosition);
        if (position == selectedPosition) {
            // Kept weakly so that select can clear this item later without a rebind.
            selectedView = new WeakReference<View>(holder.itemView);
            if (scaleEnabled) {
                holder.itemView.setScaleX(1.1f);
                holder.itemView.setScaleY(1.1f);
            }
        } else {
            // The scale is reset in this branch because a recycled view may still carry the 1.1
            // scale from an earlier selected bind.
            if (scaleEnabled) {
                holder.itemView.setScaleX(1f);
                holder.itemView.setScaleY(1f);
            }
        }
    }

    @Override
    public long getStableItemId(int position) {
        return position;
    }

    private int selectedPosition = 0;
    private WeakReference<View> selectedView;
    private boolean scaleEnabled;

    /**
     * v must be a FontListItem, since it is cast without a check.
     */
    public void select(int pos, View v) {
        if (pos == selectedPosition) {
            return;
        }
        selectedPosition = pos;
        if (v == null) {
            notifyDataSetChanged();
        } else {
            ((FontListItem) v).setSel(true);
            // Both checks guard the unselect, because no item may have been bound selected yet or
            // the old view may have been collected.
            if (selectedView != null && selectedView.get() != null) {
                ((FontListItem) selectedView.get()).setSel(false);
                // The previous view's scale is reset whether or not scaleEnabled is set.
                selectedView.get().setScaleX(1f);
                selectedView.get().setScaleY(1f);
            }
            selectedView = new WeakReference<View>(v);
        }
    }

    private class FontViewHolder extends RecyclerView.ViewHolder {

        public FontViewHolder(View itemView) {
            super(itemView);
        }
    }
}
