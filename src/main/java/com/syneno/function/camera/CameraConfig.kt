/*
 * Reads display sizes through the application's WindowManager on every call, so results follow
 * rotation and nothing is cached.
 */
package com.syneno.function.camera

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import com.android.absbase.ContextHolder

/** Sizes of the camera screen, which shows the preview over the whole display. */
class CameraConfig {

    /** Height of the camera preview in px: the full display height. */
    fun getPreviewHeight(): Float = realMetrics().heightPixels.toFloat()

    companion object {
        // A single shared instance; the class holds no state.
        val instance = CameraConfig()

        /** Whether the system bars take part of the display, so the app window is smaller than it. */
        fun hasNavigationBar(): Boolean {
            val window = DisplayMetrics()
            display().getMetrics(window)
            // getRealMetrics counts the whole display and getMetrics only the app's area, so a
            // larger real size means bars take room, for example 2340 rows against 2208.
            return realMetrics().heightPixels > window.heightPixels || realMetrics().widthPixels > window.widthPixels
        }

        private fun display() =
            (ContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

        private fun realMetrics() = DisplayMetrics().also { display().getRealMetrics(it) }
    }
}
