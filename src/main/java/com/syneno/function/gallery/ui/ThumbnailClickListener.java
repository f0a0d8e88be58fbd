/*
 * Callback for a click on a gallery cell, given the cell, its thumbnail data and a position.
 */
package com.syneno.function.gallery.ui;

import com.syneno.bean.ThumbnailBean;
import com.syneno.function.gallery.common.GalleryCellItem;

public interface ThumbnailClickListener {

    void onThumbnailClick(GalleryCellItem cell, ThumbnailBean data, int position);
}
