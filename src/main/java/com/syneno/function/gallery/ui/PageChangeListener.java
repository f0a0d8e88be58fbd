package com.syneno.function.gallery.ui;

/**
 * Told by a gallery tab page that its view was created, and asked to have a page (by tab
 * position) load again on its next setup.
 */
public interface PageChangeListener {

    void onPageViewCreated(int position);

    void markForRefresh(int position);
}
