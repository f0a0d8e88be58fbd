/*
 * ArrayAdapter that draws each ShareItemData as a ShareImageItem view. It uses the holder-in-tag
 * pattern so that recycled views skip the child lookups. getCount, getView and getItemAt all read
 * the list held in the items field, which setItems can replace.
 */
package com.syneno.function.share.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ShareImageArrayAdapter extends ArrayAdapter {


    private Context context;
    private List<ShareImageItem.ShareItemData> items;

    /**
     * Goes through getItemAt, so a position past the end gives null instead of throwing.
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }


    public ShareImageArrayAdapter(Context context, List<ShareImageItem.ShareItemData> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Only the upper bound is checked: a position equal to size or above returns null, while a
     * negative position still throws from List.get.
     */
    public ShareImageItem.ShareItemData getItemAt(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareImageItem.ShareItemViews views;
        // A new view has its icon and label looked up once and stored as the tag. A recycled view
        // reads them back from that tag, which only works because every view this method returns
        // is a ShareImageItem with a ShareItemViews tag.
        if (convertView == null) {
            views = new ShareImageItem.ShareItemViews();
            convertView = new ShareImageItem(context);
            ShareImageItem itemView = ((ShareImageItem) convertView);
            views.icon = itemView.getIcon();
            views.label = itemView.getLabel();
            convertView.setTag(views);
        } else {
            views = (ShareImageItem.ShareItemViews) convertView.getTag();
        }
        // Unlike getItemAt, this uses items.get directly, so an out-of-range position throws.
        ShareImageItem.ShareItemData data = items.get(position);
        ShareImageItem item = ((ShareImageItem) convertView);
        item.setItemData(data);
        views.icon.setImageDrawable(data.getIcon());
        views.label.setText(data.getLabel());
        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // Null-safe, unlike getCount, which throws if items is null.
        return(items == null || items.size() == 0);
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    /**
     * Only swaps the reference this class reads. Nothing is redrawn until the caller notifies the
     * adapter.
     */
    public void setItems(List<ShareImageItem.ShareItemData> items) {
        this.items = items;
    }
}
