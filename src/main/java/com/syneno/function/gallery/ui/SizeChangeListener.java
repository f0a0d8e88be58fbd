package com.syneno.function.gallery.ui;

/**
 * Receives the new width and height after a size change.
 */
public interface SizeChangeListener {

  void onSizeChanged(int w, int h);
}
