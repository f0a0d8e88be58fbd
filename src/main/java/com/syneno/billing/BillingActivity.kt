/*
 * Runs a paywall screen. onCreate reads an entrance tag and an optional follow-up Activity class
 * from the intent, then shows the premium stub when both AppSettings flags are on and the VIP stub
 * otherwise. On the VIP path, a BillingBaseLayout picked by BillingConfig's layout style goes into
 * the container and is wrapped by a BillPresenterImpl. The activity forwards the layout's
 * BillCallback clicks to that presenter. Static companion state holds the banner URL and result
 * listener: the launch helpers and setBannerImageUrl write it, and showVip and onDestroy read it.
 * finish then opens the recorded follow-up screen.
 */
package com.syneno.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.RelativeLayout
import com.analytics.EventTracker
import com.android.absbase.ui.BaseActivity
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.billing.retain.RetainDialog
import com.syneno.function.billing.BillCallback
import com.syneno.function.billing.BillPresenter
import com.syneno.function.billing.BillPresenterImpl
import com.syneno.function.billing.BillingBaseLayout
import com.syneno.function.billing.BillingConfig
import com.syneno.function.download.Downloader
import com.syneno.function.gallery.ui.GalleryActivity

class BillingActivity : BaseActivity(), View.OnClickListener, BillCallback {

    interface ResultListener {
        fun onResult()
    }

    private var vipMode = false
    private var vipStub: ViewStub? = null
    private var premiumStub: ViewStub? = null
    private var resultActivity: Class<out Activity>? = null
    private lateinit var vipContainer: RelativeLayout

    private var entranceSource = ""
    private var entrance = ""

