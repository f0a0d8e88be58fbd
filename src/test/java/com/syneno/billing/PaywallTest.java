/*
 * Robolectric tests for the subscription paywall BillingActivity. store puts two subscription
 * products into BillingCompat's test store and decides whether purchases are approved. caller
 * starts a blank activity, BillingActivity.start records an intent on it, and paywall builds the
 * paywall from that recorded intent, so start must come before paywall. Tests share process-wide
 * settings, namely the AppBootstrap.AppSettings sample level and subscribed flag and
 * BillingConfig. Tests that change the sample level set it back to 1 and run init again in
 * finally.
 */
package com.syneno.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billing.compat.BillingCompat;
import com.android.billing.compat.bean.SkuDetailsItem;
import com.syneno.R;
import com.syneno.app.AppBootstrap;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.collage.ui.MainActivity;
import com.syneno.ui.view.CountDownView;
import com.syneno.ui.view.MediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    public static void store(boolean approvePurchases) {
        // Prices are given as text and in micro-units, where 7990000 is 7.99 USD. P1M and P1Y are
        // ISO 8601 periods of one month and one year.
        BillingCompat.setTestStore(Arrays.asList(
                new SkuDetailsItem("com.month.camera", "subs", "$7.99", 7990000, "USD", "P1M", 0),
                new SkuDetailsItem("com.year.camera", "subs", "$23.99", 23990000, "USD", "P1Y", 0)), approvePurchases);
    }

    /** Opens the paywall that a screen's BillingActivity.start or startWithResult asked for. */
    static ActivityController<BillingActivity> paywall(Activity caller) {
        // getNextStartedActivity consumes the recorded intent, so each paywall call needs its own
        // start before it.
        return Robolectric.buildActivity(BillingActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
    }

    static Activity caller() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static BillingActivity openPaywall() {
        Activity caller = caller();
        BillingActivity.start(caller, "test");
        return paywall(caller).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void plansShowTheStorePrices() {
        store(false);
        BillingActivity paywall = openPaywall();
        assertEquals(paywall.getString(R.string.vip_month_tip, "$7.99"), text(paywall, R.id.tv_top_title));
        // The expected per-day figure of $0.07 equals $23.99 / 365 ≈ $0.0657 rounded to cents.
        assertEquals(paywall.getString(R.string.premium_b_gp_bottom_tip, "yearly", "$23.99", "year", "$0.07"),
                text(paywall, R.id.tv_bottom_tip));
    }

    @Test
    public void buyingFromTheStandInStoreLeavesTheUserUnpaid() {
        store(false);
        BillingActivity paywall = openPaywall();
        // With approvals off the purchase never completes, so the paywall must stay open and
        // billing must stay enabled.
        paywall.findViewById(R.id.ll_buy).performClick();
        assertFalse(paywall.isFinishing());
        assertFalse(AppBootstrap.AppSettings.isSubscribed());
        assertTrue(BillingConfig.INSTANCE.isBillingEnabled());
    }

    @Test
    public void aCompletedPurchaseUnlocksAndClosesThePaywall() {
        store(true);
        BillingActivity paywall = openPaywall();
        // ll_btn_top selects the month plan before buying, as the product id checked below
        // confirms.
        paywall.findViewById(R.id.ll_btn_top).performClick();
        paywall.findViewById(R.id.ll_buy).performClick();
        assertTrue(paywall.isFinishing());
        // A completed purchase must set the subscribed flag and turn billing off together.
        assertEquals("com.month.camera", BillingCompat.queryPurchases().get(0).getProductId());
        assertTrue(AppBootstrap.AppSettings.isSubscribed());
        assertFalse(BillingConfig.INSTANCE.isBillingEnabled());
    }

    @Test
    public void styleTwoSellsTheYearFromTheBottomRow() {
        store(true);
        // Sample level 2 selects the second paywall style, and init must run again for
        // BillingConfig to pick it up.
        AppBootstrap.AppSettings.setSampleLevel(2);
        BillingConfig.INSTANCE.init();
        try {
            BillingActivity paywall = openPaywall();
            assertEquals("$7.99", text(paywall, R.id.tv_top_desp));
            assertEquals(paywall.getString(R.string.gp_bottom_tip, "$23.99", "year"), text(paywall, R.id.tv_bottom_tip));
            // The bottom row must buy the year plan directly, without a separate buy tap.
            paywall.findViewById(R.id.ll_other_bottom).performClick();
            assertEquals("com.year.camera", BillingCompat.queryPurchases().get(0).getProductId());
            assertTrue(paywall.isFinishing());
        } finally {
            AppBootstrap.AppSettings.setSampleLevel(1);
            BillingConfig.INSTANCE.init();
        }
    }

    @Test
    public void homeRestoresTheSubscriptionFromWhatTheStoreOwns() {
        store(true);
        // The flag says subscribed while the store owns nothing, so opening home must clear it.
        AppBootstrap.AppSettings.setSubscribed(true); // an ended subscription
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(AppBootstrap.AppSettings.isSubscribed());

        // A default buy leaves a purchase in the test store. With the flag cleared, opening home
        // must restore it from that purchase.
        openPaywall().findViewById(R.id.ll_buy).performClick();
        AppBootstrap.AppSettings.setSubscribed(false); // app data cleared
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppBootstrap.AppSettings.isSubscribed());
    }

    @Test
    public void closingOffersTheDiscountOncePerDay() {
        store(false);
        BillingActivity paywall = openPaywall();
        // The first back press must show the retention dialog instead of closing the paywall.
        paywall.onBackPressed();
        assertFalse(paywall.isFinishing());
        Dialog retain = ShadowDialog.getLatestDialog();
        assertTrue(retain.isShowing());
        View countDown = retain.findViewById(R.id.countDownView);
        // The countdown text colour must differ from its parent's background colour, so the digits
        // are visible.
        assertNotEquals(((ColorDrawable) ((View) countDown.getParent()).getBackground()).getColor(),
                ((TextView) countDown.findViewById(R.id.time)).getCurrentTextColor());
        retain.findViewById(R.id.btn_quit).performClick();
        assertTrue(paywall.isFinishing());

        // A second paywall in the same test must close at once from its close button, because the
        // discount was already offered.
        BillingActivity again = openPaywall();
        again.findViewById(R.id.iv_close).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theDiscountsTryButtonBuysTheCurrentPlan() {
        store(true);
        BillingActivity paywall = openPaywall();
        paywall.onBackPressed();
        // The try button buys the currently selected plan, which the assertion below shows is the
        // yearly one by default.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_try_for_free).performClick();
        assertEquals("com.year.camera", BillingCompat.queryPurchases().get(0).getProductId());
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void aResultListenerHearsOnlyThePaywallItOpened() {
        store(false);
        // A one-slot array lets the lambda count its calls.
        int[] results = {0};
        Activity caller = caller();
        BillingActivity.start(caller, "home", () -> results[0]++);
        // Destroying the paywall opened with a listener must call that listener exactly once.
        paywall(caller).destroy();
        assertEquals(1, results[0]);
        // A later paywall opened without this listener must not call it when destroyed.
        BillingActivity.startWithResult(caller, "splash", Activity.class);
        paywall(caller).destroy();
        assertEquals(1, results[0]);
    }

    @Test
    public void theBannerCarouselTurnsWhileShownAndStopsWhenThePaywallCloses() {
        store(false);
        Activity caller = caller();
        BillingActivity.start(caller, "test");
        ActivityController<BillingActivity> controller = paywall(caller);
        ViewPager banners = controller.get().findViewById(R.id.vp_carouse);
        int shown = banners.getCurrentItem();
        // 2.1 s of fake time must be enough for the carousel to move off its first page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotEquals(shown, banners.getCurrentItem());
        // After the lifecycle ends, 5 s more must leave the page unchanged.
        controller.pause().stop().destroy();
        shown = banners.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown, banners.getCurrentItem());
    }

    @Test
    public void theDiscountCountdownStartsAgainAfterRunningOut() {
        CountDownView countDown = new CountDownView(caller());
        // A 2000 ms timer ticking every 1000 ms has run out after 3 s of fake time, and starting
        // it again must show the full 00:00:02.
        countDown.createTimer(2000, 1000);
        countDown.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        countDown.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:02", ((TextView) countDown.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void styleTwoBannerPlaysTheLastVideoGivenHoldsAPausedStartAndReleasesItsPlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the view creates is collected, so the test can check its data source and
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // throws as a device does
            players.add(player);
        });
        for (String video : List.of("first.mp4", "second.mp4")) {
            // Both sources are known to the shadow with a 5000 ms duration and no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        store(false);
        AppBootstrap.AppSettings.setSampleLevel(2);
        BillingConfig.INSTANCE.init();
        try {
            Activity caller = caller();
            BillingActivity.start(caller, "test");
            ActivityController<BillingActivity> controller = paywall(caller);
            MediaView banner = controller.get().findViewById(R.id.mediaView);
            SurfaceView surface = banner.findViewById(R.id.surfaceView);
            // The surface callbacks run before any source is set, so the view sees a ready surface
            // first.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder()); // as the device gives the view its surface
            }
            banner.setDataSource("first.mp4");
            banner.setDataSource("second.mp4");
            shadowOf(Looper.getMainLooper()).idle();
            // Only one player is expected, and it holds the later source, so the second
            // setDataSource replaces the first on the same player.
            MediaPlayer player = players.get(0);
            assertEquals(DataSource.toDataSource("second.mp4"), shadowOf(player).getDataSource());

            // A start delayed by 1000 ms is followed by a pause, and after 2 s the player must
            // still not be playing, so the pause cancels the pending start.
            banner.requestStart(1000);
            banner.pausePlayback();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(player.isPlaying());

            // Ending the lifecycle must release the player, leaving it in the END state.
            controller.pause().stop().destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        } finally {
            AppBootstrap.AppSettings.setSampleLevel(1);
            BillingConfig.INSTANCE.init();
        }
    }
}
