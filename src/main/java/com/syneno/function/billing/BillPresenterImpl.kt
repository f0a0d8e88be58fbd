/*
 * Drives a paywall screen. It links a BillingBaseLayout to the shared BillingPresenter, decides
 * which product id to buy, launches purchases and logs analytics events. Three mutable id fields
 * (primary, secondary and current) are filled lazily by initSkus from BillingConfig's year and
 * month ids. Each purchase path passes them through BillingConfig.getSkuPrice, which swaps in a
 * remotely configured replacement id or else keeps the id. startBilling registers setup, query and
 * purchase listeners and then starts the store connection, so product prices flow back to the
 * layout when a query finishes.
 */
package com.syneno.function.billing

import android.app.Activity
import android.content.Context
import com.analytics.EventTracker
import com.android.absbase.utils.TimeUtils
import com.android.billing.compat.BillingCompat
import com.android.billing.compat.bean.BillingResult
import com.android.billing.compat.bean.PurchaseItem
import com.android.billing.compat.bean.SkuDetailsItem
import com.syneno.app.AppBootstrap

/**
 * Registers itself with the layout in init, so the view can call back into this presenter as soon
 * as it is constructed.
 */
class BillPresenterImpl(billView: BillingBaseLayout, enter: String) : BillPresenter {

    private val billingLayout = billView
    /**
     * Sent as the "enter" value in every iab_gp_show and iab_show event.
     */
    private val enterSource: String = enter
    /**
     * An empty string means not chosen yet. initSkus fills only empty ids, so an id set by
     * setPrimarySku or setSecondarySku survives later initSkus calls.
     */
    private var primarySku: String = ""
    private var secondarySku: String = ""
    private var currentSku: String = ""
    /**
     * Holds the manager's full product list from the last finished query, and is null until then.
     */
    private var skuDetails: List<SkuDetailsItem>? = null
    private val billingManager: BillingPresenter = BillingPresenter.getInstance()
    private var uiPosition: Boolean = false
    /**
     * Defaults to true. purchaseCurrent buys secondarySku while this is true and primarySku
     * otherwise.
     */
    private var primaryChosen: Boolean = true

    init {
        billingLayout.setBillPresenter(this)
    }

    override fun isFreshUser(): Boolean {
        // billingStyle starts at 1 in BillingConfig and changes only when a remote plan sets it,
        // so users count as fresh only under such a plan.
        return BillingConfig.billingStyle == 0
    }

    override fun startBilling(context: Context) {
        // The query listener is attached inside onSetupFinished, so it exists only after setup has
        // succeeded.
        billingManager.setBillingListener(object : BillingCompat.SetupListener {
            override fun onError(result: BillingResult?) {
            }

            override fun onSetupFinished() {
                billingManager.setQueryFinishedListener(object : BillingCompat.QueryListener {
                    override fun onQueryFailed() {
                    }

                    override fun onError(result: BillingResult?) {
                    }

                    override fun onQueryFinished(type: String?, list: MutableList<SkuDetailsItem>?) {
                        // The layout gets the manager's whole product list, while the event below
                        // logs only the items this query returned.
                        skuDetails = billingManager.getSkus().toList()
                        billingLayout.setProductPrice(skuDetails)

                        val debugArray = mutableListOf<String>()
                        // Each item adds four entries: id, price, the literal
                        // "price_currency_code" and the currency code. Two items give eight
                        // entries, and an empty or null list logs "error", "nothing" instead.
                        list?.forEach { item ->
                            debugArray.add(item.productId)
                            debugArray.add(item.price)
                            debugArray.add("price_currency_code")
                            debugArray.add(item.price_currency_code)
                        }

                        if (debugArray.isEmpty()) {
                            debugArray.add("error")
                            debugArray.add("nothing")
                        }

                        EventTracker.track("inapp_billing_d", *debugArray.toTypedArray())
                    }
                })
            }

            override fun onSetupFailed(code: Int) {
            }
        })
        billingManager.setPurchaseListener(object : BillingCompat.PurchaseListener {
            override fun onError(result: BillingResult?) {
            }

            override fun onCanceled() {
            }

            override fun onPurchased(list: MutableList<PurchaseItem>?) {
                // Success is reported for every callback, even a null list, and the loading
                // indicator is hidden afterwards.
                billingLayout.getBillCallBack()?.onPurchaseResult(true)
                billingLayout.getBillCallBack()?.showLoading(false)
            }
        })
        // Both listeners are set before initBilling, so they are in place when the connection
        // reports back.
        billingManager.initBilling(context)
    }

