/*
 * Base for RecyclerView adapters backed by a List: subclasses supply createHolder, bindHolder and
 * getStableItemId, while this class provides the count, ids, view types and click wiring. Clicks
 * and long clicks on each row's itemView are forwarded to the ItemClickBinder. A
 * NameNotFoundException thrown by bindHolder is printed instead of being passed on.
 */
package com.syneno.ui.adapter;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.ui.ItemClickBinder;

import java.util.Collections;
import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> items;
    protected ItemClickBinder clickListener;

    /**
     * One listener shared by every row; it reads clickListener at click time, so replacing the
     * binder affects rows that already exist.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v);
            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Returning false, when there is no binder or the binder declines, leaves the long
            // click unconsumed.
            return clickListener != null && clickListener.onItemLongClick(v);
        }
    };

    /**
     * A null list counts as empty, so getItemCount is 0 before setItems is called.
     */
    public int getDataSize() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return getStableItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemLayoutType(position);
    }

    @Override
    public int getItemCount() {
        return getDataSize();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = createHolder(parent, viewType);
        // Listeners are attached only if a binder is set when the holder is created; holders
        // created before setItemClickBinder never get them.
        if (clickListener != null) {
            holder.itemView.setOnClickListener(itemClickListener);
            holder.itemView.setOnLongClickListener(itemLongClickListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // If bindHolder throws partway, the row keeps whatever it had set before the exception.
        try {
            bindHolder(holder, position);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the caller's list itself; changes made to it from outside need their own notify call.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        if (items == null) {
            // The empty list returned here is immutable, unlike a list given to setItems.
            return Collections.emptyList();
        }
        return items;
    }

    public void clearItems() {
        if (items != null) {
            // Clears the list passed to setItems, so the caller's list is emptied too.
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void setItemClickBinder(ItemClickBinder clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * By default all rows share view type 0; subclasses override this to use more layouts.
     */
    protected int getItemLayoutType(int position) {
        return 0;
    }

    public abstract long getStableItemId(int position);

    protected abstract RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType);

    protected abstract void bindHolder(RecyclerView.ViewHolder holder, int position) throws PackageManager.NameNotFoundException;
}
