/*
 * RecyclerView adapter for the share screen that mixes share targets with ad entries.
 * getItemViewType gives 1 for AdItem entries and 0 for the rest. createHolder and bindHolder pick
 * the holder and binding by that type. Share entries arrive as ShareItemWrapper objects around
 * ShareItemData, and the label only shows when the list is long.
 */
package com.syneno.function.share.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adsdk.core.model.AdConverter;
import com.android.absbase.ui.view.AdDecoration;
import com.android.absbase.ui.view.AdViewHolder;
import com.syneno.R;
import com.syneno.ui.adapter.BaseListAdapter;
import com.syneno.ui.flow.ad.AdItem;
import com.syneno.ui.flow.item.FlowItem;
import com.syneno.utils.FontUtils;

public class ShareImageRecyclerAdapter extends BaseListAdapter<FlowItem> {


    /**
     * Type 0 is inflated with a null parent, so the layout's root parameters are not resolved
     * against the RecyclerView. Any type other than 0 or 1 gets a null holder.
     */
    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_image_item, null, false);
                return new ShareImageHolder(itemView);
            case 1:
                return new AdItemView(parent.getContext());
            default:
                return null;
        }
    }

    /**
     * Every entry that is not an AdItem must be a ShareItemWrapper, because bindHolder casts type
     * 0 entries to that class.
     */
    @Override
    public int getItemViewType(int position) {
        FlowItem entry = getItems().get(position);
        return entry instanceof AdItem ? 1 : 0;
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        FlowItem entry = items.get(position);
        switch (viewType) {
            case 0:
                ShareImageHolder holder = (ShareImageHolder) viewHolder;
                // getItem returns null until setItem is called, so every wrapper must hold data
                // before it is bound.
                ShareImageItem.ShareItemData data = ((ShareItemWrapper) entry).getItem();
                holder.icon.setImageDrawable(data.getIcon());
                holder.label.setText(data.getLabel());
                // Labels show only when there are more than 8 items. For example, 9 items show
                // labels and 8 items show icons alone. The check runs on every bind, so changing
                // the count and rebinding flips all labels.
                if (getItemCount() > 8) {
                    holder.label.setVisibility(View.VISIBLE);
                } else {
                    holder.label.setVisibility(View.GONE);
                }
                break;
            case 1:
                AdItemView itemView = (AdItemView) viewHolder;
                itemView.bind((AdItem) entry);
                break;
        }
    }

    /**
     * The id is the position itself, so an item's id changes when entries are inserted or removed
     * before it.
     */
    @Override
    public long getStableItemId(int position) {
        return position;
    }


    /**
     * Ad holder built from the sc_layout_style_inapp2 layout.
     */
    public class AdItemView extends AdViewHolder {

        public AdItemView(Context context) {
            super(context, R.layout.sc_layout_style_inapp2);
        }

        @Override
        protected void setUp() {
            super.setUp();
            AdDecoration decoration = getDecoration();
            if (decoration != null) {
                decoration.setBackground(R.drawable.store_ad_bg);
            }
        }

        /**
         * Turns the AdItem's source and data into the ad model that bindAd takes.
         */
        public void bind(AdItem adItem) {
            bindAd(AdConverter.convert(adItem.getAdSource(), adItem.getAdData()));
        }
    }


    private class ShareImageHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView label;

        public ShareImageHolder(final View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.share_icon);
            label = itemView.findViewById(R.id.share_label);
            FontUtils.applyFont(label);
        }
    }


    /**
     * Adapts a ShareItemData into a FlowItem so it can share one list with ad entries.
     */
    public static class ShareItemWrapper implements FlowItem<ShareImageItem.ShareItemData> {
        private ShareImageItem.ShareItemData item;

        public ShareImageItem.ShareItemData getItem() {
            return item;
        }

        public void setItem(ShareImageItem.ShareItemData item) {
            this.item = item;
        }
    }
}
