/*
 * Shows share targets as icons only, reusing the list, view types and wrapper entries of
 * ShareImageRecyclerAdapter. Each entry's label is set but kept hidden, and a selected entry gets
 * a colour filter on its icon.
 */
package com.syneno.function.share.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.ui.flow.item.FlowItem;
import com.syneno.utils.FontUtils;

public class ShareIconAdapter extends ShareImageRecyclerAdapter {

    /**
     * Every view type gets the icon layout, but only view type 0 is filled in by bindHolder.
     */
    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_icon_item, parent, false);
        return new ShareIconHolder(itemView);
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        FlowItem entry = items.get(position);
        switch (viewType) {
            case 0:
                // Type 0 entries must be ShareItemWrapper instances, or this cast throws
                // ClassCastException.
                ShareImageItem.ShareItemData data = ((ShareItemWrapper) entry).getItem();
                ShareIconHolder holder = (ShareIconHolder) viewHolder;
                holder.icon.setImageDrawable(data.getIcon());
                holder.label.setText(data.getLabel());
                holder.label.setVisibility(View.GONE);
                // Holders are recycled, so the filter is cleared for unselected items. Without the
                // else branch, a holder that last showed a selected item would keep its tint.
                if (data.isSelected()) {
                    holder.icon.setColorFilter(com.android.absbase.ContextHolder.getContext().getResources().getColor(R.color.share_more_btn_color_filter));
                } else {
                    holder.icon.setColorFilter(null);
                }
                break;
        }
    }

    private class ShareIconHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;

        public ShareIconHolder(final View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.share_icon_iv);
            label = itemView.findViewById(R.id.share_label);
            // The label is hidden both here and on every bind, so it never shows in this adapter
            // even after setText.
            label.setVisibility(View.GONE);
            FontUtils.applyFont(label);
        }
    }
}
