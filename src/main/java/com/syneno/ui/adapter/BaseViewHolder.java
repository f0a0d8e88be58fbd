/*
 * RecyclerView holder that caches child-view lookups by id, so a view found once is not searched
 * for again in the row layout. inflate builds the row view without attaching it to parent and
 * wraps it in a holder.
 */
package com.syneno.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private View rootView;
    private SparseArray<View> viewCache;

    public BaseViewHolder(Context context, View rootView) {
        super(rootView);
        this.context = context;
        this.rootView = rootView;
        viewCache = new SparseArray<>();
    }

    public static BaseViewHolder inflate(Context context, ViewGroup parent, int layoutId) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseViewHolder(context, view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int viewId) {
        // The unchecked cast means a wrong T fails with ClassCastException at the caller. An id
        // that is not found is stored as null, so it is looked up again on every call.
        T view = (T) viewCache.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }
}
