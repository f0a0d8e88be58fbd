package com.syneno.function.billing

import android.text.TextUtils
import com.android.absbase.ContextHolder
import com.android.absbase.utils.ResourceUtils
import com.android.absbase.utils.TimeUtils
import com.android.billing.compat.BillingCompat
import com.android.billing.compat.notice.mode.DiscountProduct
import com.syneno.R
import com.syneno.app.AppBootstrap
import com.syneno.billing.BillingActivity
import com.syneno.function.download.UrlBuilder
import com.remote.config.StringDecoder
import com.remote.config.cloud.CloudConfigManager
import com.remote.config.cloud.model.BillingRemoteConfig
import com.remote.config.variant.VariantResolver
import java.util.HashMap
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Billing configuration module.
 *
 * Provides base product definitions and applies cloud configuration updates.
 * Picks one of several remote configurations and notifies listeners.
 */
object BillingConfig : CloudConfigManager.ConfigListener {

    @JvmField
    val instance = this

    private var publicKey: String
    var yearSku: String
        private set
    var monthSku: String
        private set
    var yearDiscountPrice: String
        private set
    var monthDiscountPrice: String
        private set
    var yearPrice: String
        private set
    var monthPrice: String
        private set
    var yearOriginalPrice: String
        private set
    var monthOriginalPrice: String
        private set
    var monthSalePrice: String
        private set
    var billingStyle: Int
        private set
    var billingEnabled: Boolean
        private set
    var sampleLevel: Int
        private set
    private var promoText: String
    private var videoPath: String
    private var skuConfigs: HashMap<String, BillingRemoteConfig.SkuConfig>
    var tipText: String
        private set

    init {
        monthPrice = "$7.99"
        publicKey = "BASE64_PUBLIC_KEY_PLACEHOLDER"
        yearSku = "com.year.camera"
        monthDiscountPrice = "$0.27"
        yearDiscountPrice = "$0.8"
        monthSku = "com.month.camera"
        monthSalePrice = "$7.99"
        monthOriginalPrice = "$94.99"

        yearPrice = "$23.99"
        yearOriginalPrice = "$94.99"
        publicKey = "BASE64_PUBLIC_KEY_PLACEHOLDER"
        yearSku = "com.year.camera"
        monthSku = "com.month.camera"
        yearDiscountPrice = "$0.8"
        monthDiscountPrice = "$0.27"
        yearPrice = "$23.99"
        monthPrice = "$7.99"
        yearOriginalPrice = "$94.99"
        monthOriginalPrice = "$94.99"
        monthSalePrice = "$7.99"
        billingStyle = 1
        billingEnabled = !AppBootstrap.isBillingDisabled()
        sampleLevel = 1
        promoText = ""
        videoPath = UrlBuilder.buildUrl("ev/qr-video1.mp4")
        skuConfigs = HashMap()
        tipText = ""
    }

    /**
     * Switches billing on or off, notifying listeners when the value changes.
     */
    fun updateBillingEnabled(enabled: Boolean) {
        val changed = billingEnabled != enabled
        billingEnabled = enabled
        if (changed) {
            notifyListeners()
        }
    }

    fun getSkuConfig(sku: String): BillingRemoteConfig.SkuConfig? {
        return skuConfigs[sku]
    }

    /**
     * Returns the replacement sku configured for [sku], otherwise the sku itself.
     */
    fun getSkuPrice(sku: String): String {
        val config = getSkuConfig(sku)
        return if (config != null && config.targetSku.isNotEmpty()) config.targetSku else sku
    }

    /**
     * Paid features are locked: billing is on and the user has no subscription.
     */
    fun isBillingEnabled(): Boolean {
        return billingEnabled && !AppBootstrap.AppSettings.isSubscribed()
    }

    /** The paywall's plan picker: 1 for BillingView1, 2 for BillingView2. */
    fun getLayoutStyle(): Int = sampleLevel

    /** The style-2 banner of this user's AB group: 1 for premium_banner, else premium_banner_other. */
    fun getBannerStyle(): Int = AppBootstrap.AppSettings.getAbGroup()

    /**
     * Check if promotion is currently active.
     */
    fun isPromoActive(): Boolean {
        return AppBootstrap.AppSettings.getPromoRemaining() > 0
    }

    /**
     * Decodes values that start with "$$"; other values are returned unchanged.
     */
    fun resolveValue(value: String?): String? {
        if (value != null && value.startsWith("$$", false)) {
            return StringDecoder.decode(
                value.substring(
                    "$$".length
                )
            )
        }
        return value
    }

    /**
     * Notified when billing is switched on or off.
     */
    interface Listener {
        fun onConfigChanged()
    }

    private val listeners = ConcurrentLinkedQueue<Listener>()

    private fun notifyListeners() {
        listeners.toTypedArray().forEach { it.onConfigChanged() }
    }

    private var allSkus: Array<String> = arrayOf(yearSku, monthSku)

