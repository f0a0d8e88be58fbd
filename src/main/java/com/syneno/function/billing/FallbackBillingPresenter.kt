package com.syneno.function.billing

/**
 * The billing manager when billing is unavailable on this device: it keeps every no-op of [BillingPresenter], so
 * the paywall keeps its placeholder prices and sells nothing.
 */
class FallbackBillingPresenter : BillingPresenter()
