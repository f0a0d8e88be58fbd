/*
 * Stand-in for the billing wrapper's product details bean (one store product). The unit and the single price
 * follow from the ISO-8601 subscription period and the price.
 */
package com.android.billing.compat.bean;

public class SkuDetailsItem {
    private final String productId;
    private final String type;
    private final String price;
    private final long price_amount_micros;
    private final String price_currency_code;
    private final String subscriptionPeriod;
    private final long freeTrialPeriodTimeLine;

    public SkuDetailsItem(String productId, String type, String price, long priceAmountMicros,
                          String priceCurrencyCode, String subscriptionPeriod, long freeTrialPeriodTimeLine) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.price_amount_micros = priceAmountMicros;
        this.price_currency_code = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriodTimeLine = freeTrialPeriodTimeLine;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPrice_amount_micros() {
        return price_amount_micros;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    /** Free trial length in milliseconds. */
    public long getFreeTrialPeriodTimeLine() {
        return freeTrialPeriodTimeLine;
    }

    /** The period's unit: "day", "week", "month" or "year". */
    public String getPriceType() {
        switch (subscriptionPeriod.substring(subscriptionPeriod.length() - 1)) {
            case "D":
                return "day";
            case "W":
                return "week";
            case "Y":
                return "year";
            default:
                return "month";
        }
    }

    /** The price of one period. */
    public String getSinglePrice() {
        return price;
    }
}
