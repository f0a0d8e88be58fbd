/*
 * Stand-in for the store billing helper that a background check uses: one setup, then one query of the owned
 * purchases, answered from the local stand-in store in BillingCompat (which owns nothing unless a test bought).
 */
package com.android.billing.compat;

import android.content.Context;

import com.android.billing.compat.bean.BillingError;
import com.android.billing.compat.bean.PurchaseItem;

import java.util.List;

public class BillingHelper {

    public interface SetupListener {
        void onSetupSuccess();

        void onSetupFailed(int code);

        void onSetupError(BillingError error);
    }

    public interface QueryPurchaseListener {
        /** code is the number of owned purchases. */
        void onPurchasesQueried(int code, List<PurchaseItem> purchaseList);

        void onQueryError(BillingError error);
    }

    private SetupListener setupListener;
    private QueryPurchaseListener queryPurchaseListener;

    public void setSetupListener(SetupListener listener) {
        setupListener = listener;
    }

    public void setQueryPurchaseListener(QueryPurchaseListener listener) {
        queryPurchaseListener = listener;
    }

    public void startSetup(Context context, boolean showNotice) {
        if (setupListener != null) {
            setupListener.onSetupSuccess();
        }
    }

    public void queryPurchases() {
        List<PurchaseItem> list = BillingCompat.queryPurchases();
        if (queryPurchaseListener != null) {
            queryPurchaseListener.onPurchasesQueried(list.size(), list);
        }
    }

    public void release() {
        setupListener = null;
        queryPurchaseListener = null;
    }
}
