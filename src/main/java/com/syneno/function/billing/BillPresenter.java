/*
 * Only declares the calls and holds no state. The purchase and restore methods take the Activity
 * the store flow starts from, the getters hand SKU ids and SkuDetailsItem objects to the views,
 * and the setters choose which SKUs the rows and the primary plan stand for.
 */
package com.syneno.function.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billing.compat.bean.SkuDetailsItem;

/**
 * What the paywall screen and its plan pickers ask of the billing logic: which SKUs the rows sell, launching them,
 * the daily discount offer and the user's subscription state.
 */
public interface BillPresenter {

    boolean isFreshUser();

    void startBilling(Context context);

    boolean tryShowDiscount();

    void refreshSku();

    void initSkus();

    boolean isTrialMode();

    void purchaseTop(Activity activity);

    void purchaseBottom(Activity activity);

    void purchaseCurrent(Activity activity);

    void restorePurchase(Activity activity);

    String getProductId();

    SkuDetailsItem getSkuDetail(String skuId);

    String getChildSku(String childId);

    String getCurrentSku();

    boolean isPrimaryChosen();

    void setPrimaryChosen(boolean valid);

    void setSecondarySku(String sku);

    void setPrimarySku(String sku);

    void showBillingPage();

    boolean isSubscribed();

    boolean isAutoRenew();

    boolean canUpgrade();

    SkuDetailsItem getPrimaryDetail();

    String getPrimarySku();
}
