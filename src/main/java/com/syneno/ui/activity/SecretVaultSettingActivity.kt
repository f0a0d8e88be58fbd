/*
 * Shows the secret vault settings, where the user can change the passcode or toggle whether the
 * vault is hidden. A VaultPassword controller supplies a passcode view that is added to
 * passcodeContainer on the first change-passcode tap. pendingView records whether that view is
 * attached. The unlock callback and the back key both clear pendingView, empty the container and
 * reset the controller, so the next tap builds the view again. The hide switch writes its new
 * state to AppSettings and may first schedule a jump to the gallery collage picker.
 */
package com.syneno.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.syneno.R
import com.syneno.app.AppSettings
import com.syneno.app.Base2Activity
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.ui.view.SettingItem
import com.syneno.utils.VaultPassword

class SecretVaultSettingActivity : Base2Activity(), View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private var backButton: ImageView? = null
    private var changePasscodeItem: SettingItem? = null
    private var hideVaultItem: SettingItem? = null
    private var vaultController: VaultPassword? = null
    private var passcodeContainer: LinearLayout? = null
    private var guideImage: ImageView? = null
    /**
     * Non-null only while the passcode view sits in passcodeContainer; onClick, onBackPressed and
     * the unlock listener all read it to decide whether to build or tear down that view.
     */
    private var pendingView: View? = null

    companion object {
        /**
         * Starts the screen with no extras; every initial value is read from AppSettings in
         * initViews.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SecretVaultSettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secret_vault_setting)
        // The unlock listener clears pendingView, resets the controller and empties the container,
        // returning the screen to its plain list of settings.
        vaultController = VaultPassword(mainHandler, object : VaultPassword.OnUnlockListener {
            override fun onUnlock() {
                super.onUnlock()
                pendingView = null
                vaultController?.reset()
                passcodeContainer?.removeAllViews()
            }
        })
        // Must run after setContentView so findViewById can resolve the layout's views.
        initViews()
    }

    private fun initViews() {
        backButton = findViewById(R.id.setting_back)
        changePasscodeItem = findViewById(R.id.setting_change_passcode)
        hideVaultItem = findViewById(R.id.setting_switch_hide_secret_vault)
        passcodeContainer = findViewById(R.id
                .id_setting_secret_vault_pwd_container)
        guideImage = findViewById(R.id.setting_iv_guide)

        val filterColor = resources.getColor(R.color.default_btn_color_filter)
        backButton?.setColorFilter(filterColor)
        backButton?.setOnClickListener(this)
        changePasscodeItem?.setOnClickListener(this)
        hideVaultItem?.setOnClickListener(this)
        // The switch starts from the stored hidden flag, so it matches AppSettings before any tap.
        hideVaultItem?.setCheck(AppSettings.isSecretVaultHidden())
        guideImage?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.setting_back -> {
                finish()
            }

            R.id.setting_change_passcode -> {
                // The passcode view is built and added only once, because adding a view that
                // already has a parent throws IllegalStateException. Repeated taps reuse the
                // attached view.
                if (pendingView == null) {
                    // initialize runs before rootView is read, so the view added to the container
                    // comes from a prepared controller.
                    vaultController?.initialize()
                    pendingView = vaultController?.rootView
                    passcodeContainer?.addView(pendingView)
                }
                // Every tap, repeats included, sets state 2 and change-password mode 0 on the
                // controller.
                vaultController?.setState(2)
                vaultController?.setChangePasswordMode(0)
            }

            R.id.setting_switch_hide_secret_vault -> {
                // The pending flag is cleared at once so another tap cannot schedule a second
                // launch; the picker opens 300 ms later and this screen finishes, while the switch
                // below still toggles right away.
                if (AppSettings.isReturnToGalleryPending()) {
                    AppSettings.setReturnToGalleryPending(false)
                    mainHandler.postDelayed({
                        GalleryActivity.startCollagePicker(this@SecretVaultSettingActivity,
                                "main", true)
                        finish()
                    }, 300)
                }
                hideVaultItem?.let {
                    // The visible switch is flipped first and the stored value is read back from
                    // it, so the two always agree; for example, a checked switch becomes unchecked
                    // and false is saved.
                    it.setCheck(!it.isChecked())
                    AppSettings.setSecretVaultHidden(it.isChecked())
                }
                // Records that the switch has been used at least once, whatever its new value.
                AppSettings.setHideSecretVaultSwitched(true)
            }

            R.id.setting_iv_guide -> {
                GalleryActivity.startCollagePicker(this, "main", true)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Back closes an open passcode view first and does the same teardown as unlock; only a
        // press with no passcode view leaves the screen.
        if (pendingView != null) {
            pendingView = null
            passcodeContainer?.removeAllViews()
            vaultController?.reset()
        } else super.onBackPressed()
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

    }

}
