/*
 * A drag begins only through startDrag, which asks the FloatViewManager for a float view and sizes
 * and places it over the row. While floatView is set, the list takes every touch; moves shift the
 * float point along the allowed axes, and release or cancel ends the drag. stopDragWithVelocity
 * removes or moves the item, returns the view to the manager and clears the drag state.
 */
package com.syneno.ui.view.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be picked up as a floating view, dragged (flags 1|2 horizontally, 4|8
 * vertically) and dropped to move them, or slid away to remove them. The adapter must be an
 * ArrayAdapter for moves and removes.
 */
public class DragSortListView extends ListView {

    private FloatViewManager floatViewManager;
    private View floatView;
    /**
     * Top-left corner of the float view in list coordinates; dispatchDraw translates by it.
     */
    private final Point floatPoint = new Point();
    private final Point touchPoint = new Point();
    /**
     * -1 when no drag is running.
     */
    private int dragPosition = -1;
    private int dragFlags;
    private int deltaX;
    private int deltaY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager floatViewManager) {
        this.floatViewManager = floatViewManager;
    }

    /** Rows can be dragged once a float view manager is set. */
    public boolean isDragEnabled() {
        return floatViewManager != null;
    }

    /** True while a drag holds the touch stream. */
    public boolean listViewIntercepted() {
        return floatView != null;
    }

    /** deltaX/deltaY is the touch point within the row, so the float view does not jump. */
    public boolean startDrag(int position, int dragFlags, int deltaX, int deltaY) {
        // Only one drag runs at a time, and a drag that allows no axis is refused.
        if (!isDragEnabled() || floatView != null || dragFlags == 0) {
            return false;
        }
        View view = floatViewManager.onCreateFloatView(position);
        if (view == null) {
            return false;
        }
        // Turns the adapter position into a child index; position 5 with 1 header and first
        // visible position 3 gives child 3.
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        floatView = view;
        dragPosition = position;
        this.dragFlags = dragFlags;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        floatPoint.set(row.getLeft(), row.getTop());
        // Measured and laid out by hand to the row's exact size, since the list draws it directly
        // rather than laying it out as a child.
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the stream from the child rows once a drag is running, so moves reach
        // onTouchEvent.
        return floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        touchPoint.set((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // An axis that is not allowed keeps its starting coordinate, so a vertical-only
                // drag stays aligned with the list.
                if ((dragFlags & 3) != 0) {
                    floatPoint.x = touchPoint.x - deltaX;
                }
                if ((dragFlags & 12) != 0) {
                    floatPoint.y = touchPoint.y - deltaY;
                }
                // The manager receives the same Point object, so it can adjust floatPoint before
                // the redraw.
                floatViewManager.onDragFloatView(floatView, floatPoint, touchPoint);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDragWithVelocity(false, 0);
                break;
        }
        return true;
    }

    /**
     * Ends the drag: with remove the row is deleted, otherwise it moves to the row under the
     * float view's centre. velocityX is the release speed of a slide.
     */
    public boolean stopDragWithVelocity(boolean remove, float velocityX) {
        if (floatView == null) {
            return false;
        }
        if (remove) {
            removeItem(dragPosition);
        } else {
            // The target is the row under the float view's vertical centre, minus headers. A miss
            // or a header gives a negative value, and nothing moves.
            int target = pointToPosition(getWidth() / 2, floatPoint.y + floatView.getHeight() / 2) - getHeaderViewsCount();
            ListAdapter adapter = getAdapter();
            if (adapter instanceof ArrayAdapter && target >= 0 && target < adapter.getCount() && target != dragPosition) {
                ArrayAdapter arrayAdapter = (ArrayAdapter) adapter;
                Object item = arrayAdapter.getItem(dragPosition);
                arrayAdapter.remove(item);
                // Remove, then insert at the target: with A B C D, moving 0 to 2 gives B C A D.
                arrayAdapter.insert(item, target);
            }
        }
        // The manager gets the view back in every case, including when nothing moved.
        floatViewManager.onDestroyFloatView(floatView);
        floatView = null;
        dragPosition = -1;
        invalidate();
        return true;
    }

    public void removeItem(int which) {
        ListAdapter adapter = getAdapter();
        // Positions out of range and adapters other than ArrayAdapter are ignored.
        if (adapter instanceof ArrayAdapter && which >= 0 && which < adapter.getCount()) {
            ((ArrayAdapter) adapter).remove(adapter.getItem(which));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatPoint.x, floatPoint.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point floatPoint, Point touchPoint);

        void onDestroyFloatView(View floatView);
    }
}
