/*
 * onCreate inflates activity_about, binds its views with ButterKnife, fills the version text from
 * AppUtils.getVersionName and hides the about_ad row; onDestroy unbinds them.
 */
package com.syneno.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.absbase.utils.AppUtils;
import com.syneno.R;
import com.syneno.app.Base2Activity;

import butterknife.Unbinder;
import butterknife.ButterKnife;

/** About: the app version and the privacy policy. The ad row stays hidden: no ad SDK runs in this build. */
public class AboutActivity extends Base2Activity {
    ImageView mToolbarBack;
    TextView mAboutVersion;
    private Unbinder unbinder;

    public static void start(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so context is expected to be an Activity.
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Binding needs the inflated layout, so it must follow setContentView.
        unbinder = ButterKnife.bind(this);
        mAboutVersion.setText(getString(R.string.about_version_format, AppUtils.getVersionName(this)));
        findViewById(R.id.about_ad).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // This releases the view references held by the binding.
        unbinder.unbind();
        super.onDestroy();
    }

    void onClickBack() {
        finish();
    }

    void onClickAd() {
    }

    void onClickPrivacy() {
        try {
            // The address comes from the privacy_policy_url string resource and opens in whatever
            // app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
        } catch (ActivityNotFoundException ignored) {
            // no browser installed
        }
    }
}
