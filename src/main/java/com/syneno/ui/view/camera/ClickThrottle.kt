/*
 * Wraps a view's click listener so that repeated clicks close together are ignored.
 * setThrottledClickListener installs a private wrapper that remembers the time of the last click
 * it let through and passes only later clicks on to the real listener.
 */
package com.syneno.ui.view.camera

import android.view.View
import android.view.ViewConfiguration

object ClickThrottle {

	/**
	 * By default the minimum gap is the system double-tap timeout, and throttleClick = false
	 * passes every click straight through.
	 */
	fun setThrottledClickListener(
		view: View,
		listener: View.OnClickListener,
		throttleClick: Boolean = true,
		throttleTime: Int = ViewConfiguration.getDoubleTapTimeout()
	) {
		view.setOnClickListener(
			ThrottledClickListener(
				throttleClick,
				throttleTime,
				listener
			)
		)
	}

	// Drops clicks that arrive within [interval] ms of the last accepted one.
	private class ThrottledClickListener(
		private val enabled: Boolean,
		private val interval: Int,
		private val listener: View.OnClickListener
	) : View.OnClickListener {

		/**
		 * Starts at 0, so the first click always passes, because the current epoch time is far
		 * larger than any interval.
		 */
		private var lastClickTime = 0L

		override fun onClick(view: View) {
			if (enabled) {
				val currentTime = System.currentTimeMillis()
				// Example with interval 300: a click at 1000 passes, one at 1200 is dropped (200 <
				// 300), and one at 1300 passes (300 is not < 300).
				if (currentTime - lastClickTime < interval) {
					return
				}
				// Only accepted clicks move the reference time, so a burst of dropped clicks does
				// not extend the block.
				lastClickTime = currentTime
			}
			listener.onClick(view)
		}
	}
}
