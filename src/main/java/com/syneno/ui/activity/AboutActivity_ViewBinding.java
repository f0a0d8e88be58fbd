/*
 * Wires an AboutActivity to its layout. The constructor finds the back, version, ad and privacy
 * views inside source and stores the back and version views on the activity's fields. It sends
 * clicks on the back, ad and privacy views to the activity's handlers through debouncing
 * listeners, and keeps those three views so unbind can detach their listeners. unbind works once
 * after construction; a second call throws because target is already null.
 */
package com.syneno.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syneno.R;

public class AboutActivity_ViewBinding implements Unbinder {
    private AboutActivity target;
    private View backView;
    private View adView;
    private View privacyView;

    public AboutActivity_ViewBinding(final AboutActivity target, View source) {
        this.target = target;

        View view;
        // The description string names both the field and the handler, so a missing view gives an
        // error that says what it was needed for. The same view fills mToolbarBack and takes the
        // back click.
        view = Utils.findRequiredView(source, R.id.top_back, "field 'mToolbarBack' and method 'onClickBack'");
        target.mToolbarBack = Utils.castView(view, R.id.top_back, "field 'mToolbarBack'", ImageView.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBack();
            }
        });
        // The version text has no listener, so it is looked up as a typed view and not kept here.
        target.mAboutVersion = Utils.findRequiredViewAsType(source, R.id.about_version, "field 'mAboutVersion'", TextView.class);
        view = Utils.findRequiredView(source, R.id.about_ad, "method 'onClickAd'");
        adView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickAd();
            }
        });
        view = Utils.findRequiredView(source, R.id.about_privacy, "method 'onClickPrivacy'");
        privacyView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPrivacy();
            }
        });
    }

    @Override
    public void unbind() {
        AboutActivity target = this.target;
        // Clearing target first makes a repeated unbind fail at once, before any listener is
        // touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbarBack = null;
        target.mAboutVersion = null;

        // Removing the listeners stops these views from keeping references to the anonymous
        // listeners, which capture the activity.
        backView.setOnClickListener(null);
        backView = null;
        adView.setOnClickListener(null);
        adView = null;
        privacyView.setOnClickListener(null);
        privacyView = null;
    }
}
