package com.android.absbase.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List row that shows one ad in the given layout. J() is the set-up hook, w() its decoration and
 * w(ad) binds the converted ad; with no ad (no ad SDK runs here) the row stays hidden.
 */
public class w extends RecyclerView.ViewHolder {
    public w(Context context, int adLayout) {
        super(LayoutInflater.from(context).inflate(adLayout, new FrameLayout(context), false));
        J();
    }

    protected void J() {
        itemView.setVisibility(View.GONE);
    }

    public g w() {
        return new g(itemView);
    }

    public void w(Object ad) {
        itemView.setVisibility(ad == null ? View.GONE : View.VISIBLE);
    }
}
