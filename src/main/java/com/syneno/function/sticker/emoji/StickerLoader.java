/*
 * Runs sticker repository loading on a dedicated HandlerThread. Message 256 makes sure the
 * repository instance exists, and message 257 reloads it with the app context. After either one,
 * every registered callback runs onReady on that worker thread. release stops the thread and drops
 * any pending work.
 */
package com.syneno.function.sticker.emoji;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

public class StickerLoader {

    private final static String TAG = "R";
    private HandlerThread thread;
    private Looper looper;
    private Handler handler;
    /**
     * Copy-on-write, so listeners can be added from other threads while the worker is iterating
     * over them.
     */
    private CopyOnWriteArrayList<EmojiLoadCallback> listeners = new CopyOnWriteArrayList<>();

    public StickerLoader() {
        // The second argument is the thread priority passed to HandlerThread; the thread must be
        // started before getLooper can return its looper.
        thread = new HandlerThread(TAG, 5);
        thread.start();
        looper = thread.getLooper();
        initHandler(looper);
    }

    private void initHandler(Looper target) {
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 256:
                        // Only forces the repository instance to be created on this thread before
                        // the callbacks run.
                        StickerRepository.getInstance();
                        for (EmojiLoadCallback callback : listeners) {
                            callback.onReady();
                        }
                        break;

                    case 257:
                        StickerRepository.getInstance().reload(com.android.absbase.ContextHolder.getContext());
                        for (EmojiLoadCallback callback : listeners) {
                            callback.onReady();
                        }
                        break;
                }
            }
        };
    }


    public void requestLoad() {
        handler.sendEmptyMessage(256);
    }

    public void requestReload() {
        handler.sendEmptyMessage(257);
    }

    public void addListener(EmojiLoadCallback callback) {
        listeners.add(callback);
    }

    public void release() {
        try {
            listeners.clear();
            // Quitting the looper discards queued messages, so a load request still pending never
            // notifies anyone. Any Throwable thrown here is swallowed.
            looper.quit();
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
        }
    }
}
