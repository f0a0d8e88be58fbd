/*
 * Stand-in for the billing wrapper's notice product: the text of a "subscription grace period is expiring"
 * notice for one SKU. The stand-in store shows no notices; it only keeps the values.
 */
package com.android.billing.compat.notice.mode;

public class DiscountProduct {
    private final String sku;
    private String productId;
    private String title;
    private String description;
    private final int priority;
    private final long noticeTime;

    public DiscountProduct(String sku, String productId, String title, String description, int priority, long noticeTime) {
        this.sku = sku;
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.priority = priority;
        this.noticeTime = noticeTime;
    }

    public String getSku() {
        return sku;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
