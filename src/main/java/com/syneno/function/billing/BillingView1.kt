/*
 * Drives a subscription purchase screen with two plan rows, a month row on top and a year row at
 * the bottom, and a buy area that passes the purchase to the callback. After inflation it looks up
 * its child views, fills placeholder texts from BillingConfig, starts the arrow, light and
 * carousel animations, adjusts spacing by screen height, then runs the inherited
 * initBillingLayout. Row and checkbox clicks select a plan, tell the presenter whether the year
 * plan is the primary choice and recompute the button state. setProductPrice later swaps the
 * placeholders for store prices and records primary and secondary SKUs on the presenter, sharing
 * the text views and billPresenter inherited from the base layout.
 */
package com.syneno.function.billing

import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.DisplayUtils
import com.android.billing.compat.bean.SkuDetailsItem
import com.android.billing.compat.util.PriceFormat
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.ui.view.CarouselView
import com.analytics.event.EventTracker
import java.util.regex.Matcher
import java.util.regex.Pattern

class BillingView1 : BillingBaseLayout, View.OnClickListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) :
        super(context, attrs, defStyle, defStyleRes)

    /**
     * The checkboxes mirror the row selection; a tap on one is forwarded to its row in onClick.
     */
    private var monthCheckBox: CheckBox? = null
    private var yearCheckBox: CheckBox? = null
    private var continueButton: TextView? = null
    private var buyLayout: FrameLayout? = null
    private var carouselView: CarouselView? = null
    private var lightImage: ImageView? = null
    /**
     * Null when the light image is absent from the layout, in which case no sweep runs.
     */
    private var lightAnimator: ObjectAnimator? = null

    /**
     * bindViews must run before bindClickListeners, which only attaches listeners to the fields
     * bindViews filled; adjustLayoutMargins looks up its own views.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
        bindClickListeners()
        adjustLayoutMargins()
        initBillingLayout()
    }

    /**
     * Screens taller than 680 dp get the banner height from a dimension resource; the new
     * RelativeLayout params replace the inflated ones, so rules or margins set on the carousel in
     * the layout no longer apply there. Auto-scroll starts in both cases.
     */
    private fun initCarousel() {
        carouselView = findViewById(R.id.carouselView)
        val screenHeightDp = DisplayUtils.getScreenHeightDp()
        if (screenHeightDp > 680) {
            val h = ResourceUtils.getDimension(R.dimen.billing_banner_height_adapter).toInt()
            val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h)
            carouselView?.layoutParams = lp
        }
        carouselView?.startAutoScroll()
    }

    /**
     * Subscription state swaps the wording: a subscribed user gets the year tip on top and a
     * monthly bottom tip, anyone else the month tip and a yearly bottom tip. The bottom
     * description is shown and the top one hidden either way.
     */
    override fun updateLabels() {
        despTop?.visibility = View.GONE
        despBottom?.visibility = View.VISIBLE
        titleBottom?.text = context.getString(R.string.premium_b_btn_title)
        despBottom?.text = context.getString(R.string.premium_b_btn_desp)
        if (billPresenter?.isSubscribed() ?: false) {
            titleTop?.text = context.getString(R.string.vip_year_tip, BillingConfig.instance.monthSalePrice)
            mBottomTip?.text = context.getString(R.string.premium_b_gp_bottom_tip, "monthly", BillingConfig.instance.yearPrice, "month", BillingConfig.instance.yearDiscountPrice)
        } else {
            titleTop?.text = context.getString(R.string.vip_month_tip, BillingConfig.instance.yearPrice)
            mBottomTip?.text = context.getString(R.string.premium_b_gp_bottom_tip, "yearly", BillingConfig.instance.monthOriginalPrice, "year", BillingConfig.instance.monthDiscountPrice)
        }
        updateButtonsState()
    }

    /**
     * Besides finding views, sets placeholder texts from BillingConfig prices and gives the bottom
     * (year) row the selected background, so the screen is filled before setProductPrice brings
     * store prices. It also starts the arrow, carousel and light animations, so it needs the full
     * inflated tree.
     */
    override fun bindViews() {
        llTop = findViewById(R.id.ll_btn_top)
        llBottom = findViewById(R.id.ll_btn_bottom)
        monthCheckBox = findViewById(R.id.cb_month)
        yearCheckBox = findViewById(R.id.cb_year)
        continueButton = findViewById(R.id.btn_continue_buy)
        buyLayout = findViewById(R.id.ll_buy)

        titleTop = findViewById(R.id.tv_top_title)
        despTop = findViewById(R.id.tv_top_desp)
        titleBottom = findViewById(R.id.tv_bottom_title)
        despBottom = findViewById(R.id.tv_bottom_desp)

        mArrow = findViewById(R.id.iv_arrow)
        mClose = findViewById(R.id.iv_close)
        lightImage = findViewById(R.id.iv_light)
        llBottom?.background = ContextCompat.getDrawable(context, R.drawable.premium_check_box_selected)
        titleTop?.text = context.getString(R.string.vip_month_tip, BillingConfig.instance.yearPrice)
        despTop?.text = context.getString(R.string.vip_month_tip2, BillingConfig.instance.yearPrice)
        titleBottom?.text = context.getString(R.string.vip_year_tip, BillingConfig.instance.monthPrice)
        despBottom?.text = context.getString(R.string.premium_b_btn_desp, BillingConfig.instance.yearOriginalPrice)
        mBottomTip = findViewById(R.id.tv_bottom_tip)

        // The separator appears only when DisplayUtils reports a width of exactly 1080 and a
        // height above 1920; 1080x2340 shows it, 1080x1920 and 1440x2560 do not.
        if (DisplayUtils.getScreenWidth() == 1080 && DisplayUtils.getScreenHeight() > 1920) {
            findViewById<View>(R.id.bottom_separate)?.visibility = View.VISIBLE
        }
        startArrowAnimation()
        setupCarousel()
        startLightAnimation()
    }

    /**
     * The sweep runs from -146 to the screen width less three buy margins, so a width of 1080 and
     * a margin of 20 ends at 1020; each 3-second pass restarts at the start value and repeats
     * without end.
     */
    private fun startLightAnimation() {
        lightAnimator = lightImage?.let {
            ObjectAnimator.ofFloat(it,"translationX",-146f,DisplayUtils.getScreenWidth()-ResourceUtils.getDimension(R.dimen.billing_1_buy_margin)*3).apply {
                duration = 3000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
            }
        }
        lightAnimator?.start()
    }

    /**
     * Below 600 dp of screen height the first spacer is removed and the buy area gets a 20 dp top
     * margin; taller screens instead get a 10 dp top margin on the privacy row. The existing
     * layout params are edited in place.
     */
    override fun adjustLayoutMargins() {
        val screenHeightDp = DisplayUtils.getScreenHeightDp()
        if (screenHeightDp < 600) {
            findViewById<View>(R.id.v_space1)?.visibility = View.GONE
            val mTvBuyLp = findViewById<View>(R.id.ll_buy)?.layoutParams as ViewGroup.MarginLayoutParams?
            mTvBuyLp?.topMargin = DisplayUtils.dpToPx(20f)
        } else {
            val privacyLp = findViewById<View>(R.id.ll_bottom_privacy)?.layoutParams as ViewGroup.MarginLayoutParams?
            privacyLp?.topMargin = DisplayUtils.dpToPx(10f)
        }
    }

    override fun setupCarousel() {
        initCarousel()
    }

    /**
     * The arrow swings 15 to each side of its rest position over 800 ms at constant speed.
     */
    private fun startArrowAnimation() {
        val objectAnimator = ObjectAnimator.ofFloat(mArrow, "translationX", 0f, 15f, 0f, -15f, 0f)
        objectAnimator.duration = 800
        objectAnimator.interpolator = LinearInterpolator()
        objectAnimator.start()
        objectAnimator.repeatCount = ObjectAnimator.INFINITE
    }

    /**
     * Every click, including the close icon and buy area, is handled by this view's onClick.
     */
    override fun bindClickListeners() {
        llTop?.setOnClickListener(this)
        llBottom?.setOnClickListener(this)
        monthCheckBox?.setOnClickListener(this)
        yearCheckBox?.setOnClickListener(this)
        mClose?.setOnClickListener(this)
        buyLayout?.setOnClickListener(this)
    }

    /**
     * Sets the button text and, for premium users or users who can upgrade, forces the selection:
     * a subscribed user keeps only the month row with primaryChosen false, anyone else only the
     * year row with primaryChosen true. When none of the three conditions holds, nothing changes.
     */
    override fun updateButtonsState() {
        val isSubscribed = billPresenter?.isSubscribed() ?: false
        val isAutoRenew = billPresenter?.isAutoRenew() ?: false
        if (AppBootstrap.AppSettings.isPremium()) {
            var primaryChosen = true
            if (isSubscribed) {
                setBottomLinerlayoutVisiable(View.GONE)
                selectMonth()
                primaryChosen = false
            } else {
                setTopLinerlayoutVisiable(View.GONE)
                selectYear()
            }
            billPresenter?.setPrimaryChosen(primaryChosen)
            setButtonText(R.string.premium_start_renew)
        } else if (AppBootstrap.AppSettings.isTrialUser() && !AppBootstrap.AppSettings.isSubscriber()) {
            // Shows the upgrade label only when exactly one of isAutoRenew and isSubscribed is
            // true: auto-renew on and not subscribed gives upgrade, both true gives renew.
            if (if (isAutoRenew) !isSubscribed else isSubscribed) {
                setButtonText(R.string.premium_start_upgrade)
            } else {
                setButtonText(R.string.premium_start_renew)
            }
        } else if (billPresenter?.canUpgrade() == true) {
            var primaryChosen = true
            if (isSubscribed) {
                setBottomLinerlayoutVisiable(View.GONE)
                selectMonth()
                primaryChosen = false
            } else {
                setTopLinerlayoutVisiable(View.GONE)
                selectYear()
            }
            billPresenter?.setPrimaryChosen(primaryChosen)
            setButtonText(R.string.premium_start_upgrade)
        }
    }

    /**
     * Row clicks end in updateButtonsState, whose premium and upgrade branches reapply the row
     * chosen by subscription state after the clicked row's styling. The year row marks the primary
     * plan chosen, the month row the secondary one.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Checkbox taps are replayed as row clicks so selection, presenter update and event
            // logging live only in the row branches.
            R.id.cb_month -> llTop?.performClick()
            R.id.cb_year -> llBottom?.performClick()
            R.id.iv_close -> closeBilling()
            R.id.ll_btn_bottom -> {
                applyYearSelection()
                billPresenter?.setPrimaryChosen(true)
                updateButtonsState()
                EventTracker.logEvent("inapp_billing", "click", "year")
            }
            R.id.ll_btn_top -> {
                applyMonthSelection()
                billPresenter?.setPrimaryChosen(false)
                updateButtonsState()
                EventTracker.logEvent("inapp_billing", "click", "month")
            }
            R.id.ll_buy -> billCallBack?.onPurchaseCurrentClick()
        }
    }

    /**
     * Mirror of applyMonthSelection: the chosen row gets the check colours and selected
     * background, the other the normal colours and unselected background, while text sizes stay 14
     * and 10 on both.
     */
    private fun applyYearSelection() {
        yearCheckBox?.isChecked = true
        monthCheckBox?.isChecked = false
        titleBottom?.setTextColor(ContextCompat.getColor(context, R.color.premium_check_title_gray))
        titleBottom?.textSize = 14f
        despBottom?.setTextColor(ContextCompat.getColor(context, R.color.premium_check_desp_gray))
        despBottom?.textSize = 10f
        titleTop?.setTextColor(ContextCompat.getColor(context, R.color.premium_normal_title_gray))
        titleTop?.textSize = 14f
        despTop?.setTextColor(ContextCompat.getColor(context, R.color.premium_normal_desp_gray))
        despTop?.textSize = 10f

        llTop?.background = ContextCompat.getDrawable(context, R.drawable.premium_check_box_un_selected)
        llBottom?.background = ContextCompat.getDrawable(context, R.drawable.premium_check_box_selected)
    }

    private fun applyMonthSelection() {
        monthCheckBox?.isChecked = true
        yearCheckBox?.isChecked = false
        titleTop?.setTextColor(ContextCompat.getColor(context, R.color.premium_check_title_gray))
        titleTop?.textSize = 14f
        despTop?.setTextColor(ContextCompat.getColor(context, R.color.premium_check_desp_gray))
        despTop?.textSize = 10f
        titleBottom?.setTextColor(ContextCompat.getColor(context, R.color.premium_normal_title_gray))
        titleBottom?.textSize = 14f
        despBottom?.setTextColor(ContextCompat.getColor(context, R.color.premium_normal_desp_gray))
        despBottom?.textSize = 10f

        llTop?.background = ContextCompat.getDrawable(context, R.drawable.premium_check_box_selected)
        llBottom?.background = ContextCompat.getDrawable(context, R.drawable.premium_check_box_un_selected)
    }

    /**
     * A null list leaves the labels as they were. Each subscription item is mapped to the year
     * plan, the month plan or, for any other id, treated like the year plan. Items are handled in
     * list order, so a later item can overwrite texts and SKUs set by an earlier one.
     */
    override fun setProductPrice(detailItems: List<SkuDetailsItem>?) {
        // Check if user has already subscribed
        val isSubscribed = billPresenter?.isSubscribed() ?: false
        updateButtonsState()

        billPresenter?.refreshSku()

        if (detailItems != null) {
            for (detailItem in detailItems) {
                if (detailItem.type != "subs") {
                    continue
                }
                // When the presenter gives no child SKU, the product id itself is compared with
                // the configured year and month SKUs.
                val priceId = billPresenter?.getChildSku(detailItem.productId) ?: detailItem.productId
                var isPrimaryButton = priceId == BillingConfig.instance.yearSku
                val titleString: Int
                val despString: Int
                val billingPeriod: Int
                val priceInUSDString: String

                // isPrimaryButton is reassigned by subscription state: a year item ends true only
                // for users not subscribed, a month item only for subscribed users. True routes
                // the item to the bottom tip and secondary SKU, false to the row texts and primary
                // SKU.
                if (isPrimaryButton) {
                    titleString = R.string.vip_year_tip
                    despString = R.string.premium_b_btn_desp
                    billingPeriod = 12
                    isPrimaryButton = !isSubscribed
                } else if (priceId == BillingConfig.instance.monthSku) {
                    titleString = R.string.vip_month_tip
                    despString = R.string.vip_month_tip2
                    billingPeriod = 1
                    isPrimaryButton = isSubscribed
                } else {
                    titleString = R.string.vip_year_tip
                    despString = R.string.premium_b_btn_desp
                    billingPeriod = 12
                    isPrimaryButton = !isSubscribed
                }

                if (isPrimaryButton) {
                    var secondPriceInUSD = ""

                    // With a primary detail already held, the bottom tip is built from the
                    // presenter's primary SKU detail instead of this item, and that SKU becomes
                    // the secondary one.
                    if (null != billPresenter?.getPrimaryDetail()) {
                        val og = billPresenter?.getSkuDetail(billPresenter?.getPrimarySku())
                        if (null != og) {
                            billPresenter?.setSecondarySku(og.productId)
                            val priceType = og.priceType
                            val singlePrice = og.singlePrice
                            val priceValue = getSubscriptionDays(og)
                            secondPriceInUSD = PriceFormat.formatUnitPrice(og.price, priceValue,
                                    og.price_amount_micros, og.price_currency_code, 2)
                            // The period word is priceType plus "ly", so "month" yields "monthly";
                            // the unit price uses the day count from getSubscriptionDays and two
                            // decimals.
                            setBottomTip(R.string.premium_b_gp_bottom_tip, "${priceType}ly", singlePrice, priceType, secondPriceInUSD )
                        }
                    } else {
                        // BillingConfig maps this product to a partner id; the matching list item
                        // is used, or the current item when the partner is not in the list.
                        val secondaryPriceId = BillingConfig.instance.getSkuPrice(detailItem.productId)
                        billPresenter?.setSecondarySku(secondaryPriceId)

                        val ms = detailItems.firstOrNull { it.productId == secondaryPriceId } ?: detailItem
                        val priceType = ms.priceType
                        val singlePrice = ms.singlePrice
                        val priceValue = getSubscriptionDays(ms)
                        secondPriceInUSD = PriceFormat.formatUnitPrice(ms.price, priceValue,
                                ms.price_amount_micros, ms.price_currency_code, 2)
                        setBottomTip(R.string.premium_b_gp_bottom_tip, "${priceType}ly", singlePrice, priceType, secondPriceInUSD )
                        // The month SKU config, when present, can replace the top and bottom tip
                        // texts and the tip template, and its non-empty sku overrides the
                        // secondary SKU set above.
                        val billSkuConfig = BillingConfig.instance.getSkuConfig(BillingConfig.instance.monthSku)
                        billSkuConfig?.let { conf->
                            val titleValue = BillingConfig.instance.resolveValue(conf.titleTemplate)
                            if (!titleValue.isNullOrEmpty()) {
                                setTopTipText(titleValue, singlePrice)
                            }
                            val despValue = BillingConfig.instance.resolveValue(conf.descTemplate)
                            if (!despValue.isNullOrEmpty()) {
                                setBottomTipText(despValue, singlePrice)
                            }
                            if (BillingConfig.instance.tipText.isNotEmpty()) {
                                setBottomTip(BillingConfig.instance.tipText, "${priceType}ly", singlePrice, priceType, secondPriceInUSD)
                            }
                            if (conf.sku.isNotEmpty()) {
                                billPresenter?.setSecondarySku(conf.sku)
                            }
                        }
                    }
                } else {
                    // The price string comes from the mapped item when present, but micros and
                    // currency always come from the current item. billingPeriod, 12 for a year
                    // item and 1 for a month item, is the unit count here, unlike the day count
                    // used for the bottom tip.
                    val primaryPriceId = BillingConfig.instance.getSkuPrice(detailItem.productId)
                    billPresenter?.setPrimarySku(primaryPriceId)
                    val priceItem = detailItems.firstOrNull { it.productId == primaryPriceId }
                    priceInUSDString = if (priceItem != null) priceItem.price else detailItem.price
                    val formatPrice = PriceFormat.formatUnitPrice(priceInUSDString, billingPeriod,
                            detailItem.price_amount_micros, detailItem.price_currency_code, 2)
                    setTitleText(titleString, formatPrice)
                    setDescText(despString, formatPrice)
                    // The year SKU config, when present, can replace the row texts with its
                    // resolved templates, and its non-empty sku overrides the primary SKU.
                    val billSkuConfig = BillingConfig.instance.getSkuConfig(BillingConfig.instance.yearSku)
                    billSkuConfig?.let { conf->
                        val value = BillingConfig.instance.resolveValue(conf.titleTemplate)
                        if (!value.isNullOrEmpty()) {
                            setDescText(value, formatPrice)
                        }
                        val desValue = BillingConfig.instance.resolveValue(conf.descTemplate)
                        if (!desValue.isNullOrEmpty()) {
                            setTitleText(desValue, formatPrice)
                        }
                        if (conf.sku.isNotEmpty()) {
                            billPresenter?.setPrimarySku(conf.sku)
                        }
                    }
                }
            }
        }
    }

    /**
     * Multiplies the days of the period's unit by the first number in the string: for inputs such
     * as "P3M" this gives 30 × 3 = 90, "P1Y" 365, "P2W" 14. The period must be non-empty because
     * its last character is read directly.
     */
    fun getSubscriptionDays(detailItem: SkuDetailsItem): Int {
        val period = detailItem.subscriptionPeriod
        // The last character of the period is its unit (W, M or Y)
        val ic = period.substring(period.length - 1)
        // Any other unit counts one day per period number, so "P5D" yields 5.
        val days = when (ic) {
            "W" -> 7
            "M" -> 30
            "Y" -> 365
            else -> 1
        }

        val disPeriod = period.trim()
        // Matches the first run of digits; a string with none uses a multiplier of 1, so "PM"
        // gives 30.
        val ptr: Pattern = Pattern.compile("(\\d*\\d)")
        val m: Matcher = ptr.matcher(disPeriod)
        val get: String? = if (m.find()) {
            m.group(1)
        } else {
            "1"
        }
        // A digit run too long for an Int makes toIntOrNull return null, so the multiplier falls
        // back to 1.
        return days * (get?.toIntOrNull() ?: 1)
    }

    /**
     * Without format arguments the string loads unformatted; with arguments, any exception from
     * formatting leaves the button text empty instead of propagating.
     */
    override fun setButtonText(resId: Int, vararg formatArgs: Any?) {
        continueButton?.text = if (formatArgs.isNullOrEmpty()) {
            context.getString(resId)
        } else {
            try {
                context.getString(resId, *formatArgs)
            } catch (e: Exception) {
                ""
            }
        }
    }

    /**
     * The select overrides only restyle rows and checkboxes; telling the presenter is left to
     * updateButtonsState and onClick.
     */
    override fun selectYear() {
        applyYearSelection()
    }

    override fun selectMonth() {
        applyMonthSelection()
    }

}
