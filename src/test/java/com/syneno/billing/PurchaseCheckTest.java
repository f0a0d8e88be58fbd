/*
 * Tests under Robolectric that a purchase on the paywall stores a pending check and that the
 * billing service handles it. The stored check is a due time in milliseconds, then an underscore,
 * then the purchase details, and an alarm is scheduled for that same due time. The service must
 * leave the stored check alone before it is due and empty it once it is due. A second test starts
 * the service with no intent, as a sticky restart does.
 */
package com.syneno.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.syneno.R;
import com.syneno.app.AppBootstrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {

    /**
     * Four hours in milliseconds: 4 * 3600 = 14400, and multiplying by 1000L widens the product to
     * long, giving 14,400,000.
     */
    private static final long FOUR_HOURS = 4 * 3600 * 1000L;

    /**
     * Delivers the intent to onStartCommand with flags 0 and start id 1, after create() has run
     * the service's onCreate.
     */
    private static void runCheck(Intent intent) {
        Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aPurchaseIsCheckedOnceFourHoursLater() {
        PaywallTest.store(true);
        long before = System.currentTimeMillis();
        PaywallTest.openPaywall().findViewById(R.id.ll_buy).performClick();
        String data = AppBootstrap.AppSettings.getPurchaseCheckData();
        long due = Long.parseLong(data.substring(0, data.indexOf('_')));
        // The clock moves during the click, so the due time is only bounded: it must be four hours
        // after some moment between taking `before` and this check.
        assertTrue(due >= before + FOUR_HOURS && due <= System.currentTimeMillis() + FOUR_HOURS);
        assertEquals("_com.year.camera_23.99_USD", data.substring(data.indexOf('_')));

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm must fire exactly at the stored due time, and its pending intent is reused
        // below as the check request.
        assertEquals(due, alarm.triggerAtTime);
        Intent check = shadowOf(alarm.operation).getSavedIntent();

        runCheck(check); // early, e.g. on a screen change: not due yet
        assertEquals(data, AppBootstrap.AppSettings.getPurchaseCheckData());

        // Moves the due time one millisecond into the past and keeps the suffix, so the next run
        // sees the check as due.
        AppBootstrap.AppSettings.setPurchaseCheckData((System.currentTimeMillis() - 1) + data.substring(data.indexOf('_')));
        runCheck(check);
        // A due check leaves an empty string behind.
        assertEquals("", AppBootstrap.AppSettings.getPurchaseCheckData());
    }

    @Test
    public void aStickyRestartWithoutIntentDoesNotCrash() {
        // Calls onStartCommand directly with a null intent; the test passes as long as nothing
        // throws.
        Robolectric.buildService(BillingService.class).create().get().onStartCommand(null, 0, 1);
    }
}
