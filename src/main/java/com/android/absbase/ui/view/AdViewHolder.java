/*
 * Inflates the given layout into a RecyclerView row and changes only its visibility: setUp hides
 * it during construction and bindAd shows it for a non-null ad.
 */
package com.android.absbase.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List row that shows one ad in the given layout. setUp() is the set-up hook, getDecoration() its
 * decoration and bindAd(ad) binds the converted ad; with no ad (no ad SDK runs here) the row stays
 * hidden.
 */
public class AdViewHolder extends RecyclerView.ViewHolder {
    public AdViewHolder(Context context, int adLayout) {
        // Inflating against a throwaway FrameLayout without attaching lets the root's layout
        // params be read while the view stays free of any parent.
        super(LayoutInflater.from(context).inflate(adLayout, new FrameLayout(context), false));
        setUp();
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    protected void setUp() {
        itemView.setVisibility(View.GONE);
    }

    public AdDecoration getDecoration() {
        return new AdDecoration(itemView);
    }

    public void bindAd(Object ad) {
        itemView.setVisibility(ad == null ? View.GONE : View.VISIBLE);
    }
}
