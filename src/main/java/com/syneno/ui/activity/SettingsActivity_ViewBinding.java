/*
 * Wires a SettingsActivity to its layout. The constructor finds five views, the back, feedback,
 * about, secret vault and premium items, inside source. Each is stored on the matching activity
 * field and gets a debouncing listener that calls one handler. The views are also kept here so
 * unbind can clear the activity fields, detach every listener and drop its own references. unbind
 * works once; a second call throws because target was set to null by the first.
 */
package com.syneno.ui.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syneno.R;
import com.syneno.ui.view.SettingItem;

public class SettingsActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; null afterwards is what marks the bindings as released.
     */
    private SettingsActivity target;
    private View backView;
    private View feedbackView;
    private View aboutView;
    private View secretVaultView;
    private View premiumView;

    public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
        this.target = target;

        View view;
        // Finding a required view fails with this description if the id is missing from the
        // layout. The same view fills mToolbarBack and takes the back click.
        view = Utils.findRequiredView(source, R.id.setting_back, "field 'mToolbarBack' and method 'onToolbarClick'");
        target.mToolbarBack = Utils.castView(view, R.id.setting_back, "field 'mToolbarBack'", ImageView.class);
        backView = view;
        // The debouncing listener lets a quick double tap reach onToolbarClick once instead of
        // twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onToolbarClick();
            }
        });
        // The feedback row is cast to SettingItem; a view of another type under this id makes
        // castView fail with the field named in the message.
        view = Utils.findRequiredView(source, R.id.setting_feedback, "field 'mSettingFeedback' and method 'onSettingFeedbackClicked'");
        target.mSettingFeedback = Utils.castView(view, R.id.setting_feedback, "field 'mSettingFeedback'", SettingItem.class);
        feedbackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSettingFeedbackClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.setting_about, "field 'mSettingAbout' and method 'onSettingAboutClicked'");
        target.mSettingAbout = Utils.castView(view, R.id.setting_about, "field 'mSettingAbout'", SettingItem.class);
        aboutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSettingAboutClicked();
            }
        });
        // The secret vault row is bound the same way: it fills mSettingItemSecretVault and its
        // taps go to onSettingSecretVaultClicked.
        view = Utils.findRequiredView(source, R.id.setting_secret_vault, "field 'mSettingItemSecretVault' and method 'onSettingSecretVaultClicked'");
        target.mSettingItemSecretVault = Utils.castView(view, R.id.setting_secret_vault, "field 'mSettingItemSecretVault'", SettingItem.class);
        secretVaultView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSettingSecretVaultClicked();
            }
        });
        // The premium row is bound last; every one of the five views is both a field and a click
        // target.
        view = Utils.findRequiredView(source, R.id.setting_premium, "field 'mSettingPremium' and method 'onSettingPremiumClicked'");
        target.mSettingPremium = Utils.castView(view, R.id.setting_premium, "field 'mSettingPremium'", SettingItem.class);
        premiumView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSettingPremiumClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // Reading target into a local first lets the method null the field at once and still clear
        // the activity's views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity's fields drops its references to these views after unbind.
        target.mToolbarBack = null;
        target.mSettingFeedback = null;
        target.mSettingAbout = null;
        target.mSettingItemSecretVault = null;
        target.mSettingPremium = null;

        // Every listener captures target, so each is removed before the view reference is dropped,
        // leaving no path from the views back to the activity.
        backView.setOnClickListener(null);
        backView = null;
        feedbackView.setOnClickListener(null);
        feedbackView = null;
        aboutView.setOnClickListener(null);
        aboutView = null;
        secretVaultView.setOnClickListener(null);
        secretVaultView = null;
        premiumView.setOnClickListener(null);
        premiumView = null;
    }
}
