/*
 * Sets the contract that lets the gallery screen treat every tab page alike. The screen forwards
 * button clicks, key presses, thumbnail picks and refresh requests to the current page through the
 * abstract methods, and reads back the page's adapter and item count. The protected fields give
 * each page a place for its listeners and state flags, but the base class never reads them itself.
 * Refreshing on resume falls back to a full setup unless a page overrides it.
 */
package com.syneno.app;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syneno.bean.ThumbnailBean;
import com.syneno.function.gallery.ui.PageChangeListener;
import com.syneno.function.gallery.ui.ScrollSelectionListener;
import com.syneno.function.gallery.ui.adapter.ListGridAdapter;

/**
 * Base of the gallery's tab pages (a Fragment, despite the name). The gallery screen forwards its
 * buttons, keys and refreshes to the current page through these methods.
 */
public abstract class GalleryBaseActivity extends Fragment {
    /** Selection/scroll listener of the page; the two names are used by different pages. */
    protected ScrollSelectionListener galleryCallback;
    protected ScrollSelectionListener galleryPanel;
    /** Page-change listener of the page; the two names are used by different pages. */
    protected PageChangeListener callback;
    protected PageChangeListener galleryHost;
    /** Set once the page's view exists (selectable in some pages). */
    protected boolean viewCreated;
    protected boolean selectable;
    /** Set when the page must reload on its next setup (editMode in some pages). */
    protected boolean needsRefresh;
    protected boolean editMode;

    /** True when the page handled the back button. */
    public abstract boolean onBackClick(View v);

    public abstract void onCancelClick(View v);

    public abstract void onShareClick(View v);

    public abstract void onDeleteClick(View v);

    public abstract boolean onKeyPress(int keyCode, KeyEvent event);

    public abstract ListGridAdapter getAdapter();

    /**
     * The base class never calls this; when it runs is left to the gallery screen and the page.
     */
    public abstract void setUpIfAdded();

    public abstract void onThumbnailSelected(ThumbnailBean bean, int position);

    public abstract void onSetup();

    public abstract void reload();

    public abstract void setNeedsRefresh(boolean flag);

    /** Number of items on the page (shown as the "n/total" count). */
    public abstract int getItemCount();

    /** Brings the page up to date when the gallery screen resumes. */
    public void onRefresh() {
        // A page that can bring itself up to date more cheaply than a full setup overrides
        // onRefresh to do less than onSetup.
        onSetup();
    }
}
