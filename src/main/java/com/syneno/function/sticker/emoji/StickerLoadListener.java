/*
 * The listener carries no data; it learns only that a load has finished.
 */
package com.syneno.function.sticker.emoji;

/**
 * Told on the main thread each time StickerManager has loaded or reloaded the sticker sets.
 */
public interface StickerLoadListener {
    void onLoaded();
}
