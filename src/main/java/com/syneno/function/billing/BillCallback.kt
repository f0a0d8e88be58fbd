/*
 * Plain UI requests with no return values; each show method takes a Boolean to show or hide, and
 * onPurchaseResult reports success the same way.
 */
package com.syneno.function.billing

/**
 * What the plan pickers and the presenter ask of the paywall screen (BillingActivity).
 */
interface BillCallback {
    fun showPremium(show: Boolean)

    fun showVip(show: Boolean)

    fun showExitDialog()

    fun onPurchaseClick()

    fun onRestoreClick()

    fun onCloseClick()

    fun onPurchaseCurrentClick()

    fun onPurchaseResult(success: Boolean)

    fun showLoading(show: Boolean)
}