    override fun tryShowDiscount(): Boolean {
        // No discount dialog is shown while the promotion's remaining count is above zero.
        if (BillingConfig.isPromoActive()) {
            return false
        }
        val now = System.currentTimeMillis()
        val lastTime = AppBootstrap.AppSettings.getLastDiscountShowTime()
        // Limits the exit dialog to once per day as judged by TimeUtils.isSameDay. The time is
        // stored before showing, so a second call on the same day returns false.
        if (!TimeUtils.isSameDay(lastTime, now)) {
            AppBootstrap.AppSettings.setLastDiscountShowTime(now)
            billingLayout.getBillCallBack()?.showExitDialog()
            return true
        }
        return false
    }

    /**
     * Example with the default billingStyle 1 and a non-subscriber whose trial has started and not
     * expired. On a first call, initSkus sets primary "com.month.camera" and secondary
     * "com.year.camera". Trial mode then picks getSkuPrice("com.year.camera"), which stays
     * unchanged without a remote override.
     */
    override fun refreshSku() {
        initSkus()
        currentSku = if (isSubscriptionMode()) {
            // In subscription mode this value, when non-null, wins over the configured ids. The
            // exception is non-fresh users without a subscription, who always get the mapped
            // secondary id.
            val autoSku = billingManager.getBannerUrl()
            if (AppBootstrap.AppSettings.isSubscriptionUser()) {
                if (isFreshUser()) {
                    autoSku ?: BillingConfig.getSkuPrice(primarySku)
                } else {
                    autoSku ?: BillingConfig.getSkuPrice(secondarySku)
                }
            } else {
                if (isFreshUser()) {
                    autoSku ?: BillingConfig.getSkuPrice(secondarySku)
                } else {
                    BillingConfig.getSkuPrice(secondarySku)
                }
            }
        } else {
            if (isTrialMode()) {
                if (isFreshUser())
                    BillingConfig.getSkuPrice(primarySku)
                else
                    BillingConfig.getSkuPrice(secondarySku)
            } else {
                // Outside subscription and trial modes the previous choice is kept and only
                // remapped through getSkuPrice.
                BillingConfig.getSkuPrice(currentSku)
            }
        }
    }

    /**
     * True for subscribers and for users whose trial is offered but not started. refreshSku checks
     * this before isTrialMode, so it takes precedence.
     */
    fun isSubscriptionMode(): Boolean {
        return AppBootstrap.AppSettings.isSubscriptionUser() ||
                (AppBootstrap.AppSettings.isTrialAvailable() && !AppBootstrap.AppSettings.isTrialStarted())
    }

    /**
     * Requires a started, unexpired trial, so it never overlaps the not-started branch of
     * isSubscriptionMode. A subscriber can still satisfy both.
     */
    override fun isTrialMode(): Boolean {
        return (!AppBootstrap.AppSettings.isTrialExpired() && AppBootstrap.AppSettings.isTrialAvailable()
                && AppBootstrap.AppSettings.isTrialStarted())
    }

    override fun initSkus() {
        // Fresh users get the year id as primary and the month id as secondary and current.
        // Everyone else gets the reverse.
        if (isFreshUser()) {
            if (primarySku == "") primarySku = BillingConfig.yearSku
            if (secondarySku == "") secondarySku = BillingConfig.monthSku
            if (currentSku == "") currentSku = BillingConfig.monthSku
        } else {
            if (primarySku == "") primarySku = BillingConfig.monthSku
            if (secondarySku == "") secondarySku = BillingConfig.yearSku
            if (currentSku == "") currentSku = BillingConfig.yearSku
        }
    }

    override fun purchaseTop(activity: Activity) {
        initSkus()
        // The replacement id is written back to the field, so later calls remap starting from it
        // rather than from the base id.
        primarySku = BillingConfig.getSkuPrice(primarySku)

        billingManager.launchPurchase(activity, primarySku, "ui-${BillingConfig.sampleLevel}-$uiPosition")
        EventTracker.track("inapp_billing_ui", "a${BillingConfig.sampleLevel}-$uiPosition", primarySku)
        EventTracker.track("inapp_billing", "click", "top")
        EventTracker.track(
            "iab-btn1",
            "sku",
            "${BillingConfig.sampleLevel}-$uiPosition-" + primarySku
        )
        EventTracker.track(
            "iab_gp_show",
            "click", BillingConfig.sampleLevel.toString(),
            "enter", enterSource,
            "packetName", primarySku
        )
    }

