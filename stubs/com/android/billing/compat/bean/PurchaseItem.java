/* Stand-in for the billing wrapper's purchase bean: one order of one product. */
package com.android.billing.compat.bean;

public class PurchaseItem {
    private final String orderId;
    private final String productId;
    private final long purchaseTime;

    public PurchaseItem(String orderId, String productId, long purchaseTime) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
