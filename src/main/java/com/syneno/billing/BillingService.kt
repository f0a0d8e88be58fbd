/*
 * Checks existing purchases when started with the "billing_check_purchase" action. Each such
 * command builds its own BillingHelper and chains startSetup, then SetupCallback.onSetupSuccess,
 * then queryPurchases, then PurchaseQueryCallback. The query callback logs the outcome, passes the
 * list to PurchaseCheckScheduler and releases the helper. Both callbacks hold the helper they act
 * on, because nothing else keeps it. Any other action gets only the default start handling.
 */
package com.syneno.billing

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.analytics.EventTracker
import com.android.absbase.helper.log.Logger
import com.android.billing.compat.BillingHelper
import com.android.billing.compat.bean.BillingError
import com.android.billing.compat.bean.PurchaseItem
import com.syneno.function.billing.PurchaseCheckScheduler

class BillingService : Service() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "billing_check_purchase") {
            val billing = BillingHelper()
            billing.setSetupListener(SetupCallback(billing))
            billing.setQueryPurchaseListener(PurchaseQueryCallback(billing))
            billing.startSetup(this, false)
        }
        // The return value is whatever the base Service returns; the purchase check runs through
        // the listeners, not here.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? = null

    class PurchaseQueryCallback(private val billing: BillingHelper) : BillingHelper.QueryPurchaseListener {
        override fun onPurchasesQueried(code: Int, purchaseList: List<PurchaseItem>?) {
            Logger.debug(className, "purchaseCallBack")
            // A non-positive code, null list or empty list is logged as "noOrder"; otherwise only
            // the first item's orderId is logged.
            if (code <= 0 || purchaseList == null || purchaseList.isEmpty()) {
                EventTracker.log("inapp_purchase_new", "query", "noOrder")
            } else {
                val orderId = purchaseList!![0].orderId
                EventTracker.log("inapp_purchase_new", "query", "ok", "order", orderId)
            }
            // The scheduler receives the list even when the query logged "noOrder", so it may get
            // null or an empty list.
            PurchaseCheckScheduler.checkPurchases(purchaseList)
            billing.release()
        }

        override fun onQueryError(error: BillingError?) {
            val errorMsg = error?.getErrorMessage() ?: "null"
            EventTracker.log("inapp_purchase_new", "query", "error: $errorMsg")
            // On a query error the helper is released too, so both query outcomes free it.
            billing.release()
        }

    }

    class SetupCallback(private val billing: BillingHelper) : BillingHelper.SetupListener {
        override fun onSetupSuccess() {
            Logger.debug(className, "onSetupSuccess")
            // The purchase query starts only after setup succeeds; the failure and error callbacks
            // start nothing.
            billing.queryPurchases()
        }

        override fun onSetupFailed(code: Int) {
        }

        override fun onSetupError(error: BillingError?) {
        }
    }

    companion object {
        private var className: String = BillingService::class.java.name
    }
}