    override fun purchaseBottom(activity: Activity) {
        refreshSku()
        // Buys whatever refreshSku just chose. The iab-btn2 label below carries the AB group and
        // primarySku, for example "1-false-2-com.month.camera" with sampleLevel 1 and group 2.
        billingManager.launchPurchase(activity, currentSku, "ui-${BillingConfig.sampleLevel}-$uiPosition")
        EventTracker.track("inapp_billing_ui", "a${BillingConfig.sampleLevel}-$uiPosition", currentSku)
        EventTracker.track("inapp_billing", "click", "bottom")
        EventTracker.track(
            "iab-btn2",
            "sku",
            "${BillingConfig.sampleLevel}-$uiPosition-" + AppBootstrap.AppSettings.getAbGroup()
                .toString() + "-" + primarySku
        )
        EventTracker.track(
            "iab_gp_show",
            "click", BillingConfig.sampleLevel.toString(),
            "enter", enterSource,
            "packetName", currentSku
        )
    }

    override fun purchaseCurrent(activity: Activity) {
        initSkus()
        // Both ids are remapped and stored before branching, as in purchaseTop.
        secondarySku = BillingConfig.getSkuPrice(secondarySku)
        primarySku = BillingConfig.getSkuPrice(primarySku)
        if (primaryChosen) {
            EventTracker.track(
                "inapp_billing_ui",
                "a${BillingConfig.sampleLevel}-$uiPosition",
                "btn-$secondarySku"
            )
            billingManager.launchPurchase(
                activity, secondarySku,
                "ui-${BillingConfig.sampleLevel}-$uiPosition"
            )
            EventTracker.track(
                "iab_gp_show",
                "click", BillingConfig.sampleLevel.toString(),
                "enter", enterSource,
                "packetName", secondarySku
            )
        } else {
            EventTracker.track(
                "inapp_billing_ui",
                "a${BillingConfig.sampleLevel}-$uiPosition",
                "btn-$primarySku"
            )
            billingManager.launchPurchase(
                activity,
                primarySku,
                "ui-${BillingConfig.sampleLevel}-$uiPosition"
            )
            EventTracker.track(
                "iab_gp_show",
                "click", BillingConfig.sampleLevel.toString(),
                "enter", enterSource,
                "packetName", primarySku
            )
        }
    }

    override fun restorePurchase(activity: Activity) {
        refreshSku()
        EventTracker.track(
            "iab_gp_show",
            "click", BillingConfig.sampleLevel.toString(),
            "enter", enterSource,
            "packetName", currentSku
        )
        EventTracker.track(
            "iab_rt_btn",
            "click", BillingConfig.sampleLevel.toString(),
            "enter", enterSource,
            "packetName", currentSku
        )
        EventTracker.track(
            "inapp_billing_ui",
            "a${BillingConfig.sampleLevel}-$uiPosition",
            "rd-btn-$currentSku"
        )
        // The retain flag is saved before the purchase is launched, so it stays set whether or not
        // the purchase completes.
        AppBootstrap.AppSettings.setRetainClicked(true)
        billingManager.launchPurchase(
            activity,
            currentSku,
            "ui-${BillingConfig.sampleLevel}-$uiPosition"
        )
    }

    override fun getProductId(): String? {
        // Returns the manager's getBannerUrl value, the same value refreshSku, isAutoRenew and
        // canUpgrade read.
        return billingManager.getBannerUrl()
    }

    override fun getSkuDetail(skuId: String?): SkuDetailsItem? {
        return billingManager.getSkuDetail(skuId)
    }

    override fun getChildSku(childId: String): String? {
        return billingManager.getParentProductId(childId)
    }

    override fun getCurrentSku(): String {
        return currentSku
    }

    override fun isPrimaryChosen(): Boolean {
        return primaryChosen
    }

    override fun setPrimaryChosen(valid: Boolean) {
        primaryChosen = valid
    }

    override fun setSecondarySku(sku: String) {
        secondarySku = sku
    }

    override fun setPrimarySku(sku: String) {
        primarySku = sku
    }

    override fun getPrimarySku(): String = primarySku

    /** The details of the user's current subscription, null without one. */
    override fun getPrimaryDetail(): SkuDetailsItem? = getSkuDetail(billingManager.getBannerUrl())

    override fun isSubscribed(): Boolean = AppBootstrap.AppSettings.isSubscribed()

    /** A subscription the store still renews. */
    override fun isAutoRenew(): Boolean = billingManager.getBannerUrl() != null

    /** A month subscriber can move up to the year plan. */
    override fun canUpgrade(): Boolean = isSubscribed() && billingManager.getBannerUrl() == BillingConfig.monthSku

    override fun showBillingPage() {
        primarySku = BillingConfig.getSkuPrice(primarySku)
        refreshSku()
        // packetName joins both ids with a dash. For example, a non-fresh user outside
        // subscription and trial modes with no overrides gives "com.month.camera-com.year.camera".
        EventTracker.track(
            "iab_show",
            "style", BillingConfig.sampleLevel.toString(),
            "enter", enterSource,
            "packetName", "$primarySku-$currentSku"
        )
        billingManager.onUnload()
    }
}
