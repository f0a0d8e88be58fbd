/*
 * Prompt.show reads the answered flag from PrefsHelper and the count from EditCounter, then shows
 * an AlertDialog whose buttons decide whether it can show again.
 */
package com.syneno.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.android.absbase.utils.PrefsHelper;
import com.syneno.R;
import com.syneno.data.EditCounter;

/** Prompts shown on the home screen after launch. */
public final class PromptHelper {
    private PromptHelper() {
    }

    /**
     * Asks the user to rate the app, once they have used it a few times; an answer either way ends
     * the asking.
     */
    public static class Prompt {
        static final String KEY_ANSWERED = "rate_prompt_answered";
        static final int MIN_USES = 3;

        public void show(Activity activity) {
            PrefsHelper prefs = PrefsHelper.getInstance();
            // Example: with a count of 2 nothing shows; at 3 or more it shows on every call until
            // the rate or never button is pressed.
            if (prefs.getBoolean(KEY_ANSWERED, false) || EditCounter.getCount() < MIN_USES) {
                return;
            }
            // The later button stores nothing, so the next call with enough uses shows the dialog
            // again.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_now, (d, w) -> {
                        // The flag is stored before opening the store, so the asking ends even
                        // when no app can take the link.
                        prefs.putBoolean(KEY_ANSWERED, true);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                            // no store app installed
                        }
                    })
                    .setNegativeButton(R.string.rate_never, (d, w) -> prefs.putBoolean(KEY_ANSWERED, true))
                    .setNeutralButton(R.string.rate_later, null)
                    .show();
        }
    }
}
