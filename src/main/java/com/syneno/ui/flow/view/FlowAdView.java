/*
 * Builds a vertical column with the title TextView on top and a FrameLayout holder below it, then
 * puts the bound AdItem's view into that holder. bind may be called before or after the ad loads.
 * When the ad is not loaded yet, bind registers a listener that calls bind again, so setAdLayoutId
 * must run before the ad becomes ready. destroy releases the held item and empties the holder.
 */
package com.syneno.ui.flow.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.absbase.ContextHolder;
import com.android.absbase.ui.view.BaseAdView;
import com.syneno.ui.flow.ad.AdItem;

/**
 * A native ad card: a title line above the ad, whose view is built from the ad layout once the
 * bound item's ad is ready.
 */
public class FlowAdView extends BaseAdView {

    public TextView titleName;
    private final FrameLayout content;
    private int adLayoutId;
    /**
     * The last bound item. It is kept only so destroy can release it.
     */
    private AdItem adItem;

    public FlowAdView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleName = new TextView(context);
        content = new FrameLayout(context);
        column.addView(titleName);
        column.addView(content);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A null context means the application context. */
    public static FlowAdView create(Context context) {
        return new FlowAdView(context != null ? context : ContextHolder.getContext());
    }

    public void setAdLayoutId(int adLayoutId) {
        this.adLayoutId = adLayoutId;
    }

    public void setTitleLayoutVisibility(int visibility) {
        titleName.setVisibility(visibility);
    }

    public void bind(final AdItem item) {
        adItem = item;
        // Not loaded yet: the listener re-runs bind with the same item once it is ready, and no
        // view is added now.
        if (!item.isLoaded()) {
            item.setReadyListener(new AdItem.ReadyListener() {
                @Override
                public void onReady() {
                    bind(item);
                }
            });
            return;
        }
        // A view the item already has is reused. Otherwise a new one is created from adLayoutId,
        // which stays 0 if setAdLayoutId was never called.
        View view = item.getAdView() != null ? item.getAdView() : item.createAdView(adLayoutId);
        content.removeAllViews();
        // A reused view may still sit in an earlier holder. A View can have only one parent, and
        // addView throws for a child that already has one, so the view is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        content.addView(view);
    }

    @Override
    public void destroy() {
        if (adItem != null) {
            adItem.release();
            adItem = null;
        }
        content.removeAllViews();
        super.destroy();
    }
}
