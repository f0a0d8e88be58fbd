/*
 * A RecyclerView that gives itself a horizontal LinearLayoutManager when constructed, and offers
 * helpers for item spacing, edge padding and scrolling to a position. Spacing and padding are
 * added as item decorations, so each call adds one more decoration on top of earlier ones. A click
 * binder set before any adapter exists is held in pendingClickListener and handed over when
 * setAdapter runs. Both hand-over paths cast the adapter to BaseListAdapter.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syneno.ui.ItemClickBinder;
import com.syneno.ui.adapter.BaseListAdapter;

/**
 * 横向RecyclerView
 */
public class HorizontalRecyclerView extends RecyclerView {
    /**
     * Click binder waiting for an adapter; cleared once setAdapter passes it on.
     */
    private ItemClickBinder pendingClickListener;

    public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOrientation(context);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOrientation(context);
    }

    public HorizontalRecyclerView(Context context) {
        super(context);
        initOrientation(context);
    }

    /** 初始化Orientation */
    private void initOrientation(Context context) {
        setOrientation(false);
    }

    /** 设置方向 */
    public void setOrientation(boolean isVertical) {
        // Each call installs a new layout manager, replacing any earlier one.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(isVertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
    }

    /** 设置每个ItemView的间隔 */
    public void setSpacing(final int spacing) {
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView lParent, RecyclerView.State state) {
                int position = lParent.getChildPosition(view);

                // Right offset of spacing after every item except the last, so five items get four
                // gaps and no trailing space.
                outRect.set(0, 0, position == getAdapter().getItemCount() - 1 ? 0 : spacing, 0);
            }
        });
    }

    /** 设置Padding */
    public void setPadding(final int padding) {
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView lParent, RecyclerView.State state) {
                int position = lParent.getChildPosition(view);
                // Left padding goes on every item and right padding only on the last, so the gaps
                // between items also get padding.
                if (position == getAdapter().getItemCount() - 1) {
                    outRect.right = padding;
                }
                outRect.left = padding;
            }
        });
    }

    /** 设置选中某个item */
    public void setSelection(int position) {
        smoothScrollToPosition(position);
    }

    /** 不带动画 */
    public void setSelectionNoAni(int position) {
        scrollToPosition(position);
    }

    /** 设置选中监听 */
    public void setOnItemClickListener(ItemClickBinder itemClickListener) {
        // The adapter must be a BaseListAdapter; a null adapter passes the cast and defers the
        // binder instead.
        BaseListAdapter listAdapter = (BaseListAdapter) getAdapter();
        if (listAdapter == null) {
            pendingClickListener = itemClickListener;
        } else {
            listAdapter.setItemClickBinder(itemClickListener);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        // Runs only when a binder was set while no adapter existed; the adapter passed here must
        // then be a BaseListAdapter.
        if (pendingClickListener != null) {
            ((BaseListAdapter)adapter).setItemClickBinder(pendingClickListener);
            pendingClickListener = null;
        }
    }
}
