/*
 * Shows a dialog that cannot be cancelled and offers a free trial before the user quits, then
 * reports the user's choice to a RetainListener. setupViews inflates the layout and picks the try
 * button's text from a settings variant. It then wires the three buttons to onClick, staggers the
 * entrance of the four icons, starts a countdown to 24 hours after first launch, and logs a show
 * event. A click notifies the listener and then dismisses the dialog, and dismiss stops the
 * countdown before closing.
 */
package com.syneno.billing.retain

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.analytics.event.EventTracker
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.ui.BaseDialog
import com.syneno.ui.view.CountDownView

final class RetainDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    /**
     * Stays null until setListener is called, and a click then closes the dialog without notifying
     * anyone.
     */
    private var listener: RetainListener? = null
    private var titleText: TextView? = null
    private var descriptionText: TextView? = null
    private var premiumIcon1: ImageView? = null
    private var premiumIcon2: ImageView? = null
    private var premiumIcon3: ImageView? = null
    private var premiumIcon4: ImageView? = null
    private var tryButton: Button? = null
    private var quitButton: Button? = null
    private var closeButton: ImageView? = null
    private var timeCountText: TextView? = null
    private var countDownView: CountDownView? = null

    interface RetainListener {
        fun onTry()
        fun onQuit()
    }

    fun setListener(listener: RetainListener) {
        this.listener = listener
    }

    override fun setupViews(context: Context) {
        super.setupViews(context)
        setContentView(R.layout.dialog_retain)
        titleText = findViewById(R.id.tv_retain_title)
        descriptionText = findViewById(R.id.tv_retain_description)
        premiumIcon1 = findViewById(R.id.iv_premium_dialog_01)
        premiumIcon2 = findViewById(R.id.iv_premium_dialog_02)
        premiumIcon3 = findViewById(R.id.iv_premium_dialog_03)
        premiumIcon4 = findViewById(R.id.iv_premium_dialog_04)

        tryButton = findViewById(R.id.btn_try_for_free)
        closeButton = findViewById(R.id.iv_close)
        // Variant 1 gets the standard trial text, and every other value gets the test text.
        if (AppBootstrap.AppSettings.getTryForFreeVariant() == 1) {
            tryButton?.setText(context.getString(R.string.gp_retain_try_for_free))
        } else {
            tryButton?.setText(context.getString(R.string.gp_retain_try_for_free_test))
        }
        quitButton = findViewById(R.id.btn_quit)
        tryButton?.setOnClickListener(this)
        quitButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)
        // Back presses and outside touches will not close the dialog, so it ends through the
        // buttons or a direct dismiss call.
        setCancelable(false)
        // Runs after the icon lookups above, so each animator is given the icon it fades in.
        startAnimations()
        setupCountdown()
        EventTracker.track("iab_rt_show", arrayOf("style", (AppBootstrap.AppSettings.getStyle()).toString()))
    }

    private fun setupCountdown() {
        timeCountText = findViewById(R.id.time_count_tip)
        countDownView = findViewById(R.id.countDownView)
        // 24 hours
        val countToTime: Long = 86400000L
        val now = System.currentTimeMillis()
        // Example: a first launch 20 hours ago gives spentTime 72,000,000 ms and leftTime
        // 14,400,000 ms, which is 4 hours on the timer.
        val spentTime: Long = now - AppBootstrap.AppSettings.getFirstLaunchTime()
        val leftTime: Long = countToTime - spentTime

        // If the first launch was 24 hours ago or earlier, leftTime is zero or less, so the hint
        // is hidden and no timer starts.
        if (leftTime > 0) {
            timeCountText?.setVisibility(View.VISIBLE)
            countDownView?.createTimer(leftTime)
            countDownView?.start()
        } else {
            timeCountText?.setVisibility(View.GONE)
        }

    }

    private fun startAnimations() {
        // The same three holders are shared by all four animators: alpha fades from 0 to 1 while
        // scale overshoots to 1.1 and settles at 1.
        val alphaHolder = PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
        val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0f, 1.1f, 1f)
        val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0f, 1.1f, 1f)
        ObjectAnimator.ofPropertyValuesHolder(premiumIcon1, alphaHolder, scaleXHolder, scaleYHolder)
                .setDuration(500)
                .start()
        // Each start delay grows by 500 ms, the same as the duration, so each icon begins as the
        // previous one ends and the last one finishes at 2000 ms.
        ObjectAnimator.ofPropertyValuesHolder(premiumIcon2, alphaHolder, scaleXHolder, scaleYHolder)
                .setDuration(500)
                .apply { setStartDelay(500) }
                .start()
        ObjectAnimator.ofPropertyValuesHolder(premiumIcon3, alphaHolder, scaleXHolder, scaleYHolder)
                .setDuration(500)
                .apply { setStartDelay(1000) }
                .start()
        ObjectAnimator.ofPropertyValuesHolder(premiumIcon4, alphaHolder, scaleXHolder, scaleYHolder)
                .setDuration(500)
                .apply { setStartDelay(1500) }
                .start()
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.btn_try_for_free -> {
                listener?.onTry()
                dismiss()
            }
            // The quit button and the close icon take the same path, so the listener cannot tell
            // them apart.
            R.id.btn_quit, R.id.iv_close -> {
                listener?.onQuit()
                dismiss()
            }
            else -> {}
        }
    }

    override fun dismiss() {
        // Stops the countdown first so its timer does not outlive the dialog.
        countDownView?.stop()
        super.dismiss()
    }
}
