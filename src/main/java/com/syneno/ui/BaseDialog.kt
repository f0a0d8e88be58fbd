/*
 * setUp runs from the init block, before any subclass property initializers, so an overriding
 * setupViews must not rely on the subclass's own properties being set.
 */
package com.syneno.ui

import android.app.Dialog
import android.content.Context

/**
 * Dialog base: builds its views at construction through the set-up hook (setUp, also reached as
 * setupViews), so callers may bind data before show().
 */
open class BaseDialog(context: Context) : Dialog(context) {
    init {
        setUp(context)
    }

    open fun setUp(context: Context) {
        setupViews(context)
    }

    open fun setupViews(context: Context) {
    }
}
