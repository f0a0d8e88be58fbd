/*
 * Turns a vault change into a pending gallery refresh through AppBootstrap; a false argument is
 * ignored and never clears a refresh already pending.
 */
package com.syneno.app.config

import com.syneno.app.AppBootstrap

/** App-wide state flags. */
object AppState {
    /** A vault change marks the gallery for a refresh on its next resume. */
    @JvmStatic
    fun setVaultChanged(changed: Boolean) {
        if (changed) AppBootstrap.setPendingRefresh(true)
    }
}
