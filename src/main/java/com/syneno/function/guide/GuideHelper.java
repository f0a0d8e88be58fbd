/*
 * Adds the gallery's hint views centered in a layout the caller passes in; addCentered empties
 * that layout first, so only one hint shows at a time.
 */
package com.syneno.function.guide;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.absbase.utils.PrefsHelper;
import com.syneno.R;
import com.syneno.ui.view.SecretVaultGuideView;

/**
 * The gallery's hint overlays, shown inside its guide layout.
 */
public final class GuideHelper {
    private static final String KEY_GALLERY_GUIDE = "gallery_guide_shown";

    private GuideHelper() {
    }

    /** The gallery hint (long-press to select), shown once. */
    public static void showGuide(Activity activity, RelativeLayout layout) {
        PrefsHelper prefs = PrefsHelper.getInstance();
        if (prefs.getBoolean(KEY_GALLERY_GUIDE, false)) return;
        // The flag is saved before the view is added, so the hint appears at most once while the
        // preference is kept, even if the screen closes at once.
        prefs.putBoolean(KEY_GALLERY_GUIDE, true);
        final SecretVaultGuideView guide = new SecretVaultGuideView(activity);
        guide.setText(R.string.gallery_guide_tip);
        addCentered(layout, guide);
    }

    /** The hint to the hidden vault, shown each time the gallery opens from the vault settings. */
    public static SecretVaultGuideView showSecretVaultGuide(Activity activity, RelativeLayout layout) {
        SecretVaultGuideView guide = new SecretVaultGuideView(activity);
        addCentered(layout, guide);
        // Returned so the caller can remove or update it; no text is set here.
        return guide;
    }

    private static void addCentered(RelativeLayout layout, View guide) {
        layout.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(guide, params);
    }
}
