/*
 * Exercises the settings and about screens. Each settings row must start its own screen, the back
 * row must finish the activity, and the about screen must show the version and start a view intent
 * for the privacy policy. The clicks go through butterknife's DebouncingOnClickListener, so the
 * @Before hook re-arms its shared static flag and the tests idle the main looper after clicks.
 */
package com.syneno.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.billing.BillingActivity;
import com.syneno.ui.activity.AboutActivity;
import com.syneno.ui.activity.FeedbackActivity;
import com.syneno.ui.activity.SecretVaultSettingActivity;
import com.syneno.ui.activity.SettingsActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The bound click listeners share one static "enabled" flag that a test ending mid-debounce leaves off. */
    @Before
    public void rearmClicks() throws Exception {
        // The field is not public, so it is reached by reflection; passing null to setBoolean
        // works because the field is static.
        java.lang.reflect.Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    @Test
    public void rowsOpenTheirScreensAndBackCloses() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // rows[i] must start screens[i], so both arrays must keep the same length and order.
        int[] rows = {R.id.setting_feedback, R.id.setting_about, R.id.setting_secret_vault, R.id.setting_premium};
        Class<?>[] screens = {FeedbackActivity.class, AboutActivity.class, SecretVaultSettingActivity.class,
                BillingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // Without this, the next row's click in the same loop would be ignored and no intent
            // would be started for it.
            shadowOf(Looper.getMainLooper()).idle(); // the debounced click listener re-arms
            assertEquals(screens[i].getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        settings.findViewById(R.id.setting_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text is about_version_format filled with "1.0", the version name the test
        // build reports.
        assertEquals(about.getString(R.string.about_version_format, "1.0"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_privacy).performClick();
        // The privacy row uses the same debounced listener, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent's data must equal the privacy_policy_url string resource exactly.
        assertEquals(about.getString(R.string.privacy_policy_url), view.getDataString());
    }
}
