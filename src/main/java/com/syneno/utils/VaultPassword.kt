/*
 * Runs a four-digit PIN pad for a secret vault that checks the stored password, sets a new one
 * with confirmation, or changes it. initialize must run first, because it inflates rootView,
 * builds the bubbles and prepares the vibrator and shake animator. Digits typed on the
 * NumberKeyboard fill the bubbles, and the fourth digit triggers handleComplete, which acts by
 * state. State 0 takes a first new entry, state 1 confirms and saves it, and state 2 checks the
 * stored password. Results are posted to the handler after 200 ms. They either unlock and notify
 * the listener, or mark the bubbles wrong and shake them.
 */
package com.syneno.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.absbase.ContextHolder
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.function.gallery.common.NumberKeyboard

class VaultPassword(private val handler: Handler, val listener: OnUnlockListener?) {
    var rootView: View? = null
        private set
    private var bubblesLayout: LinearLayout? = null
    private var keyboardView: NumberKeyboard? = null
    private var tipView: TextView? = null
    private var firstPassword: String? = null
    /**
     * -1 means no prompt is active, while 0, 1 and 2 are new entry, confirmation and old-password
     * check, as handleComplete reads them. In state -1 a full entry does nothing and stays full
     * until digits are deleted.
     */
    private var state = -1
    private val bubbleCount = 4
    private val inputDigits: MutableList<Int> = ArrayList()
    private val bubbleViews: MutableList<View> = ArrayList()
    /**
     * 0 makes a verified old password lead on to choosing a new one; any other value unlocks
     * straight away. reset puts it back to 1.
     */
    private var changePasswordMode = 1
    var isUnlocked: Boolean = false
        private set

    private val shakeDistance = 25f
    private val shakeDuration = 500L
    private val delayMillis = 200L
    private var shakeAnimator: ObjectAnimator? = null
    private var vibrator: Vibrator? = null
    private var shakeOrigin = 0f

    fun initialize() {
        inflateViews()
        initVibrator()
        setupShakeAnimation()
    }

    fun reset() {
        isUnlocked = false
        shakeAnimator?.cancel()
        vibrator?.cancel()
        inputDigits.clear()
        updateBubbles()
        changePasswordMode = 1
        state = -1
    }

    fun setState(state: Int) {
        this.state = state
    }

    fun setChangePasswordMode(mode: Int) {
        changePasswordMode = mode
    }

    /**
     * Switches to checking the stored password and drops the app-wide unlocked flag before any
     * digit is typed.
     */
    fun promptOldPassword() {
        tipView?.text = ContextHolder.getContext().getString(R.string.album_select_secret_vault_password_tip)
        state = 2
        AppBootstrap.setVaultUnlocked(false)
        isUnlocked = false
    }

    fun promptNewPassword() {
        tipView?.text =
            ContextHolder.getContext().getString(R.string.album_select_secret_vault_new_password_tip)
        state = 0
    }

    private fun inflateViews() {
        rootView =
            LayoutInflater.from(ContextHolder.getContext())
                .inflate(R.layout.secret_vault_password_layout, null)
        bubblesLayout = rootView?.findViewById(R.id.ll_bubbles)
        tipView = rootView?.findViewById(R.id.tv_password_tip)
        keyboardView = rootView?.findViewById(R.id.keyboard_view)

        tipView?.text = ContextHolder.getContext().getString(R.string.enter_old_pwd)

        // Digits past the fourth are ignored, which also blocks input during the 200 ms before a
        // result clears the entry.
        keyboardView?.setOnNumberClick(object : NumberKeyboard.OnNumberClickListener {
            override fun onNumber(number: Int) {
                if (inputDigits.size < bubbleCount) {
                    inputDigits.add(number)
                    updateBubbles()
                    if (inputDigits.size == bubbleCount) {
                        handleComplete()
                    }
                }
            }

            override fun onDelete() {
                if (inputDigits.size > 0) {
                    inputDigits.removeAt(inputDigits.size - 1)
                    updateBubbles()
                }
            }
        })

        // A new layout brings new bubbles in place of any earlier ones.
        bubbleViews.clear()
        for (i in 0 until bubbleCount) {
            val bubbleWrapper = View.inflate(ContextHolder.getContext(), R.layout.view_password_bubble, null)
            // The bubble layout must contain R.id.bubble, or this throws.
            val bubble = bubbleWrapper.findViewById<View>(R.id.bubble)!!
            bubbleViews.add(bubble)
            bubblesLayout?.addView(bubbleWrapper)
        }
    }

