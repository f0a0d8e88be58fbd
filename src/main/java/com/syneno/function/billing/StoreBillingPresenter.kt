/*
 * Wraps the static BillingCompat API in the presenter, keeping a connection flag, the loaded SKU
 * list and the owned product in the instance. Control goes from initBilling to the setup
 * callback's onSetupFinished, then to onLoad, which reads purchases and starts the SKU query;
 * purchases go through launchPurchase. Every BillingCompat callback first updates this state and
 * then forwards to the matching listener, if one is set.
 */
package com.syneno.function.billing

import android.app.Activity
import android.content.Context
import com.android.billing.compat.BillingCompat
import com.android.billing.compat.bean.BillingResult
import com.android.billing.compat.bean.PurchaseItem
import com.android.billing.compat.bean.SkuDetailsItem
import com.syneno.app.AppBootstrap

/**
 * The billing manager backed by the store (BillingCompat). After setup it restores the subscription from the owned
 * purchases and loads the SKU details; a completed purchase becomes the user's subscription and is handed to
 * PurchaseCheckScheduler. The listeners belong to the open paywall and are dropped by onUnload.
 */
class StoreBillingPresenter : BillingPresenter() {

    /**
     * Set true only by onSetupFinished and never cleared here; onLoad returns early until then.
     */
    private var connected = false
    /**
     * Replaced on every finished query; empty until the first one, so getSkuDetail returns null
     * before that.
     */
    private var skus: List<SkuDetailsItem> = emptyList()
    private var ownedSku: String? = null
    private var billingListener: BillingCompat.SetupListener? = null
    private var queryListener: BillingCompat.QueryListener? = null
    private var purchaseListener: BillingCompat.PurchaseListener? = null

    /**
     * The one-argument form always passes reQuery as true, so each call starts setup again.
     */
    override fun initBilling(context: Context) = initBilling(context, true)

    /** Connects once; [reQuery] connects and loads again even when already connected. */
    override fun initBilling(context: Context, reQuery: Boolean) {
        // Connecting and reconnecting both go through startSetup; an error or a failed setup is
        // only forwarded and leaves connected as it was.
        if (connected && !reQuery) return
        BillingCompat.startSetup(context, object : BillingCompat.SetupListener {
            override fun onError(result: BillingResult?) {
                billingListener?.onError(result)
            }

            override fun onSetupFinished() {
                connected = true
                billingListener?.onSetupFinished()
                onLoad()
            }

            override fun onSetupFailed(code: Int) {
                billingListener?.onSetupFailed(code)
            }
        })
    }

    /** Restores the subscription from the owned purchases, then loads the SKU details. */
    override fun onLoad() {
        if (!connected) return
        // Only the first owned purchase counts; with none, ownedSku becomes null and the
        // subscribed setting is set to false.
        val owned = BillingCompat.queryPurchases().firstOrNull()
        ownedSku = owned?.productId
        AppBootstrap.AppSettings.setSubscribed(owned != null)
        BillingCompat.querySkuDetails(object : BillingCompat.QueryListener {
            override fun onQueryFailed() {
                queryListener?.onQueryFailed()
            }

            override fun onError(result: BillingResult?) {
                queryListener?.onError(result)
            }

            override fun onQueryFinished(type: String?, list: MutableList<SkuDetailsItem>?) {
                // toList copies the list, so later changes to the store's list do not reach skus;
                // a null list counts as empty.
                skus = list?.toList() ?: emptyList()
                queryListener?.onQueryFinished(type, list)
            }
        })
    }

    /**
     * Only the listeners are dropped. Connection, SKUs and owned product stay, and callbacks still
     * in flight keep updating them.
     */
    override fun onUnload() {
        billingListener = null
        queryListener = null
        purchaseListener = null
    }

    override fun launchPurchase(activity: Activity, sku: String, scene: String) {
        BillingCompat.launchPurchase(activity, sku, object : BillingCompat.PurchaseListener {
            override fun onError(result: BillingResult?) {
                purchaseListener?.onError(result)
            }

            override fun onCanceled() {
                purchaseListener?.onCanceled()
            }

            override fun onPurchased(list: MutableList<PurchaseItem>?) {
                // Each purchased item in turn becomes the owned product, so the last one wins; its
                // detail is null if the SKUs are not loaded yet.
                list?.forEach {
                    ownedSku = it.productId
                    AppBootstrap.AppSettings.setSubscribed(true)
                    PurchaseCheckScheduler.onPurchased(it, getSkuDetail(it.productId))
                }
                // The listener hears of the purchase only after the state and
                // PurchaseCheckScheduler have been updated.
                purchaseListener?.onPurchased(list)
            }
        })
    }

    override fun setBillingListener(listener: BillingCompat.SetupListener) {
        billingListener = listener
    }

    override fun setQueryFinishedListener(onQueryFinishedListener: BillingCompat.QueryListener) {
        queryListener = onQueryFinishedListener
    }

    override fun setPurchaseListener(listener: BillingCompat.PurchaseListener) {
        purchaseListener = listener
    }

    override fun getSkus(): List<SkuDetailsItem> = skus

    /**
     * A linear search by productId; null when no item matches.
     */
    override fun getSkuDetail(sku: String?): SkuDetailsItem? = skus.firstOrNull { it.productId == sku }

    /** The base SKU (year or month) whose remote replacement is [childId]; a base SKU maps to itself. */
    override fun getParentProductId(childId: String): String? =
        listOf(BillingConfig.yearSku, BillingConfig.monthSku).firstOrNull { BillingConfig.getSkuPrice(it) == childId }

    /** The product of the user's current subscription. */
    override fun getBannerUrl(): String? = ownedSku
}
