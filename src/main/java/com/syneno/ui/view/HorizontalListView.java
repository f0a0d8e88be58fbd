/*
 * reload creates a view for every adapter item and adds them as children in adapter order.
 * onMeasure sums their widths into contentWidth, and onLayout places them side by side, shifted
 * left by the scroll offset. Both scrollTo and onLayout clamp that offset to 0..contentWidth -
 * width. A GestureDetector receives events from both onInterceptTouchEvent and onTouchEvent and
 * turns them into scrolls and taps. The data observer rebuilds every child on each change, so a
 * child's index always equals its adapter position. setSelection waits for the next layout, when
 * the measured widths are known.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's items out in one row and scrolls them sideways with the finger.
 * A tap on an item reports it to the OnItemClickListener. Every item view is kept, so it suits the
 * short lists of the editor's bars.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * The scroll offset in px: how far the row is shifted left; 0 shows the first item at the left
     * edge.
     */
    private float scroll;
    /**
     * The sum of the children's measured widths, recomputed in every onMeasure.
     */
    private int contentWidth;
    /**
     * Becomes true once the current gesture has scrolled, and is reset on every down.
     */
    private boolean dragging;
    /**
     * -1 means no selection is pending; the next onLayout uses it and resets it.
     */
    private int pendingSelection = -1;
    private final GestureDetector detector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Every new touch starts out as a possible tap.
                dragging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dragging = true;
                // distanceX is the finger's travel since the last scroll event and is positive
                // when the finger moves left, so adding it moves the row along with the finger.
                scrollTo(scroll + distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Hit-testing uses only x against the children's current bounds, which already
                // include the scroll shift; the child's index is passed as the position.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts from the beginning of the row; a data change reported through the
        // observer keeps the current scroll.
        scroll = 0;
        reload();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position is in view.
     */
    @Override
    public void setSelection(int position) {
        pendingSelection = position;
        requestLayout();
    }

    private void reload() {
        // The in-layout variants add and remove children without each one requesting a layout; a
        // single requestLayout follows at the end.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // No convertView is passed, so every change builds every item view anew.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
            }
        }
        requestLayout();
        invalidate();
    }

    private void scrollTo(float x) {
        // For example, with content 1500 and width 1000 the offset stays within 0..500. When the
        // content is narrower than the view the upper bound is negative, and max makes the offset
        // 0.
        scroll = Math.max(0, Math.min(x, contentWidth - getWidth()));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // an item as high as the list fills a list of fixed height; others take their own height
            int childHeight = params.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(heightMeasureSpec) : params.height;
            // A fixed size gives an EXACTLY spec. WRAP_CONTENT, and MATCH_PARENT that was not
            // resolved above, give UNSPECIFIED, so the child picks its own size.
            child.measure(params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : unspecified,
                    childHeight >= 0 ? MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY) : unspecified);
            height = Math.max(height, child.getMeasuredHeight());
            contentWidth += child.getMeasuredWidth();
        }
        // The width follows the parent's spec as for a plain View, not contentWidth, so the
        // visible row can be narrower than its content.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // left is the item's offset within the row. The scroll moves only when the item is partly
        // hidden, and then the item's left edge is placed at the view's left edge. With items 100
        // wide, a view 250 wide and scroll 0, selecting 3 gives left 300, so scroll becomes 300
        // before the clamp below.
        if (pendingSelection >= 0 && pendingSelection < getChildCount()) {
            View child = getChildAt(pendingSelection);
            int left = 0;
            for (int i = 0; i < pendingSelection; i++) {
                left += getChildAt(i).getMeasuredWidth();
            }
            if (left < scroll || left + child.getMeasuredWidth() > scroll + getWidth()) {
                scroll = left;
            }
        }
        pendingSelection = -1;
        // Clamped again because contentWidth or the view's width may have changed since the offset
        // was last set.
        scroll = Math.max(0, Math.min(scroll, contentWidth - getWidth()));
        int x = -Math.round(scroll);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is aligned to the top and keeps its measured height.
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /**
     * A sideways drag is taken from the items, so dragging over a clickable item still scrolls.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        // Interception begins only after the detector reports a scroll, so plain taps still reach
        // clickable items. Once a drag is detected, the rest of the gesture goes to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
