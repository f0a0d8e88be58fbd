/*
 * Connects StickerLoader to StickerLoadListener: each listener is wrapped in an EmojiLoadCallback
 * whose onReady posts listener.onLoaded through a main-looper Handler. The callback is added
 * before requestLoad, so a load that finishes quickly still finds it.
 */
package com.syneno.function.sticker.emoji;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The editor's handle on the sticker sets, loaded on the StickerLoader thread. Setting the load
 * listener starts the first load, so the listener hears it; its calls arrive on the main thread.
 */
public class StickerManager extends StickerLoader {

    /**
     * Bound to the main looper, so posted calls run on the UI thread whatever thread onReady comes
     * from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public StickerManager(Context context) {
    }

    public void setOnLoadListener(final StickerLoadListener listener) {
        addListener(new EmojiLoadCallback() {
            @Override
            public void onReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded();
                    }
                });
            }
        });
        requestLoad();
    }

    public void reload() {
        requestReload();
    }
}
