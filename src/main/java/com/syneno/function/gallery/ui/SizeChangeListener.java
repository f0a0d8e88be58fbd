package com.syneno.function.gallery.ui;

/**
 * Receives a folder page's switch of view mode: to its folder grid, or to the photos of the folder
 * at folderIndex.
 */
public interface SizeChangeListener {

  void onModeChanged(int mode, int folderIndex);
}
