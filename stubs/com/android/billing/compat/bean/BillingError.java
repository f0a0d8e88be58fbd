/* Stand-in for the billing wrapper's error bean: a message. */
package com.android.billing.compat.bean;

public class BillingError {
    private final String errorMessage;

    public BillingError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
