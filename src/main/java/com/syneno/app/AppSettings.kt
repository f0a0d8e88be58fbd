/*
 * Keeps two boolean flags in the shared PrefsHelper store, each reading as false until first
 * written. A switch of the hide setting is not stored here; it is passed on to AppBootstrap as a
 * pending gallery refresh.
 */
package com.syneno.app

import com.android.absbase.utils.PrefsHelper

/** Persisted secret-vault settings. */
object AppSettings {
    private const val KEY_VAULT_HIDDEN = "secret_vault_hidden"
    private const val KEY_RETURN_TO_GALLERY = "return_to_gallery_pending"
    /**
     * A getter, so every call goes back to whatever PrefsHelper.getInstance() returns at that
     * moment instead of holding one instance.
     */
    private val prefs: PrefsHelper get() = PrefsHelper.getInstance()

    @JvmStatic
    fun isSecretVaultHidden(): Boolean = prefs.getBoolean(KEY_VAULT_HIDDEN, false)

    @JvmStatic
    fun setSecretVaultHidden(hidden: Boolean) = prefs.putBoolean(KEY_VAULT_HIDDEN, hidden)

    @JvmStatic
    fun isReturnToGalleryPending(): Boolean = prefs.getBoolean(KEY_RETURN_TO_GALLERY, false)

    @JvmStatic
    fun setReturnToGalleryPending(pending: Boolean) = prefs.putBoolean(KEY_RETURN_TO_GALLERY, pending)

    /** A switch of the hide setting makes an open gallery rebuild its tabs on resume. */
    @JvmStatic
    fun setHideSecretVaultSwitched(switched: Boolean) {
        // A false argument does nothing, so this never clears a refresh that is already pending.
        if (switched) AppBootstrap.setPendingRefresh(true)
    }
}
