/*
 * Declares only the listener through which the editing view tells the panel about strokes and
 * about a change of current sticker.
 */
package com.syneno.function.sticker.emoji.ui;

import com.syneno.function.edit.EditableItem;

/**
 * The sticker edit panel's side of the editing view.
 */
public class StickerEditPanel {

    /**
     * Told by the editing view when the user paints on the current sticker and when another
     * sticker becomes the current one.
     */
    public interface StickerEditListener {
        /**
         * A paint step was added to the current sticker.
         */
        void onStrokeAdded();

        /**
         * Receives the item that has just become current.
         */
        void onBeanChanged(EditableItem item);
    }
}
