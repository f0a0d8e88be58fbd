/*
 * Stand-in for the store billing client wrapper (setup, product query, purchase flow, owned purchases).
 * It is a local store that answers unpaid: setup succeeds, it sells no products and owns nothing, and every
 * purchase is canceled. Only setTestStore, which tests alone call, gives it products and lets a purchase succeed.
 */
package com.android.billing.compat;

import android.app.Activity;
import android.content.Context;

import com.android.billing.compat.bean.BillingResult;
import com.android.billing.compat.bean.PurchaseItem;
import com.android.billing.compat.bean.SkuDetailsItem;
import com.android.billing.compat.notice.mode.DiscountProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BillingCompat {

    public interface SetupListener {
        void onError(BillingResult result);

        void onSetupFinished();

        void onSetupFailed(int code);
    }

    public interface QueryListener {
        void onQueryFailed();

        void onError(BillingResult result);

        void onQueryFinished(String type, List<SkuDetailsItem> list);
    }

    public interface PurchaseListener {
        void onError(BillingResult result);

        void onCanceled();

        void onPurchased(List<PurchaseItem> list);
    }

    private static String publicKey = "";
    private static List<String> skus = new ArrayList<>();
    private static HashMap<String, List<DiscountProduct>> discountProducts = new HashMap<>();
    private static List<SkuDetailsItem> products = new ArrayList<>();
    private static final List<PurchaseItem> owned = new ArrayList<>();
    private static boolean purchasesApproved;

    private BillingCompat() {
    }

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static void setSkus(List<String> list) {
        skus = new ArrayList<>(list);
    }

    public static void setDiscountProducts(HashMap<String, List<DiscountProduct>> products) {
        discountProducts = products;
    }

    public static void startSetup(Context context, SetupListener listener) {
        listener.onSetupFinished();
    }

    /** Answers with the store's products among the SKUs set by setSkus. */
    public static void querySkuDetails(QueryListener listener) {
        List<SkuDetailsItem> list = new ArrayList<>();
        for (SkuDetailsItem item : products) {
            if (skus.contains(item.getProductId())) {
                list.add(item);
            }
        }
        listener.onQueryFinished("subs", list);
    }

    public static void launchPurchase(Activity activity, String sku, PurchaseListener listener) {
        SkuDetailsItem product = null;
        for (SkuDetailsItem item : products) {
            if (item.getProductId().equals(sku)) {
                product = item;
            }
        }
        if (!purchasesApproved || product == null) {
            listener.onCanceled();
            return;
        }
        PurchaseItem purchase = new PurchaseItem("order-" + (owned.size() + 1), sku, System.currentTimeMillis());
        owned.add(purchase);
        List<PurchaseItem> list = new ArrayList<>();
        list.add(purchase);
        listener.onPurchased(list);
    }

    public static List<PurchaseItem> queryPurchases() {
        return new ArrayList<>(owned);
    }

    /**
     * For tests only: the store sells these products, owns nothing yet, and completes a purchase of one of them
     * when approvePurchases is true.
     */
    public static void setTestStore(List<SkuDetailsItem> testProducts, boolean approvePurchases) {
        products = new ArrayList<>(testProducts);
        owned.clear();
        purchasesApproved = approvePurchases;
    }
}