    private fun initVibrator() {
        vibrator = ContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private fun setupShakeAnimation() {
        // The bubbles swing 25 px each way around a rest point that drifts to -5 and then -10
        // before returning to 0, all over 500 ms.
        shakeAnimator = ObjectAnimator.ofFloat(
            bubblesLayout, "translationX",
            shakeOrigin,
            shakeDistance,
            shakeOrigin,
            -shakeDistance,
            shakeOrigin,
            shakeOrigin - 5,
            shakeDistance,
            shakeOrigin - 5,
            -shakeDistance,
            shakeOrigin - 5,
            shakeOrigin - 10,
            shakeDistance,
            shakeOrigin - 10,
            -shakeDistance,
            shakeOrigin - 10,
            shakeOrigin
        )
        shakeAnimator?.duration = shakeDuration
        shakeAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                vibrator?.let {
                    if (it.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A one-shot buzz as long as the shake, at amplitude 254 of the 1 to
                            // 255 range.
                            vibrator?.vibrate(
                                VibrationEffect.createOneShot(
                                    shakeDuration,
                                    254
                                )
                            )
                        } else {
                            vibrator?.vibrate(shakeDuration)
                        }
                    }
                }
            }

            // Clearing here rather than when the shake starts keeps the red wrong bubbles visible
            // for the whole shake, then resets them to empty.
            override fun onAnimationEnd(animation: Animator) {
                inputDigits.clear()
                updateBubbles()
                vibrator?.cancel()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
    }

    /**
     * Paints every bubble empty, then fills the first n bubbles for n typed digits. With 2 digits,
     * bubbles 0 and 1 show filled.
     */
    private fun updateBubbles() {
        for (bubble in bubbleViews) {
            bubble.setBackgroundResource(R.drawable.icon_password_space)
        }
        for (i in 0 until inputDigits.size) {
            bubbleViews[i].setBackgroundResource(R.drawable.icon_password_right)
        }
    }

    private fun handleComplete() {
        val sb = StringBuilder()
        for (digit in inputDigits) {
            sb.append(digit)
        }
        // Example: in state 0, typing 1234 stores it and moves to state 1. Typing 1234 again saves
        // it and unlocks, while 1235 shakes and stays in state 1 for another try.
        if (state == 0) {
            firstPassword = sb.toString()
            tipView?.text =
                ContextHolder.getContext().getString(R.string.album_select_secret_vault_comfirm_password_tip)
            inputDigits.clear()
            updateBubbles()
            state = 1
        } else if (state == 1) {
            if (sb.toString() == firstPassword) {
                firstPassword?.let { AppBootstrap.saveVaultPassword(it) }
                firstPassword = null
                onCorrectPassword()
            } else {
                onWrongPassword()
            }
        } else if (state == 2) {
            // A match with changePasswordMode 0 restarts entry in state 0 to choose a new
            // password; otherwise it unlocks.
            if (sb.toString() == AppBootstrap.getVaultPassword()) {
                if (changePasswordMode == 0) {
                    inputDigits.clear()
                    updateBubbles()
                    tipView?.text = ContextHolder.getContext().getString(R.string.enter_new_pwd)
                    state = 0
                } else {
                    onCorrectPassword()
                }
            } else {
                onWrongPassword()
            }
        }
    }

    private fun onCorrectPassword() {
        // The delay lets the fourth bubble show filled before the pad resets. State goes to -1, so
        // no further entry is handled until a prompt sets it again.
        handler.postDelayed({
            state = -1
            inputDigits.clear()
            updateBubbles()
            isUnlocked = true
            listener?.onUnlock()
        }, delayMillis)
    }

    private fun onWrongPassword() {
        handler.postDelayed({
            for (view in bubbleViews) {
                view.setBackgroundResource(R.drawable.icon_password_wrong)
            }
            inputDigits.clear()
            shakeAnimator?.start()
        }, delayMillis)
    }

    /**
     * onUnlock has an empty default body, so implementers may leave it out.
     */
    interface OnUnlockListener {
        fun onUnlock() { }
    }
}
