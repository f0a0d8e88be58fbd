/*
 * Callbacks for entering or leaving select mode and for toggling select-all, each also with a
 * positioned variant.
 */
package com.syneno.function.gallery.ui;

public interface ScrollSelectionListener {

    void onSelectModeChanged(boolean selectMode);

    void onSelectModeChangedAt(boolean selectMode, int position);

    void onAllSelectChanged(boolean allSelect);

    void onAllSelectChangedAt(boolean allSelect, int position);
}
