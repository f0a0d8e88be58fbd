/*
 * Shows an alert dialog in which the negative button and any cancellation both run onCancel, and
 * the positive button runs onRetry. When the activity is already finishing, no dialog is shown and
 * neither callback runs.
 */
package com.syneno.ui.view.dialog

import android.app.Activity
import android.app.AlertDialog

/**
 * A tip with a cancel and a retry button. Backing out of it counts as cancel.
 */
object TipDialog {

    @JvmStatic
    fun show(activity: Activity, titleRes: Int, messageRes: Int, cancelTextRes: Int, retryTextRes: Int,
             onRetry: () -> Unit, onCancel: () -> Unit) {
        if (activity.isFinishing) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setNegativeButton(cancelTextRes) { _, _ -> onCancel() }
            .setPositiveButton(retryTextRes) { _, _ -> onRetry() }
            .setOnCancelListener { onCancel() }
            .show()
    }
}
