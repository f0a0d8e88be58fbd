/*
 * Each row's handler starts another screen and leaves this one open, and only the toolbar handler
 * finishes it; views are bound with ButterKnife after setContentView and unbound in onDestroy.
 */
package com.syneno.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.syneno.R;
import com.syneno.app.Base2Activity;
import com.syneno.billing.BillingActivity;
import com.syneno.ui.view.SettingItem;

import butterknife.Unbinder;
import butterknife.ButterKnife;

/** Settings: rows open feedback, about, the secret-vault settings and the premium screen. */
public class SettingsActivity extends Base2Activity {
    ImageView mToolbarBack;
    SettingItem mSettingFeedback;
    SettingItem mSettingAbout;
    SettingItem mSettingItemSecretVault;
    SettingItem mSettingPremium;
    private Unbinder unbinder;

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // A non-Activity context, such as the application, needs FLAG_ACTIVITY_NEW_TASK to start
        // an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The Unbinder is kept so onDestroy can release the bound views.
        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }

    void onToolbarClick() {
        finish();
    }

    void onSettingFeedbackClicked() {
        FeedbackActivity.start(this);
    }

    void onSettingAboutClicked() {
        // Passing this activity meets AboutActivity.start's need for an Activity context.
        AboutActivity.start(this);
    }

    void onSettingSecretVaultClicked() {
        // SecretVaultSettingActivity is reached through its Kotlin companion object, which Java
        // sees as Companion.
        SecretVaultSettingActivity.Companion.start(this);
    }

    void onSettingPremiumClicked() {
        BillingActivity.start(this, "setting");
    }
}
