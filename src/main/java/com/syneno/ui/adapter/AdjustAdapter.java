/*
 * One selectedPosition covers the whole list: a tap records it and repaints every row, and
 * bindHolder colours each row's icon and name by comparing its position with it.
 */
package com.syneno.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.function.filter.FilterAdjustItem;

/**
 * The adjust menu: one icon and name per adjustment; item 0 is the way back. The tapped item
 * stays highlighted until resetSelection.
 */
public class AdjustAdapter extends BaseListAdapter<FilterAdjustItem> {
    private final Context context;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;

    public AdjustAdapter(Context context) {
        this.context = context;
    }

    public void resetSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // This listener replaces any click listener the base class may have put on itemView, so
        // click reporting goes through clickListener here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so it stays right after rows
                // move.
                int position = holder.getAdapterPosition();
                // Position 0, the way back, and NO_POSITION (-1) both clear the selection, while
                // tapping row 2 selects 2. The selection is set before the listener runs, so a
                // listener that calls resetSelection clears it again.
                selectedPosition = position > 0 ? position : -1;
                if (clickListener != null) {
                    clickListener.onItemClick(v);
                }
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public long getStableItemId(int position) {
        // Ids follow positions, so they stay stable only while the list order does not change.
        return position;
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.collage_adjust_item, parent, false);
        // ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder holder, int position) {
        FilterAdjustItem item = items.get(position);
        ImageView icon = holder.itemView.findViewById(R.id.adjust_icon);
        TextView name = holder.itemView.findViewById(R.id.adjust_name);
        int color = context.getResources().getColor(position == selectedPosition
                ? R.color.edit_bottom_select_color : R.color.edit_bottom_unselect_color);
        icon.setImageResource(item.getIconResId());
        icon.setColorFilter(color);
        name.setText(item.getNameResId());
        name.setTextColor(color);
    }
}
