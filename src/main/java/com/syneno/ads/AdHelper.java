/*
 * Contract for an interstitial shown ahead of a task: showAd reports whether an ad was shown, and
 * release ends the helper's use.
 */
package com.syneno.ads;

import com.android.absbase.utils.TaskRunnable;

/**
 * Shows an interstitial ad before a task. No ad network is part of this build, so no screen
 * creates one and tasks run at once.
 */
public interface AdHelper {
    /** Returns true when an ad was shown; the task then runs once the ad closes. */
    boolean showAd(TaskRunnable task, String placement);

    void release();
}
