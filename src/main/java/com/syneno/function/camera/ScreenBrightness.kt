/*
 * Converts between the window's 0..1 brightness and a 0..255 scale.
 */
package com.syneno.function.camera

import android.app.Activity
import android.provider.Settings

/** The brightness of an activity's window, 0..255. */
object ScreenBrightness {

    /** The window's own brightness, or the system's while the window follows it. */
    fun getBrightness(activity: Activity): Int {
        val own = activity.window.attributes.screenBrightness
        // A negative value means the window follows the system. A value of 0.5 gives round(127.5)
        // = 128, and a missing system setting gives 128.
        return if (own >= 0) Math.round(own * 255)
        else Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
    }

    fun setBrightness(activity: Activity, brightness: Int) {
        val params = activity.window.attributes
        // Clamped first, so 300 becomes 255, which is 1.0.
        params.screenBrightness = brightness.coerceIn(0, 255) / 255f
        activity.window.attributes = params
    }
}