    private val yearProducts = arrayOf(
        DiscountProduct(
            yearSku, yearSku,
            "${ResourceUtils.getString(R.string.grace_period_expiring_tip)}${String(Character.toChars(128557))}",
            ResourceUtils.getString(R.string.grace_period_expiring_day_tip),
            100, TimeUtils.dayMillis() * 5
        )
    )

    private val monthProducts = arrayOf(
        DiscountProduct(
            monthSku, monthSku,
            "${ResourceUtils.getString(R.string.grace_period_expiring_tip)}${String(Character.toChars(128557))}",
            ResourceUtils.getString(R.string.grace_period_expiring_day_tip),
            100, TimeUtils.dayMillis() * 5
        )
    )

    init {
        if (!AppBootstrap.isBillingDisabled()) {
            CloudConfigManager.getInstance().registerListener(10, this)
        }
    }

    fun init() {
        if (publicKey.isEmpty()) {
            return
        }
        if (!billingEnabled) {
            return
        }
        BillingCompat.setPublicKey(publicKey)
        BillingCompat.setSkus(allSkus.toList())
        BillingCompat.setDiscountProducts(
            hashMapOf(
                yearSku to yearProducts.toList(),
                monthSku to monthProducts.toList()
            )
        )
        if (AppBootstrap.AppSettings.getSampleLevel() != 0) {
            sampleLevel = AppBootstrap.AppSettings.getSampleLevel()
        }
        if (AppBootstrap.AppSettings.getAbGroup() == 0) {
            AppBootstrap.AppSettings.setAbGroup(Random().nextInt(2) + 1)
        }
        refreshConfig()
        if (ContextHolder.isReady()) {
            BillingActivity.setBannerImageUrl(videoPath)
            BillingActivity.setPromoText(promoText)
        }
        PurchaseCheckScheduler.start()
    }

    override fun refreshConfig() {
        var bean: BillingRemoteConfig.Plan? = null
        val previousId = AppBootstrap.AppSettings.getBillingConfigId()
        val plans: List<BillingRemoteConfig.Plan>? =
            CloudConfigManager.getInstance().getConfigs(10, BillingRemoteConfig.Plan::class.java)
        if (plans != null) {
            val resolverStr = StringBuilder()
            for ((index, k) in plans.withIndex()) {
                resolverStr.append("$index:${k.name},")
                val kId = k.id
                if (previousId.isNullOrEmpty().not() && TextUtils.equals(previousId, kId)) {
                    bean = k
                    break
                }
            }

            // No saved choice matched: let the resolver pick an index
            if (bean == null) {
                bean = plans.getOrNull(
                    VariantResolver.resolve(resolverStr.removeSuffix(",").toString())
                        .value?.toIntOrNull() ?: 0
                )
            }
        }

        if (bean == null) {
            return
        }

        AppBootstrap.AppSettings.setBillingConfigId(bean.id)
        if (bean.promoText.isNotEmpty()) {
            promoText = bean.promoText
        }
        if (bean.videoPath.isNotEmpty()) {
            videoPath = bean.videoPath
        }
        if (bean.tipText.isNotEmpty()) {
            tipText = bean.tipText
        }
        if (bean.sampleLevel != -1) {
            sampleLevel = bean.sampleLevel
            AppBootstrap.AppSettings.setSampleLevel(sampleLevel)
        }
        updateBillingEnabled(bean.isBillingEnabled && !AppBootstrap.isBillingDisabled())
        if (bean.billingStyle != -1) {
            billingStyle = bean.billingStyle
        }

        // Store remote SKU configurations
        skuConfigs = bean.skuConfigs

        // Apply per-SKU overrides from remote config to the matching discount products
        val updateConfig: (String, BillingRemoteConfig.SkuConfig, Array<DiscountProduct>) -> Unit =
            { sku, config, products ->
                products.forEach { product ->
                    if (product.sku.equals(sku, true)) {
                        if (config.targetSku.isNotEmpty()) {
                            product.setProductId(config.targetSku)
                        }
                        if (config.title.isNotEmpty()) {
                            product.setTitle(config.title)
                        }
                        if (config.description.isNotEmpty()) {
                            product.setDescription(config.description)
                        }
                    }
                }
            }

        // Apply each SKU config and collect the replacement SKUs
        val optSkus = arrayListOf<String>()
        skuConfigs.forEach { (sku, config) ->
            updateConfig(sku, config, yearProducts)
            updateConfig(sku, config, monthProducts)
            val itemSku = config.targetSku
            if (itemSku.isNotEmpty()) {
                optSkus.add(itemSku)
            }
        }

        if (optSkus.isNotEmpty()) {
            val hs = hashSetOf<String>()
            hs.addAll(allSkus)
            hs.addAll(optSkus)
            allSkus = hs.toTypedArray()
            BillingCompat.setSkus(allSkus.toList())
        }
    }
}
