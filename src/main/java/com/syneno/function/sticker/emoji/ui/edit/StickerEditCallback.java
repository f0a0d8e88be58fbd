/*
 * A single request with no arguments; the implementer decides which sticker's settings to show.
 */
package com.syneno.function.sticker.emoji.ui.edit;

/**
 * Asks the editor to open the refine settings of the sticker being edited.
 */
public interface StickerEditCallback {
    void onOpenStickerSetting();
}
