/*
 * Shows the time remaining on a countdown as text in an inflated layout, refreshed on each timer
 * tick. createTimer must run before start, and only its first call takes effect because an
 * existing timer is kept. The running flag keeps repeated start or stop calls from restarting or
 * re-cancelling the timer, and the timer's onFinish clears it. Each tick splits the remaining
 * milliseconds into days, hours, minutes and seconds, writes them as [DD:]HH:MM:SS and notifies
 * the listener at unit boundaries.
 */
package com.syneno.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.syneno.R

/**
 * Every constructor inflates item_countdown_layout into this view and takes its time TextView.
 */
class CountDownView : LinearLayout {
    private var timer: CountDownTicker? = null
    private var timeView: TextView? = null
    private var running = false
    private var listener: CountDownListener? = null

    /**
     * Each callback receives that unit's value from the tick that caused it.
     */
    interface CountDownListener {
        fun onDay(day: Long)
        fun onHour(hour: Long)
        fun onMinute(minute: Long)
        fun onSecond(second: Long)
    }

    constructor(context: Context) : super(context) {
        val inflate =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.item_countdown_layout, this)

        timeView = findViewById(R.id.time)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflate =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.item_countdown_layout, this)
        timeView = findViewById(R.id.time)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflate =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.item_countdown_layout, this)
        timeView = findViewById(R.id.time)
    }

    /**
     * countDownInterval defaults to one second, which matches the seconds shown on each tick.
     */
    fun createTimer(millisInFuture: Long, countDownInterval: Long = 1000) {
        if (timer == null) {
            timer = CountDownTicker(millisInFuture, countDownInterval)
        }
    }

    /**
     * The Android CountDownTimer.start measures from the moment it is called, so starting again
     * after stop counts down the full duration rather than resuming.
     */
    fun start() {
        if (!running) {
            timer?.start()
            running = true
        }
    }

    fun stop() {
        if (running) {
            timer?.cancel()
            running = false
        }
    }


    /**
     * Inner so its callbacks can write to timeView, listener and running.
     */
    inner class CountDownTicker(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Example: 90061000 ms gives 90061 s, so second 1, minute 1, hour 1, day 1 and the
            // text "01:01:01:01"; 3725000 ms shows "01:02:05" with no day part.
            var time = millisUntilFinished / 1000
            val second = time % 60
            time /= 60
            val minute = time % 60
            time /= 60
            val hour = time % 24
            time /= 24
            val day = time
            val finalSecond = pad(second)
            val finalMinute = pad(minute)
            val finalHour = pad(hour)
            var finalDay: String = if (0L == day) {
                ""
            } else {
                "${pad(day)}:"
            }
            timeView?.text = "$finalDay$finalHour:$finalMinute:$finalSecond"

            // onSecond fires on every tick; the larger units fire only on the tick where all
            // smaller units read 59.
            listener?.onSecond(second)
            if (second == 59L) {
                listener?.onMinute(minute)
            }
            if (minute == 59L && second == 59L) {
                listener?.onHour(hour)
            }
            if (hour == 23L && minute == 59L && second == 59L) {
                listener?.onDay(day)
            }
        }

        /**
         * Adds a leading zero only to single-digit values; a day count of 100 or more stays as it
         * is.
         */
        private fun pad(i: Long): String {
            val message = i.toString()
            if (message.length == 1) {
                return "0$message"
            }
            return message
        }

        override fun onFinish() {
            running = false
            cancel()
        }
    }
}
