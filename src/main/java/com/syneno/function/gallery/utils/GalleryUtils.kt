/*
 * Clears the decrypted vault copies; SecretVaultManager.loadItems decrypts them again on its next
 * run.
 */
package com.syneno.function.gallery.utils

/**
 * Cleanup of the gallery screen.
 */
object GalleryUtils {
    /** Deletes the readable copies of vault files once the gallery closes. */
    fun release() {
        SecretVaultManager.plainDir.deleteRecursively()
    }
}
