/*
 * A process-wide count of open popups, reached through the single INSTANCE; every method is
 * synchronized, so calls from any thread see one count.
 */
package com.syneno.helper;

/**
 * Counts the app's popups (guides) that are on screen, so a screen shows no second popup over
 * one.
 */
public final class PopupManager {
    private static final PopupManager INSTANCE = new PopupManager();

    private int showing;

    private PopupManager() {
    }

    public static PopupManager getInstance() {
        return INSTANCE;
    }

    public synchronized void onPopupShown() {
        showing++;
    }

    public synchronized void onPopupDismissed() {
        // The count floors at zero, so show, dismiss, dismiss leaves 0, and an unmatched dismissal
        // can not cancel out a popup shown later.
        if (showing > 0) {
            showing--;
        }
    }

    public synchronized boolean isPopupShowing() {
        return showing > 0;
    }
}
