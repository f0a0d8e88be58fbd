/*
 * Stand-in for the billing wrapper's price helper: the price of one unit of a subscription period.
 */
package com.android.billing.compat.util

import java.util.Locale

object PriceFormat {

    /**
     * Divides the price by [period] and writes the result in place of the number in [price], so the store's
     * currency sign stays: ("$23.99", 12, 23990000, "USD", 2) gives "$2.00".
     */
    fun formatUnitPrice(price: String, period: Int, micros: Long, currency: String, decimals: Int): String {
        val unit = String.format(Locale.US, "%.${decimals}f", micros / 1000000.0 / period)
        val number = Regex("\\d[\\d.,]*").find(price) ?: return "$currency $unit"
        return price.replaceRange(number.range, unit)
    }
}
