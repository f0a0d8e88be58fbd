/*
 * Adapter for a list of quality options, each showing a title and a lock icon when the item is
 * locked. getView reuses convertView and its tagged ViewHolder. The chosen row is marked through
 * the title TextView's selected state, and setSelectedPosition redraws every row through
 * notifyDataSetChanged.
 */
package com.syneno.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.bean.QualityItem;

import java.util.List;

public class QualityAdapter extends BaseAdapter {

    private Context context;
    private List<QualityItem> items;
    /**
     * Starts at 0, so the first item shows as selected until setSelectedPosition is called.
     */
    private int selectedPosition;

    public QualityAdapter(Context context, List<QualityItem> items) {
        this.context = context;
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null root, so the layout root's layout params from XML are not
            // applied.
            convertView = View.inflate(context, R.layout.item_quality, null);
            viewHolder = new ViewHolder();
            viewHolder.contentText = convertView.findViewById(R.id.tv_content);
            viewHolder.lockIcon = convertView.findViewById(R.id.iv_lock);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.contentText.setText(items.get(position).getTitle());
        // The selected state lets a state-based drawable or color on the text style the chosen
        // row.
        viewHolder.contentText.setSelected(position == selectedPosition);
        // Set on every call, because a reused view keeps the visibility of the item it showed
        // last.
        viewHolder.lockIcon.setVisibility(items.get(position).isLocked() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Reads the same flag that decides whether the lock icon is shown.
     */
    public boolean isItemLocked(int position) {
        return items.get(position).isLocked();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public class ViewHolder {
        TextView contentText;
        ImageView lockIcon;
    }
}
