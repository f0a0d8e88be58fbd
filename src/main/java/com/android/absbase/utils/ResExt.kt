/*
 * Kotlin shortcuts over DisplayUtils and ResourceUtils.
 */
package com.android.absbase.utils

/** dp value of this number in px. */
fun Float.dpToPx(): Float = DisplayUtils.dpToPx(this).toFloat()

fun getColorCompat(colorRes: Int): Int = ResourceUtils.getColor(colorRes)
