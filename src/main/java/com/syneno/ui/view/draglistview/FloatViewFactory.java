package com.syneno.ui.view.draglistview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Builds the dragged float view as an ImageView holding a snapshot bitmap of the list row.
 */
public class FloatViewFactory implements DragSortListView.FloatViewManager {
    private Bitmap floatBitmap;
    private ListView listView;
    private ImageView floatView;
    private int backgroundColor = Color.BLACK;

    public FloatViewFactory(ListView listView) {
        this.listView = listView;
    }

    /**
     * Sets the background color of the float view.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public View onCreateFloatView(int position) {
        // Converts the adapter position to a child index: headers are added and the first visible
        // position subtracted, so only on-screen rows are found.
        View itemView = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        // An off-screen row has no child view, so no float view is created.
        if (itemView == null) {
            return null;
        }
        // Clears the pressed state so the snapshot does not show the row highlighted.
        itemView.setPressed(false);
        //Enable the drawing cache of the list item
        itemView.setDrawingCacheEnabled(true);
        //Create Bitmap based on the view replication cache, and the bitmap is used to drag the picture
        floatBitmap = Bitmap.createBitmap(itemView.getDrawingCache());
        // The bitmap was copied from the cache above, so the cache can be switched off again.
        itemView.setDrawingCacheEnabled(false);
        //Put the bitmap on the ImageView
        if (floatView == null) {
            // A single ImageView is reused across drags.
            floatView = new ImageView(listView.getContext());
        }
        floatView.setBackgroundColor(backgroundColor);
        floatView.setPadding(0, 0, 0, 0);
        floatView.setImageBitmap(floatBitmap);
        // Sized to the row so the float view covers the row it replaces.
        floatView.setLayoutParams(new ViewGroup.LayoutParams(itemView.getWidth(),
                itemView.getHeight()));
        return floatView;
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
    }

    @Override
    public void onDestroyFloatView(View obj) {
        //Remove imageView, and release bitmap resources
        ImageView iv = (ImageView) obj;
        // Detaches the bitmap from the view before it is recycled below.
        iv.setImageDrawable(null);

        floatBitmap.recycle();
        floatBitmap = null;
    }
}
