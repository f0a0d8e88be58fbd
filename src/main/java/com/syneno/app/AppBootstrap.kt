/*
 * Reads and writes the app's persisted flags and settings as one-line accessors over the shared
 * preferences file, plus one in-memory vault flag. Every accessor reads the file at call time, so
 * nothing is cached here and each write is seen by the next read. Several accessors are aliases
 * that read the same key, so renaming a key means changing all of them.
 */
package com.syneno.app

import com.android.absbase.utils.PrefsHelper

/**
 * App-wide flags and the persisted settings (nested AppSettings). Everything lives in the app's
 * preferences file. Purchase and trial state start unset, so a fresh install is an unpaid user.
 */
object AppBootstrap {
    /**
     * A getter, so the singleton is fetched on each use and needs ContextHolder set first.
     */
    private val prefs: PrefsHelper get() = PrefsHelper.getInstance()

    /**
     * Kept in memory only, so it is false again after every process start.
     */
    private var vaultUnlocked = false

    object AppSettings {
        private val prefs: PrefsHelper get() = PrefsHelper.getInstance()

        /** Records the first launch time once. */
        @JvmStatic
        fun initSettings() {
            // Writes only while the stored time is still 0, so later calls keep the first value.
            if (getFirstLaunchTime() == 0L) prefs.putLong("first_launch_time", System.currentTimeMillis())
        }

        @JvmStatic fun getFirstLaunchTime(): Long = prefs.getLong("first_launch_time", 0L)

        /** 1 = show the paywall before the home screen. */
        @JvmStatic fun getFlowType(): Int = prefs.getInt("flow_type", 0)

        @JvmStatic fun getAgeBannerStyle(): Int = prefs.getInt("age_banner_style", 0)

        @JvmStatic fun getTryForFreeVariant(): Int = prefs.getInt("try_for_free_variant", 0)

        /**
         * Reads the same sample_level key as getSampleLevel.
         */
        @JvmStatic fun getStyle(): Int = getSampleLevel()

        @JvmStatic fun getSampleLevel(): Int = prefs.getInt("sample_level", 0)

        /**
         * Persisted with apply, so getSampleLevel sees the new level at once.
         */
        @JvmStatic fun setSampleLevel(level: Int) = prefs.putInt("sample_level", level)

        @JvmStatic fun getAbGroup(): Int = prefs.getInt("ab_group", 0)

        @JvmStatic fun setAbGroup(group: Int) = prefs.putInt("ab_group", group)

        /**
         * Null when never set; storing null removes the key.
         */
        @JvmStatic fun getBillingConfigId(): String? = prefs.getString("billing_config_id", null)

        @JvmStatic fun setBillingConfigId(id: String?) = prefs.putString("billing_config_id", id)

        /**
         * 0 when a discount has never been shown.
         */
        @JvmStatic fun getLastDiscountShowTime(): Long = prefs.getLong("last_discount_show_time", 0L)

        @JvmStatic fun setLastDiscountShowTime(time: Long) = prefs.putLong("last_discount_show_time", time)

        @JvmStatic fun setRetainClicked(clicked: Boolean) = prefs.putBoolean("retain_clicked", clicked)

        /** Remaining promotion; above 0 every paid feature is open. */
        @JvmStatic fun getPromoRemaining(): Long = prefs.getLong("promo_remaining", 0L)

        @JvmStatic fun isSubscribed(): Boolean = prefs.getBoolean("subscribed", false)

        @JvmStatic fun setSubscribed(subscribed: Boolean) = prefs.putBoolean("subscribed", subscribed)

        @JvmStatic fun isSubscriptionUser(): Boolean = prefs.getBoolean("subscription_user", false)

        @JvmStatic fun isLapsed(): Boolean = prefs.getBoolean("lapsed", false)

        @JvmStatic fun isTrialAvailable(): Boolean = prefs.getBoolean("trial_available", false)

        @JvmStatic fun isTrialStarted(): Boolean = prefs.getBoolean("trial_started", false)

        @JvmStatic fun isTrialExpired(): Boolean = prefs.getBoolean("trial_expired", false)

        /**
         * Both flags are needed: started true and expired false gives true; once expired is
         * stored, it turns false.
         */
        @JvmStatic fun isTrialActive(): Boolean = isTrialStarted() && !isTrialExpired()

        /**
         * Reads the subscribed key, as do isVipEnabled and isPremiumEnabled.
         */
        @JvmStatic fun isPremium(): Boolean = isSubscribed()

        /**
         * Reads subscription_user, a different key from subscribed.
         */
        @JvmStatic fun isSubscriber(): Boolean = isSubscriptionUser()

        @JvmStatic fun isTrialUser(): Boolean = isTrialActive()

        @JvmStatic fun isVipEnabled(): Boolean = isSubscribed()

        @JvmStatic fun isPremiumEnabled(): Boolean = isSubscribed()

        /** "<checkTime>_<productId>_<price>_<currency>" of a purchase awaiting its check, or "". */
        @JvmStatic fun getPurchaseCheckData(): String = prefs.getString("purchase_check_data", "") ?: ""

        /**
         * Stored as given; an empty string counts as no pending check.
         */
        @JvmStatic fun setPurchaseCheckData(data: String) = prefs.putString("purchase_check_data", data)
    }

    @JvmStatic fun isBillingDisabled(): Boolean = prefs.getBoolean("billing_disabled", false)

    /**
     * The inverse of billing_disabled, so it is true until that key is set.
     */
    @JvmStatic fun isBillingAvailable(): Boolean = !isBillingDisabled()

    /** 1 = billing mode: purchases are loaded and offered. */
    @JvmStatic fun getBillingMode(): Int = prefs.getInt("billing_mode", 1)

    /**
     * Alias of getBillingMode, which defaults to 1 when the key is unset.
     */
    @JvmStatic fun mode(): Int = getBillingMode()

    /**
     * Returns the stored sample level, the same value as getStyle.
     */
    @JvmStatic fun value(): Int = AppSettings.getSampleLevel()

    /**
     * Delegates to AppSettings, so both read the same subscribed key.
     */
    @JvmStatic fun isSubscribed(): Boolean = AppSettings.isSubscribed()

    /** True while the secret vault is hidden from the gallery (revealed by the title multi-tap). */
    @JvmStatic fun isVip(): Boolean = com.syneno.app.AppSettings.isSecretVaultHidden()

    /**
     * False until the key is stored.
     */
    @JvmStatic fun isSplitMode(): Boolean = prefs.getBoolean("split_mode", false)

    /**
     * Written under first_launch, a different key from first_launch_time.
     */
    @JvmStatic fun setFirstLaunch(first: Boolean) = prefs.putBoolean("first_launch", first)

    /** Set when the gallery must rebuild its tabs on its next resume. */
    @JvmStatic fun isPendingRefresh(): Boolean = prefs.getBoolean("pending_refresh", false)

    /**
     * Persisted, so a pending refresh survives a process restart until cleared.
     */
    @JvmStatic fun setPendingRefresh(pending: Boolean) = prefs.putBoolean("pending_refresh", pending)

    @JvmStatic fun setVaultUnlocked(unlocked: Boolean) {
        // Not written to the preferences file.
        vaultUnlocked = unlocked
    }

    @JvmStatic fun isVaultUnlocked(): Boolean = vaultUnlocked

    /**
     * Stored under vault_password, replacing any earlier value.
     */
    @JvmStatic fun saveVaultPassword(password: String) = prefs.putString("vault_password", password)

    /**
     * Null when no password has ever been saved.
     */
    @JvmStatic fun getVaultPassword(): String? = prefs.getString("vault_password", null)
}
