/*
 * Single-method callback; the boolean passes a visibility flag to whoever listens.
 */
package com.syneno.function.collage.ui;

/**
 * Told by CollageCoverView when the lifted copy of a dragged cell has flown back and is hidden.
 */
public interface CollageCoverListener {
    void onCoverHidden(boolean visible);
}
