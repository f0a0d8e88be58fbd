/*
 * Defers reporting of an in-app purchase until a computed check time. onPurchased stores one
 * underscore-joined record in app settings, then schedules a wake-up alarm and a screen on/off
 * listener, both of which start BillingService with the check action. checkPurchases is given the
 * current purchase list and reads the record back. Once the check time has passed, it reports the
 * product as kept if it is still in the list and as cancelled otherwise, then clears the record
 * and removes the listener; before that time it only schedules again.
 */
package com.syneno.function.billing

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.analytics.core.tracker.attribution.AttributionTracker
import com.android.absbase.ContextHolder
import com.android.absbase.receiver.ScreenStatusBroadcastReceiver
import com.android.billing.compat.bean.PurchaseItem
import com.android.billing.compat.bean.SkuDetailsItem
import com.syneno.app.AppBootstrap
import com.syneno.billing.BillingService
import com.stats.EventTracker

object PurchaseCheckScheduler {

    fun start() {
        scheduleCheck()
    }

    fun checkPurchases(purchases: List<PurchaseItem>?) {
        // Stored as "<checkTime>_<productId>_<price>_<currency>"
        val purchaseData: String = AppBootstrap.AppSettings.getPurchaseCheckData()
        val split = purchaseData.split("_")
        // A cleared or malformed record returns here, so nothing is reported and nothing is
        // scheduled again.
        if (split.size != 4) return
        val checkingTime: Long = split.getOrNull(0)?.toLongOrNull() ?: return
        val productId: String = split.getOrNull(1) ?: return
        val price: Float = split.getOrNull(2)?.toFloatOrNull() ?: return
        val currency: String = split.getOrNull(3) ?: return
        // A null purchase list leaves this null, which the branch below treats as a cancel.
        val containsPurchase = purchases?.any { it.productId == productId }
        if (System.currentTimeMillis() >= checkingTime) {
            if (containsPurchase == true) {
                val values: Map<String, Any> = HashMap<String, Any>().apply {
                    this["af_revenue"] = price
                    this["af_currency"] = currency
                    this["af_product"] = productId
                }
                AttributionTracker.logEvent("af_purchase", values)
                EventTracker.track(
                    "inapp_purchase_new",
                    "af_event",
                    "ok:" + productId + ":" + price + ":" + currency
                )
            } else {
                EventTracker.track(
                    "inapp_purchase_new",
                    "af_event",
                    "cancel:" + productId + ":" + price + ":" + currency
                )
            }
            // Clearing the record makes later scheduleCheck and checkPurchases calls return early,
            // which ends the cycle.
            AppBootstrap.AppSettings.setPurchaseCheckData("")
            unregisterScreenReceiver()
        } else {
            // This call came too early, for example from a screen event before the alarm, so the
            // alarm and listener are set up again.
            scheduleCheck()
        }
    }

    private fun scheduleCheck() {
        val purchaseData: String = AppBootstrap.AppSettings.getPurchaseCheckData()
        val split = purchaseData.split("_")
        // With no parsable time there is no pending check, so no alarm or listener is registered.
        val checkingTime: Long = split.getOrNull(0)?.toLongOrNull() ?: return
        val context = ContextHolder.getContext()
        val intent: Intent = buildCheckIntent(context)
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent each time, so
            // a new alarm replaces the earlier one rather than adding a second.
            val pendingIntent = PendingIntent
                .getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager[AlarmManager.RTC_WAKEUP, checkingTime] =
                pendingIntent
        } catch (e: Exception) {
        }
        // Removing before adding keeps repeated schedules from registering the listener twice.
        ScreenStatusBroadcastReceiver.getInstance().removeListener(screenReceiver)
        ScreenStatusBroadcastReceiver.getInstance().addListener(screenReceiver)
    }

    private fun unregisterScreenReceiver() {
        ScreenStatusBroadcastReceiver.getInstance().removeListener(screenReceiver)
    }

    private val screenReceiver: ScreenStatusBroadcastReceiver.Listener =
        object : ScreenStatusBroadcastReceiver.Listener {
            override fun onScreenOn(context: Context, intent: Intent) {
                // Screen-on triggers a check only once the device is unlocked, while screen-off
                // always triggers one.
                if (!ScreenStatusBroadcastReceiver.isScreenLocked(context)) {
                    startCheck(context)
                }
            }

            override fun onScreenOff(context: Context, intent: Intent) {
                startCheck(context)
            }

            private fun startCheck(context: Context) {
                val service: Intent = buildCheckIntent(context)
                context.startService(service)
            }
        }

    private fun buildCheckIntent(context: Context): Intent {
        val intent = Intent(context, BillingService::class.java)
        intent.action = "billing_check_purchase"
        return intent
    }

    fun onPurchased(purchase: PurchaseItem, skuDetails: SkuDetailsItem?) {
        if (skuDetails != null) {
            // Converts micros to currency units, for example 4990000 micros becomes 4.99.
            val price = skuDetails.price_amount_micros / 1000000f
            val currency: String = skuDetails.price_currency_code
            val productId: String = skuDetails.productId
            val freeTrialTime: Long = skuDetails.freeTrialPeriodTimeLine
            // Check 4 hours after the purchase time plus the free trial period
            val result = "${purchase.purchaseTime + freeTrialTime + 14400000L}_${productId}_${price}_$currency"
            AppBootstrap.AppSettings.setPurchaseCheckData(result)
            scheduleCheck()
            EventTracker.track(
                "inapp_purchase",
                "af_event",
                productId + ":" + price + ":" + currency
            )
        } else {
            // Without SKU details no record is stored and no check is scheduled, so checkPurchases
            // never reports this purchase.
            EventTracker.track(
                "inapp_purchase",
                "af_event",
                "null_sku_details"
            )
        }
    }
}