    private var billingLayout: BillingBaseLayout? = null
    private var presenter: BillPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)

        intent?.let {
            entranceSource = it.getStringExtra("Ie_fgdfgdsjkf") ?: ""
            resultActivity = it.getSerializableExtra("IRAC_WEFDKKSDF") as? Class<out Activity>
        }
        entrance = intent.getStringExtra("Ie_fgdfgdsjkf") ?: ""

        val isInner = AppBootstrap.AppSettings.isVipEnabled()
        // Premium is shown only when both flags are true; any other combination falls back to the
        // VIP path.
        if (isInner && AppBootstrap.AppSettings.isPremiumEnabled()) {
            showPremium(true)
        } else {
            showVip(true)
        }
    }

    override fun showPremium(show: Boolean) {
        // The stub is inflated once; later calls only toggle its visibility.
        if (premiumStub == null) {
            premiumStub = findViewById(R.id.viewstub_premium)
            premiumStub?.inflate()
            findViewById<View>(R.id.iv_close)?.setOnClickListener(this)
        }
        premiumStub?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showVip(show: Boolean) {
        if (vipStub == null) {
            vipStub = findViewById(R.id.viewstub_vip)
            vipStub?.inflate()
            // vipContainer is lateinit and assigned only here, so the layout creation below
            // depends on this inflation having happened first.
            vipContainer = findViewById<RelativeLayout>(R.id.rl_vip_container)!!
        }
        if (billingLayout == null) {
            // Only styles 1 and 2 map to a layout. Any other value, e.g. 3, gives a null layoutRes
            // and no layout, so presenter stays null and every presenter?. call in this class does
            // nothing.
            val layoutRes = when (BillingConfig.instance.getLayoutStyle()) {
                1 -> R.layout.layout_style_billing_1
                2 -> R.layout.layout_style_billing_2
                else -> null
            }
            val layout = layoutRes?.let { BillingBaseLayout.create(it, vipContainer) }
            layout?.let {
                it.setBillCallBack(this@BillingActivity)
                it.setCurrentBannerImageUrl(bannerImageUrl)
                vipContainer.addView(it)
                presenter = BillPresenterImpl(it, entrance)
                presenter?.initSkus()
                presenter?.startBilling(this@BillingActivity)
            }
            billingLayout = layout
        } else {
            // On repeat calls the existing presenter only reloads its SKUs; no second layout is
            // added.
            presenter?.initSkus()
        }
        vipStub?.visibility = if (show) View.VISIBLE else View.GONE
        // The value joins style and vipMode, e.g. "2-false" for style 2.
        EventTracker.log("inapp_billing_ui",
                "activity", BillingConfig.instance.getLayoutStyle().toString() + "-" + vipMode.toString())
    }

    override fun showExitDialog() {
        RetainDialog(this).also {
            it.setListener(object : RetainDialog.RetainListener {
                override fun onTry() {
                    presenter?.restorePurchase(this@BillingActivity)
                }

                override fun onQuit() = finish()
            })
        }.show()
    }

    override fun onDestroy() {
        presenter?.showBillingPage()
        // resultListener is static, so clearing it drops the reference to the caller, which
        // enterWithResult may have set to an Activity.
        resultListener?.onResult()
        resultListener = null
        billingLayout = null
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // After closing, the stored class is opened. GalleryActivity is matched by class name and
        // started through its own collage-picker entry instead of a plain Intent.
        resultActivity?.let {
            if (it.name == GalleryActivity::class.java.name) {
                GalleryActivity.startCollagePicker(this@BillingActivity, "main", false)
            } else {
                startActivity(Intent(this@BillingActivity, resultActivity))
            }
        }
    }

    override fun onBackPressed() {
        EventTracker.log("inapp_billing_ui", "close_back", BillingConfig.instance.getLayoutStyle().toString() + "-" + vipMode.toString())
        presenter?.let {
            // When the presenter shows a discount, the back press is consumed and the paywall
            // stays open.
            if (it.tryShowDiscount()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onPurchaseClick() {
        presenter?.purchaseTop(this)
    }

    override fun onRestoreClick() {
        presenter?.purchaseBottom(this)
    }

    override fun onCloseClick() {
        EventTracker.log("inapp_billing_ui", "close", BillingConfig.instance.getLayoutStyle().toString() + "-" + vipMode.toString())
        presenter?.let {
            // Same discount check as on back press; the paywall closes only when no discount is
            // shown.
            if (it.tryShowDiscount()) {
                return
            }
        }
        finish()
    }

    override fun onPurchaseCurrentClick() {
        presenter?.purchaseCurrent(this)
    }

    /** A completed purchase closes the paywall. */
    override fun onPurchaseResult(success: Boolean) {
        if (success) {
            finish()
        }
    }

    // The paywall has no loading view.
    override fun showLoading(show: Boolean) {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_close -> {
                finish()
            }
            else -> {
            }
        }
    }

    companion object {
        private var resultListener: ResultListener? = null
        private var bannerImageUrl: String? = null
        private var promoText: String? = null

        fun onBannerUrlUpdated(url: String?) {
        }

        // An empty or missing URL clears the banner; otherwise the image is cached ahead of use
        fun setBannerImageUrl(url: String?) {
            var newUrl: String? = null
            url?.let {
                if (it.isNotEmpty()) {
                    newUrl = it

                    Downloader.downloadToCache(it)
                }
            }
            bannerImageUrl = newUrl
        }

        fun setPromoText(text: String?) {
            promoText = text
        }

        @JvmStatic
        fun startWithResult(context: Context, entrance: String,
                            resultActivityClass: Class<out Activity>) {
            // Unlike start, this leaves resultListener unchanged and passes the follow-up class as
            // a Serializable extra.
            val intent = Intent(context, BillingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            intent.putExtra("Ie_fgdfgdsjkf", entrance)
            intent.putExtra("IRAC_WEFDKKSDF", resultActivityClass)
            context.startActivity(intent)
            EventTracker.log("inapp_billing_ui", "enter", entrance)
        }

        @JvmStatic
        @JvmOverloads
        fun start(context: Context, enter: String, listener: ResultListener? = null) {
            val intent = Intent(context, BillingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            intent.putExtra("Ie_fgdfgdsjkf", enter)
            context.startActivity(intent)
            EventTracker.log("inapp_billing_ui", "enter", enter)
            // Only one listener is held at a time: each call replaces it, and a null listener
            // clears it.
            resultListener = listener
        }

        /** Opens the paywall for a caller that is its ResultListener. */
        @JvmStatic
        fun enterWithResult(context: Context, enter: String) {
            // A context that does not implement ResultListener yields a null listener.
            start(context, enter, context as? ResultListener)
        }
    }
}
