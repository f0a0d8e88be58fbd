/*
 * Defines an open billing manager in which every member does nothing or returns an empty value (an
 * empty list or null), so subclasses supply the real behaviour. The companion chooses
 * FallbackBillingPresenter when AppBootstrap reports billing unavailable and StoreBillingPresenter
 * otherwise. It then caches that first choice as one shared instance.
 */
package com.syneno.function.billing

import android.app.Activity
import android.content.Context
import com.android.billing.compat.BillingCompat
import com.android.billing.compat.bean.SkuDetailsItem
import com.syneno.app.AppBootstrap

/**
 * 订阅付费页面数据管理
 */
open class BillingPresenter {
    open fun initBilling(context: Context) {}

    open fun initBilling(context: Context, reQuery: Boolean) {}

    open fun launchPurchase(activity: Activity, sku: String, scene: String) {}

    open fun setBillingListener(listener: BillingCompat.SetupListener) {}

    open fun setQueryFinishedListener(onQueryFinishedListener: BillingCompat.QueryListener) {}

    open fun setPurchaseListener(listener: BillingCompat.PurchaseListener) {}

    /**
     * Each call returns a new, empty, mutable list, so callers never see a shared collection.
     */
    open fun getSkus(): List<SkuDetailsItem> {
        return arrayListOf()
    }

    open fun getSkuDetail(sku: String?): SkuDetailsItem? {
        return null
    }

    open fun getParentProductId(childId: String): String? {
        return null
    }

    open fun getBannerUrl(): String? {
        return null
    }

    open fun onLoad() {}

    open fun onUnload() {}

    companion object {
        /**
         * Set on the first getInstance call and never reset here, so billing availability is
         * checked only once. A later change in availability does not replace the cached presenter.
         */
        private var instance: BillingPresenter? = null

        /**
         * Returns FallbackBillingPresenter only when billing is unavailable, and the store-backed
         * StoreBillingPresenter otherwise.
         */
        fun createPresenter(): BillingPresenter {
            return if (!AppBootstrap.isBillingAvailable()) FallbackBillingPresenter() else StoreBillingPresenter()
        }

        /** The billing manager shared by the home screen and the paywall. */
        @JvmStatic
        fun getInstance(): BillingPresenter = instance ?: createPresenter().also { instance = it }

    }
}
