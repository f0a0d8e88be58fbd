/* Stand-in for the billing wrapper's result bean; callers read nothing from it. */
package com.android.billing.compat.bean;

public class BillingResult {
}
