/*
 * Fills the context holder and the static instance as soon as a base context exists, then starts
 * the app-wide services in onCreate. The cached bitmap is one shared slot that any caller can set,
 * read or clear.
 */
package com.syneno.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.absbase.ContextHolder;
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver;
import com.android.absbase.ui.BaseApplication;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.tutorial.TutorialManager;

/**
 * The application. It fills the global context holder before anything reads resources, registers
 * the screen on/off/user-present receiver, starts billing and the tutorial catalogue, and holds the
 * one bitmap handed from a save to the share page.
 */
public class AppApplication extends BaseApplication {
    /**
     * Set in attachBaseContext, so currentInstance is non-null from then on.
     */
    private static AppApplication instance;

    private Bitmap cachedBitmap;

    public static AppApplication currentInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        // setContext falls back to this object when the application context is not yet available,
        // so the holder is filled before providers or onCreate read it.
        ContextHolder.setContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application, so the broadcasts arrive for as long as the process
        // lives.
        ScreenStatusBroadcastReceiver.register(this);
        BillingConfig.INSTANCE.init();
        TutorialManager.INSTANCE.register();
    }

    public void setCachedBitmap(Bitmap bitmap) {
        // Replaces any earlier bitmap without recycling it.
        cachedBitmap = bitmap;
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    /** Drops the reference only; the share page still shows the bitmap and recycles it itself. */
    public void clearCachedBitmap() {
        cachedBitmap = null;
    }
}
