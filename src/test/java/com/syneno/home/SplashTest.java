/*
 * Times the splash screen against Robolectric's paused main looper. Launching it raises
 * EditCounter once, and home starts only after the delay has passed. Two more tests cover leaving
 * with back before the delay and a recreate within the delay, where home must still start exactly
 * once.
 */
package com.syneno.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syneno.data.EditCounter;
import com.syneno.function.collage.ui.MainActivity;
import com.syneno.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashOpensHomeAfterTwoSecondsAndCountsTheLaunch() {
        // The count is read just before launch because EditCounter is shared, and other tests in
        // the same process change it too.
        int launches = EditCounter.getCount();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(launches + 1, EditCounter.getCount());

        // 1900 ms is just short of the delay and 1900 + 200 = 2100 ms is past it, so the start
        // must fall between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The home intent must carry the check_rg_dkdkfs extra set to true.
        assertTrue(next.getBooleanExtra("check_rg_dkdkfs", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashWithBackDoesNotReopenTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        // Three seconds is well past the delay, so any start still pending would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aSplashRecreatedWithinTheDelayOpensHomeOnce() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.recreate(); // e.g. the device is rotated
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // The second pop is null, so the recreated splash started home only once, not once for
        // each instance.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
