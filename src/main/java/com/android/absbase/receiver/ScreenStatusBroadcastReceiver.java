/*
 * Passes the system's screen-on, screen-off and unlock broadcasts to any number of in-process
 * listeners through one shared receiver. register() hooks the shared instance into the system, and
 * addListener and removeListener decide who hears each broadcast. For each broadcast, every
 * listener gets onReceiveStatus first and then the one callback that matches the action.
 */
package com.android.absbase.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives SCREEN_ON, SCREEN_OFF and USER_PRESENT (registered at run time by the Application, as
 * these cannot be declared in the manifest) and hands each to the registered listeners.
 */
public class ScreenStatusBroadcastReceiver extends BroadcastReceiver {
    /**
     * The one receiver that register() hands to the system and that holds the listener list.
     */
    private static final ScreenStatusBroadcastReceiver INSTANCE = new ScreenStatusBroadcastReceiver();
    private static final String SCREEN_ACTION = "com.android.absbase.action.SCREEN_STATUS";

    /**
     * Copy-on-write, so a callback may add or remove listeners; the running loop keeps iterating
     * the list as it was when it began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static ScreenStatusBroadcastReceiver getInstance() {
        return INSTANCE;
    }

    public static String getScreenAction() {
        return SCREEN_ACTION;
    }

    /** True while the keyguard is shown. */
    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    /** Registers the shared receiver with the system for the three screen broadcasts. */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(INSTANCE, filter);
    }

    public void addListener(Listener listener) {
        // Null is ignored and an equal listener is added only once, so repeated adds never double
        // the callbacks.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action, or any action besides the three, reaches only onReceiveStatus.
        for (Listener l : listeners) {
            l.onReceiveStatus(context, intent);
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                l.onScreenOn(context, intent);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                l.onScreenOff(context, intent);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                l.onUserPresent(context, intent);
            }
        }
    }

    /**
     * Every callback has an empty default, so a listener overrides only what it needs.
     */
    public interface Listener {
        default void onReceiveStatus(Context context, Intent intent) {
        }

        default void onScreenOn(Context context, Intent intent) {
        }

        default void onScreenOff(Context context, Intent intent) {
        }

        default void onUserPresent(Context context, Intent intent) {
        }
    }
}
