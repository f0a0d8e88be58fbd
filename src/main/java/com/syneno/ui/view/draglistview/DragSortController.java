/*
 * Turns touches on a DragSortListView into drag-to-sort and slide-to-remove gestures. onTouch
 * passes each event to a gesture detector whose callbacks find the touched row through handle
 * views and call startDrag. While a drag is under way with dragEnabled set in dragMode 1, a second
 * detector reads fling speed to decide on removal. onDragFloatView records the float view's x, so
 * that release and fling can judge how far the row slid. State for each gesture is reset in onDown
 * and again on up or cancel.
 */
package com.syneno.ui.view.draglistview;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortController extends FloatViewFactory implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Decides how a sort drag starts: 0 at touch down, 1 after a vertical move past touchSlop, 2
     * on long press; any non-zero value also allows a horizontal slide from the drag handle.
     */
    private int removeMode = 0;
    private boolean sortEnabled = true;
    /**
     * dragEnabled gates horizontal slides and tap-to-remove; dragging is true while the current
     * gesture is a horizontal slide.
     */
    private boolean dragEnabled = false;
    private boolean dragging = false;

    private DragSortListView listView;
    private GestureDetector gestureDetector;
    private GestureDetector flingDetector;

    private int dragHandleId;
    private int flingHandleId;
    private int sortHandleId;

    /**
     * In mode 0 a tap on the fling handle removes the row; mode 1 turns on the fling detector and
     * the remove-position lookup.
     */
    private int dragMode;
    private int downX;
    private int downY;
    /**
     * Row under the drag handle at touch down, or INVALID_POSITION.
     */
    private int downPosition = -1;
    private int touchSlop;
    private int floatPosX;
    /**
     * Left and top of the row last hit by pointToHandlePosition; these are subtracted from touch
     * coordinates to give the offset inside the row passed to startDrag.
     */
    private int itemLeft;
    private int itemTop;
    /**
     * Row under the sort handle at touch down; it is found only in dragMode 1 and is the row a
     * slide starts from.
     */
    private int touchPosition = -1;
    private int singleTapPosition = -1;
    private boolean tracking;
    /**
     * Reused buffer for getLocationOnScreen.
     */
    private int[] location = new int[2];
    private boolean dragStarted = false;

    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for
     * removing a sliding row.
     */
    private float flingVelocity = 500;

    public DragSortController(DragSortListView listView, int dragHandleId, int removeMode, int dragMode, int flingHandleId, int sortHandleId) {
        super(listView);
        this.listView = listView;
        gestureDetector = new GestureDetector(listView.getContext(), this);
        flingDetector = new GestureDetector(listView.getContext(), flingListener);
        flingDetector.setIsLongpressEnabled(false);//禁止长按动作

        // How far, in pixels, a finger must move before onScroll treats it as a drag or a slide.
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        this.dragHandleId = dragHandleId;
        this.flingHandleId = flingHandleId;
        this.sortHandleId = sortHandleId;
        setDragMode(dragMode);
        setRemoveMode(removeMode);
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /**
     * Set method of dragging: click drag, slide drag.
     */
    public void setDragMode(int mode) {
        dragMode = mode;
    }

    /**
     * Dragging
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * Start dragging of the item under the specified position
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        // The position includes header rows, and listView.startDrag receives the index without
        // them. Flags are 12 for a sort drag and 12 with 1 and 2 added for a slide when sorting is
        // on; the slide case is only 0|1|2 = 3, because dragging already excludes the 12. The
        // result goes into dragStarted, which stops onScroll from starting a second drag and lets
        // onTouch feed the fling detector.
        int pos = position - listView.getHeaderViewsCount();
        //Vertical dragging while sorting
        int dragFlags = sortEnabled && !dragging ? 12 : 0;
        //Support horizontal dragging
        dragFlags = (dragEnabled && dragging) ? (dragFlags | 1 | 2) : dragFlags;
        //Start dragging
        dragStarted = listView.startDrag(pos, dragFlags, deltaX, deltaY);
        return dragStarted;
    }

    /**
     * To force control of drag and drop
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Returns false in every case, so the list still handles each event itself.
        if (!listView.isDragEnabled() || listView.listViewIntercepted()) {
            return false;
        }
        gestureDetector.onTouchEvent(ev);
        if (dragEnabled && dragStarted && dragMode == 1) {
            flingDetector.onTouchEvent(ev);
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragEnabled && dragging) {
                    // Example: width 1080 and float x -600 give an offset of 600, which is more
                    // than 540, so the row is dropped as removed with zero velocity.
                    int offset = floatPosX >= 0 ? floatPosX : -floatPosX;
                    if (offset > listView.getWidth() / 2) {
                        listView.stopDragWithVelocity(true, 0);
                    }
                }
                //Continue to the last step
            case MotionEvent.ACTION_CANCEL:
                // Reached from ACTION_UP by fall-through, so per-gesture flags are cleared after
                // both up and cancel.
                dragging = false;
                dragStarted = false;
                break;
        }
        return false;
    }

    /**
     * Overrides the empty version in FloatViewFactory; x is kept only during a slide, so a sort
     * drag leaves floatPosX at the 0 set in onDown.
     */
    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        //Remember the horizontal position of the float view while sliding
        if (dragEnabled && dragging) {
            floatPosX = floatPoint.x;
        }
    }

    public int getDragPosition(MotionEvent ev) {
        return getDragHandlePosition(ev);
    }

    /**
     * Returns -1, which equals INVALID_POSITION, when dragMode is not 1.
     */
    public int getRemovePosition(MotionEvent ev) {
        //Get the items under the slide
        return (dragMode == 1) ? getFlingHandlePosition(ev) : -1;
    }

    public int getDragHandlePosition(MotionEvent ev) {
        return pointToHandlePosition(ev, dragHandleId);
    }

    public int getFlingHandlePosition(MotionEvent ev) {
        // Looks up sortHandleId; flingHandleId is used only for the tap position in onDown.
        return pointToHandlePosition(ev, sortHandleId);
    }

    /**
     * Returns the row only when it is a real item, not a header or footer, and the raw screen
     * touch lies strictly inside the handle's screen box; handleId 0 uses the whole row. Example:
     * a handle drawn at screen x 900 with width 96 accepts rawX 950 but not 900. On a hit it also
     * stores the row's left and top.
     */
    public int pointToHandlePosition(MotionEvent ev, int handleId) {
        //Item under touch point
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        int position = listView.pointToPosition(x, y);
        int headerCount = listView.getHeaderViewsCount();
        int footerCount = listView.getFooterViewsCount();
        int count = listView.getCount();
        if (position != ListView.INVALID_POSITION && position >= headerCount && position < count - footerCount) {
            View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
            //All in the coordinate system of the screen coordinates
            int rawX = (int) ev.getRawX();
            int rawY = (int) ev.getRawY();
            // findViewById returns null when the row has no such handle, and the lookup then
            // fails.
            View dragBox = handleId == 0 ? child : child.findViewById(handleId);
            if (dragBox != null) {
                dragBox.getLocationOnScreen(location);
                if (rawX > location[0] && rawY > location[1] &&
                        rawX < location[0] + dragBox.getWidth() &&
                        rawY < location[1] + dragBox.getHeight()) {
                    //Item coordinates
                    itemLeft = child.getLeft();
                    itemTop = child.getTop();
                    return position;
                }
            }
        }
        return ListView.INVALID_POSITION;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        // Taken at press time so that onSingleTapUp removes the row that was under the finger when
        // it went down.
        if (dragEnabled && dragMode == 0) {
            //Position for a single tap
            singleTapPosition = pointToHandlePosition(ev, flingHandleId);
        }
        downPosition = getDragPosition(ev);
        // In removeMode 0 the sort drag starts at touch down, using the offsets getDragPosition
        // has just stored.
        if (downPosition != ListView.INVALID_POSITION && removeMode == 0) {
            startDrag(downPosition, (int) ev.getX() - itemLeft, (int) ev.getY() - itemTop);
        }
        //Initialization
        tracking = true;
        dragging = false;
        floatPosX = 0;
        //Get the item under the slide
        touchPosition = getRemovePosition(ev);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        //Calculate the coordinates relative to the listview item
        int downX = (int) e1.getX();
        // These locals take the down point from e1 and hide the fields set in onTouch.
        int downY = (int) e1.getY();
        int x = (int) e2.getX();
        int y = (int) e2.getY();
        int itemX = x - itemLeft;
        int itemY = y - itemTop;
        // Only movement past touchSlop starts a drag, and retries continue until startDrag returns
        // true or tracking is dropped. Example: downY 200, y 230 and a slop of 24 give 30 > 24, so
        // with removeMode 1 and sorting on a vertical drag starts.
        if (tracking && !dragStarted) {
            if (downPosition != ListView.INVALID_POSITION) {
                //Support drag
                if (removeMode == 1 && Math.abs(y - downY) > touchSlop && sortEnabled) {//Dragging
                    // Sort drag: vertical movement from the drag handle.
                    startDrag(downPosition, itemX, itemY);
                } else if (removeMode != 0 && Math.abs(x - downX) > touchSlop && dragEnabled) {//Slide
                    // Horizontal movement past slop with dragEnabled turns the gesture into a
                    // slide of the sort-handle row.
                    dragging = true;
                    startDrag(touchPosition, itemX, itemY);
                }
            } else if (touchPosition != ListView.INVALID_POSITION) {
                // The touch missed the drag handle but hit the sort handle: a horizontal move
                // starts a slide, while a vertical move past slop stops tracking for the rest of
                // the gesture.
                if (Math.abs(x - downX) > touchSlop && dragEnabled) {//Slide
                    dragging = true;
                    startDrag(touchPosition, itemX, itemY);
                } else if (Math.abs(y - downY) > touchSlop) {
                    tracking = false;
                }
            }
        }
        return false;

    }

    @Override
    public void onShowPress(MotionEvent ev) {
    }

    @Override
    public void onLongPress(MotionEvent ev) {
        //Only in long press mode with an item under the touch
        if (downPosition != ListView.INVALID_POSITION && removeMode == 2) {
            //Vibration
            listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            //Drag the item under the long press
            startDrag(downPosition, downX - itemLeft, downY - itemTop);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // Removes the row only in dragMode 0 when the press landed on the fling handle; the header
        // count is taken off to get the item index.
        if (dragEnabled && dragMode == 0 && singleTapPosition != ListView.INVALID_POSITION) {
            listView.removeItem(singleTapPosition - listView.getHeaderViewsCount());
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, final float velocityY) {
        // The main detector ignores flings; only flingListener acts on them.
        return false;
    }

    private GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (dragEnabled && dragging) {//滑动时松手时，回调松手时候的运动速度
                // Threshold of a fifth of the width. Example: width 1000 gives 200, so a rightward
                // fling faster than 500 removes the row unless its float x is already at -200 or
                // further left.
                int width = listView.getWidth() / 5;
                if (velocityX > flingVelocity) {
                    //Sliding velocity greater than 500 cases
                    if (floatPosX > -width) {
                        listView.stopDragWithVelocity(true, velocityX);
                    }
                } else if (velocityX < -flingVelocity) {
                    //小于-500的的情况下，
                    if (floatPosX < width) {
                        listView.stopDragWithVelocity(true, velocityX);
                    }
                }
                // Cleared after any fling during a slide; onTouch feeds this detector before its
                // own switch, so the half-width check on ACTION_UP does not run for the same
                // release.
                dragging = false;
            }
            return false;
        }
    };
}
