/*
 * Stores one-time camera flags in the app's preferences file.
 */
package com.syneno.app

import com.android.absbase.utils.PrefsHelper

/** Persisted one-time flags of the camera. */
object AppPrefs {
    private const val KEY_FIRST_CAMERA_TIP = "first_show_camera_tip"

    /**
     * Defaults to true, so the tip counts as first until false is stored.
     */
    @JvmStatic
    fun isFirstShowCameraTip(): Boolean = PrefsHelper.getInstance().getBoolean(KEY_FIRST_CAMERA_TIP, true)

    @JvmStatic
    fun setFirstShowCameraTip(first: Boolean) = PrefsHelper.getInstance().putBoolean(KEY_FIRST_CAMERA_TIP, first)
}
