/*
 * Paywall layout that sets itself up after inflation. It finds its views, starts the arrow
 * animation, loads the banner, wires clicks, adapts spacing to screen height and requests prices,
 * in that order. Texts and button labels depend on the subscription, lapsed and trial flags in
 * AppSettings and on billPresenter's fresh-user and trial state. setProductPrice takes the store's
 * SKU list, fills the top and bottom price texts and tells billPresenter which SKUs are primary
 * and secondary. Taps on the two rows go to billCallBack, and the close icon calls closeBilling.
 */
package com.syneno.function.billing

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.DisplayUtils
import com.android.billing.compat.bean.SkuDetailsItem
import com.android.billing.compat.util.PriceFormat
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.function.download.Downloader
import com.syneno.ui.view.MediaView

class BillingView2 : BillingBaseLayout, View.OnClickListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * bindViews must run before bindClickListeners and updateButtons, because those read the
     * fields it assigns. A view missing from the layout leaves its field null, and the safe calls
     * then skip it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
        bindClickListeners()
        adjustLayout()
        initPrices()

    }

    /**
     * Null until bindMediaView runs, and refreshBanner returns early while it is null.
     */
    private var mediaView: MediaView? = null

    private fun bindMediaView() {
        mediaView = findViewById(R.id.mediaView)
        // Only screens taller than 680dp get the larger banner height, with width matching the
        // parent. Shorter screens keep the height from the layout XML.
        if (DisplayUtils.getScreenHeightDp() > 680) {
            val h = ResourceUtils.getDimension(R.dimen.billing_banner_height_adapter).toInt()
            val lp = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                h
            )
            mediaView?.layoutParams = lp
        }
        refreshBanner()
    }

    private fun refreshBanner() {
        val img = mediaView ?: return
        val style = BillingConfig.instance.getBannerStyle()
        // Style 1 picks premium_banner and any other value picks premium_banner_other. This
        // drawable is used only when no downloaded bitmap is available.
        val defaultRes = when (style) {
            1 -> R.drawable.premium_banner
            else -> R.drawable.premium_banner_other
        }
        val bannerUrl = getCurrentBannerImageUrl()
        val bitmap: Bitmap? = if (bannerUrl != null) {
            // The cached file is decoded only when the task reports success. A failed download, or
            // a file BitmapFactory cannot decode, leaves bitmap null, so the default drawable is
            // shown.
            val task = Downloader.downloadToCache(bannerUrl, null)
            if (task.isSuccess) BitmapFactory.decodeFile(task.filePath) else null
        } else {
            null
        }
        if (bitmap != null) img.setDefaultImage(bitmap)
        else img.setDefaultImage(defaultRes)
    }

    override fun refreshTexts() {
        val presenter = billPresenter
        // A null presenter counts as not fresh. Fresh users get the month sale price on top and
        // the year price with "month" in the tip. Everyone else gets the year price on top and the
        // original month price with "year" in the tip.
        if (presenter != null && presenter.isFreshUser()) {
            titleTop?.text = context.getString(R.string.gp_top_title)
            despTop?.text = context.getString(
                R.string.gp_top_desp,
                BillingConfig.instance.monthSalePrice
            )
            mBottomTip?.text =
                context.getString(R.string.gp_bottom_tip, BillingConfig.instance.yearPrice, "month")
        } else {
            titleTop?.text = context.getString(R.string.gp_top_title2)
            despTop?.text = context.getString(
                R.string.gp_top_desp2,
                BillingConfig.instance.yearPrice
            )
            mBottomTip?.text = context.getString(
                R.string.gp_bottom_tip,
                BillingConfig.instance.monthOriginalPrice,
                "year"
            )
        }
        // Runs last, so button labels set by updateButtons are not overwritten by the texts above.
        updateButtons()
    }

    override fun bindViews() {
        llTop = findViewById(R.id.ll_other_top)
        llBottom = findViewById(R.id.ll_other_bottom)
        mArrow = findViewById(R.id.iv_arrow)
        mBottomTip = findViewById(R.id.tv_bottom_tip)
        titleTop = findViewById(R.id.tv_top_title)
        titleBottom = findViewById(R.id.tv_bottom_title)
        despTop = findViewById(R.id.tv_top_desp)
        despBottom = findViewById(R.id.tv_bottom_desp)
        titleBottom?.setText(context.getString(R.string.gp_bottom_title))
        mClose = findViewById(R.id.iv_close)

        // Exact pixel match: a 1080x2340 screen shows the separator, while 1080x1920 or 1440x2560
        // do not.
        if (DisplayUtils.getScreenWidth() == 1080 && DisplayUtils.getScreenHeight() > 1920) {
            findViewById<View>(R.id.bottom_separate)?.visibility = VISIBLE
        }

        // mArrow must already be assigned above, or the animator gets a null target. initData then
        // loads the banner as part of binding.
        startArrowAnimation()
        initData()
    }

    override fun adjustLayout() {
        // Below 600dp the spacer v_space1 is hidden and ll_bottom_privacy moves up to 6dp.
        if (DisplayUtils.getScreenHeightDp() < 600) {
            findViewById<View>(R.id.v_space1)?.visibility = GONE
            // The cast requires these params to be MarginLayoutParams; any other type throws
            // ClassCastException.
            findViewById<LinearLayout>(R.id.ll_bottom_privacy)?.layoutParams?.let { lp ->
                (lp as ViewGroup.MarginLayoutParams).topMargin = DisplayUtils.dpToPx(6f)
            }
        }
    }

    override fun initData() {
        bindMediaView()
    }

    private fun startArrowAnimation() {
        // Keyframes sway the arrow 15px right, back, 15px left and back within one 800ms cycle.
        val animator =
            ObjectAnimator.ofFloat(mArrow, "translationX", 0f, 15f, 0f, -15f, 0f)
        animator.duration = 800
        animator.interpolator = LinearInterpolator() //不停顿
        animator.start()
        animator.repeatCount = ValueAnimator.INFINITE //设置一直重复
    }

    override fun bindClickListeners() {
        llTop?.setOnClickListener(this)
        llBottom?.setOnClickListener(this)
        mClose?.setOnClickListener(this)
    }

    override fun updateButtons() {
        // A null presenter counts as not fresh.
        val isFreshUser = billPresenter?.isFreshUser() ?: false
        // Subscribed users get the top row hidden and "renew" as primary text, and nothing else
        // changes.
        if (AppBootstrap.AppSettings.isSubscribed()) {
            setTopLinerlayoutVisiable(View.GONE)
            setPrimaryText(R.string.premium_start_renew)
            return
        } else if (AppBootstrap.AppSettings.isLapsed() && !AppBootstrap.AppSettings.isTrialActive()) {
            if (isFreshUser) {
                setSecondaryText(R.string.premium_start_upgrade)
                setPrimaryText(R.string.premium_start_renew)
            } else {
                setSecondaryText(R.string.premium_start_renew)
                setPrimaryText(R.string.premium_start_upgrade)
            }
            return
        } else {
            // Outside those states, labels change only in trial mode. Otherwise they keep whatever
            // refreshTexts or the layout set.
            if (billPresenter?.isTrialMode() == true) {
                setTopLinerlayoutVisiable(View.GONE)
                setPrimaryText(R.string.premium_start_upgrade)
            }
        }
    }

    /**
     * Clicks on the two rows are dropped while billCallBack is null.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_other_top -> {
                if (billCallBack != null) {
                    billCallBack!!.onPurchaseClick()
                }
            }

            R.id.ll_other_bottom -> {
                if (billCallBack != null) {
                    billCallBack!!.onRestoreClick()
                }
            }

            R.id.iv_close -> {
                closeBilling()
            }

            else -> {}
        }
    }

    /**
     * Labels are refreshed before prices are applied, and the presenter's SKUs are refreshed
     * first. A null list leaves prices untouched.
     */
    override fun setProductPrice(list: List<SkuDetailsItem>?) {
        val isFreshUser = billPresenter?.isFreshUser() ?: false
        updateButtons()
        billPresenter?.refreshSku()
        list?.let {
            // Only items of type "subs" are handled. Each one overwrites texts and SKUs set by
            // earlier items, so the last matching item in the list wins.
            for (detailItem in it) {
                if (detailItem.getType() == "subs") {
                    // Falls back to the item's own id when the presenter is null or getChildSku
                    // returns null.
                    val productId = billPresenter?.getChildSku(detailItem.getProductId())
                        ?: detailItem.getProductId()
                    val config = BillingConfig.instance
                    // The year SKU, and any id that is neither year nor month, uses the sale
                    // layout for non-fresh users. The month SKU uses it for fresh users. For
                    // example, a fresh user with the month SKU takes the sale branch. A non-fresh
                    // user with that SKU takes the else branch, using gp_top_desp2 and a 1-month
                    // period.
                    val isYear = productId == config.yearSku
                    var despRes = R.string.gp_top_desp
                    // subscription period in months, used when formatting the price
                    var periodMonths = 12
                    val needSaleLayout = if (isYear) {
                        !isFreshUser
                    } else if (productId == config.monthSku) {
                        despRes = R.string.gp_top_desp2
                        periodMonths = 1
                        isFreshUser
                    } else {
                        !isFreshUser
                    }
                    if (needSaleLayout) {
                        // When the presenter has a productId, the bottom texts come from the
                        // presenter's current SKU details. If those details are missing, nothing
                        // is updated.
                        val mainSku = billPresenter?.productId
                        if (mainSku != null) {
                            val currentSku = billPresenter?.getCurrentSku()
                            val mSku = billPresenter?.getSkuDetail(currentSku)
                            if (mSku != null) {
                                billPresenter?.setSecondarySku(mSku.getProductId())
                                val priceType = mSku.getPriceType()
                                val childPrice = mSku.getSinglePrice()
                                setBottomDesp(R.string.gp_bottom_desp, childPrice)
                                setBottomTip(R.string.gp_bottom_tip, childPrice, priceType)
                            }
                        } else {
                            // getSkuPrice maps the item's id to another product id, which is then
                            // looked up in the same list. If that id is not listed, the item
                            // itself supplies the price and price type.
                            val childSku = config.getSkuPrice(detailItem.getProductId())
                            billPresenter?.setSecondarySku(childSku)
                            var mSku: SkuDetailsItem? = null
                            for (detail in it) {
                                if (detail.getProductId() == childSku) {
                                    mSku = detail
                                    break
                                }
                            }
                            if (mSku == null) mSku = detailItem
                            val priceType = mSku.getPriceType()
                            val childPrice = mSku.getSinglePrice()
                            setBottomDesp(R.string.gp_bottom_desp, childPrice)
                            setBottomTip(R.string.gp_bottom_tip, childPrice, priceType)
                            // The month SKU's config can replace the primary text, bottom
                            // description and tip, each only when non-empty. Its non-empty sku
                            // becomes the final secondary SKU.
                            val bottomConfig = config.getSkuConfig(config.monthSku)
                            bottomConfig?.let { cfg ->
                                val topText = config.resolveValue(cfg.titleTemplate)
                                if (!topText.isNullOrEmpty()) {
                                    setPrimaryText(topText, childPrice)
                                }
                                val bottomText = config.resolveValue(cfg.descTemplate)
                                if (!bottomText.isNullOrEmpty()) {
                                    setBottomDesp(bottomText, childPrice)
                                }
                                if (config.tipText.isNotEmpty()) {
                                    setBottomTip(config.tipText, childPrice)
                                }
                                if (cfg.sku.isNotEmpty()) {
                                    billPresenter?.setSecondarySku(cfg.sku)
                                }
                            }
                        }
                    } else {
                        // Same lookup as the sale branch, but the mapped id becomes the primary
                        // SKU, and its price or the item's own is shown in the top description.
                        val yearSkuPrice = config.getSkuPrice(detailItem.getProductId())
                        billPresenter?.setPrimarySku(yearSkuPrice)
                        var yearSku: SkuDetailsItem? = null
                        for (detail in it) {
                            if (detail.getProductId() == yearSkuPrice) {
                                yearSku = detail
                                break
                            }
                        }
                        var yearPrice = if (yearSku != null) yearSku.getPrice() else detailItem.getPrice()
                        // The unit price is built from the chosen price and periodMonths, plus the
                        // original item's micros and currency code, not those of the mapped SKU.
                        val messageFormat = PriceFormat.formatUnitPrice(
                            yearPrice,
                            periodMonths,
                            detailItem.getPrice_amount_micros(),
                            detailItem.getPrice_currency_code(),
                            2
                        )
                        yearPrice = messageFormat
                        setTopDesp(despRes, yearPrice)
                        // The year SKU's config can replace the top description and secondary
                        // text, each only when non-empty. Its non-empty sku overrides the primary
                        // SKU set above.
                        val primaryConfig = config.getSkuConfig(config.yearSku)
                        primaryConfig?.let { cfg ->
                            val topText = config.resolveValue(cfg.titleTemplate)
                            if (!topText.isNullOrEmpty()) {
                                setTopDesp(topText, yearPrice)
                            }
                            val bottomText = config.resolveValue(cfg.descTemplate)
                            if (!bottomText.isNullOrEmpty()) {
                                setSecondaryText(bottomText, yearPrice)
                            }
                            if (cfg.sku.isNotEmpty()) {
                                billPresenter?.setPrimarySku(cfg.sku)
                            }
                        }
                    }
                }
            }
        }
    }
}
