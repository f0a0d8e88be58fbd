/*
 * Callback that StickerLoader runs on its worker thread after each load or reload request.
 */
package com.syneno.function.sticker.emoji;

public interface EmojiLoadCallback {
    void onReady();
}
