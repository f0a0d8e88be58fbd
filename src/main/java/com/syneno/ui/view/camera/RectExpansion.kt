/*
 * Grows a rectangle in place by the same amount on every side and returns the same instance for
 * chaining.
 */
package com.syneno.ui.view.camera

import android.graphics.Rect
import android.graphics.RectF

/**
 * Example: left 10 and right 20 with amount 2 give 8 and 22, so the width grows by 2 × amount, and
 * a negative amount shrinks it.
 */
fun RectF.expandFromCenter(amount: Float): RectF =
	apply {
		left -= amount
		right += amount
		top -= amount
		bottom += amount
	}

fun Rect.expandFromCenter(amount: Int): Rect =
	apply {
		left -= amount
		right += amount
		top -= amount
		bottom += amount
	}
