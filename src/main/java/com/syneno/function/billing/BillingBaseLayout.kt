/*
 * Keeps the state that every plan picker shares: the nine row views, the presenter, the screen
 * callback and a banner URL. All behaviour is left to empty open hooks. The order matters: a
 * subclass fills the view fields, its inflation ends with initBillingLayout or initPrices, and
 * setBillPresenter later runs updateLabels and refreshTexts again. Each text setter goes through a
 * safe call, so it does nothing until its view is bound.
 */
package com.syneno.function.billing

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.absbase.ContextHolder
import com.android.billing.compat.bean.SkuDetailsItem

/**
 * Base of the paywall plan pickers (BillingView1, BillingView2): the two plan rows with their texts, the presenter
 * and the screen callback, and helpers that put a price into a string resource or a remote text template. A
 * subclass binds its views in onFinishInflate and overrides only its own hooks.
 */
abstract class BillingBaseLayout : RelativeLayout {

    /**
     * The four standard View constructors; inflation from XML uses the one that takes attrs.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) :
        super(context, attrs, defStyle, defStyleRes)

    /**
     * Null until a subclass binds them; every helper below writes through ?., so unbound rows are
     * skipped.
     */
    protected var llTop: View? = null
    protected var llBottom: View? = null
    protected var titleTop: TextView? = null
    protected var despTop: TextView? = null
    protected var titleBottom: TextView? = null
    protected var despBottom: TextView? = null
    protected var mBottomTip: TextView? = null
    protected var mArrow: View? = null
    protected var mClose: View? = null

    @JvmField
    protected var billPresenter: BillPresenter? = null

    @JvmField
    protected var billCallBack: BillCallback? = null

    /**
     * Only stored and handed back by its getter; nothing in this class reads it.
     */
    private var bannerImageUrl: String? = null

    fun setBillCallBack(callback: BillCallback) {
        billCallBack = callback
    }

    fun getBillCallBack(): BillCallback? = billCallBack

    /** The first texts were set before the presenter existed, so they are set again with it. */
    fun setBillPresenter(presenter: BillPresenter) {
        billPresenter = presenter
        updateLabels()
        refreshTexts()
    }

    fun setCurrentBannerImageUrl(url: String?) {
        bannerImageUrl = url
    }

    fun getCurrentBannerImageUrl(): String? = bannerImageUrl

    /**
     * A no-op by default; a subclass that shows prices overrides it.
     */
    open fun setProductPrice(detailItems: List<SkuDetailsItem>?) {}

    /**
     * Every hook from here on is empty, so a subclass overrides only the ones its layout uses.
     */
    protected open fun bindViews() {}

    protected open fun bindClickListeners() {}

    protected open fun updateLabels() {}

    protected open fun refreshTexts() {}

    protected open fun adjustLayoutMargins() {}

    protected open fun adjustLayout() {}

    protected open fun setupCarousel() {}

    protected open fun initData() {}

    protected open fun updateButtonsState() {}

    protected open fun updateButtons() {}

    protected open fun selectYear() {}

    protected open fun selectMonth() {}

    /**
     * Also a no-op unless overridden; resId and formatArgs are ignored here.
     */
    protected open fun setButtonText(resId: Int, vararg formatArgs: Any?) {}

    /** Last step of BillingView1's inflation: its first texts. */
    protected fun initBillingLayout() = updateLabels()

    /** Last step of BillingView2's inflation: its first texts. */
    protected fun initPrices() = refreshTexts()

    /**
     * Only asks the screen to close; with no callback set, the tap does nothing.
     */
    protected fun closeBilling() {
        billCallBack?.onCloseClick()
    }

    protected fun setTopLinerlayoutVisiable(visibility: Int) {
        llTop?.visibility = visibility
    }

    protected fun setBottomLinerlayoutVisiable(visibility: Int) {
        llBottom?.visibility = visibility
    }

    /** The primary text is the bottom row's title, the secondary text the top row's. */
    protected fun setPrimaryText(resId: Int) {
        titleBottom?.setText(resId)
    }

    /**
     * String.format uses the default locale: template "%s / year" with price "$9.99" gives "$9.99
     * / year".
     */
    protected fun setPrimaryText(template: String, price: String) {
        titleBottom?.text = String.format(template, price)
    }

    protected fun setSecondaryText(resId: Int) {
        titleTop?.setText(resId)
    }

    protected fun setSecondaryText(template: String, price: String) {
        titleTop?.text = String.format(template, price)
    }

    /**
     * Context.getString fills the resource's format arguments; the template overload does the same
     * with String.format.
     */
    protected fun setBottomTip(resId: Int, vararg args: Any?) {
        mBottomTip?.text = context.getString(resId, *args)
    }

    protected fun setBottomTip(template: String, vararg args: Any?) {
        mBottomTip?.text = String.format(template, *args)
    }

    /**
     * Writes titleTop, the same view that setSecondaryText writes.
     */
    protected fun setTitleText(resId: Int, price: String) {
        titleTop?.text = context.getString(resId, price)
    }

    protected fun setTitleText(template: String, price: String) {
        titleTop?.text = String.format(template, price)
    }

    /**
     * These four are aliases: the first three write despTop, and setBottomTipText writes
     * despBottom rather than mBottomTip.
     */
    protected fun setDescText(resId: Int, price: String) = setTopDesp(resId, price)

    protected fun setDescText(template: String, price: String) = setTopDesp(template, price)

    protected fun setTopTipText(template: String, price: String) = setTopDesp(template, price)

    protected fun setBottomTipText(template: String, price: String) = setBottomDesp(template, price)

    protected fun setTopDesp(resId: Int, price: String) {
        despTop?.text = context.getString(resId, price)
    }

    protected fun setTopDesp(template: String, price: String) {
        despTop?.text = String.format(template, price)
    }

    protected fun setBottomDesp(resId: Int, price: String) {
        despBottom?.text = context.getString(resId, price)
    }

    protected fun setBottomDesp(template: String, price: String) {
        despBottom?.text = String.format(template, price)
    }

    /**
     * In create, attachToRoot is false, so the inflated root is returned and the parent only
     * supplies layout params; as? yields null when that root is not a BillingBaseLayout.
     */
    companion object {
        /** Inflates a plan picker with the parent's context (the activity's theme), else the application's. */
        @JvmStatic
        fun create(layoutRes: Int, parent: ViewGroup?): BillingBaseLayout? =
            LayoutInflater.from(parent?.context ?: ContextHolder.getContext())
                .inflate(layoutRes, parent, false) as? BillingBaseLayout
    }
}
