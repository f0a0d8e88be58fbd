/*
 * The binder registers itself with the adapter in its constructor; the adapter's holders call
 * onItemClick with the clicked view, and the binder takes the position from the RecyclerView and
 * the id from the adapter.
 */
package com.syneno.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.ui.adapter.BaseListAdapter;

/**
 * Turns a click on a list item view into (list, view, position, id) for an ItemClickListener. It
 * hands itself to the adapter, whose holders then report their clicks here.
 */
public class ItemClickBinder {
    private final RecyclerView recyclerView;
    private final BaseListAdapter<?> adapter;
    /**
     * While this is null, clicks are dropped.
     */
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public ItemClickBinder(RecyclerView recyclerView, BaseListAdapter<?> adapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        adapter.setItemClickBinder(this);
    }

    public ItemClickBinder setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public ItemClickBinder setListener(ItemClickListener listener) {
        // An alias that also returns this for chaining.
        return setItemClickListener(listener);
    }

    public void onItemClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        // NO_POSITION comes back for a view no longer bound to an adapter position, e.g. while it
        // is being removed; such clicks are ignored.
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemClick(recyclerView, view, position, adapter.getItemId(position));
        }
    }

    /** Long presses are not consumed: no caller listens for them. */
    public boolean onItemLongClick(View view) {
        return false;
    }
}
