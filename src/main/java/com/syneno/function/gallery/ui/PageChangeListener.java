package com.syneno.function.gallery.ui;

/**
 * Receives the page position while scrolling and when a page is selected.
 */
public interface PageChangeListener {

    void onPageScrolled(int position);

    void onPageSelected(int position);
}
