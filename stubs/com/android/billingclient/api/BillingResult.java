// Stand-in for the Play Billing library, which no registry here serves: the members that
// BillingDataSource calls, under the library's own names. It answers unpaid.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
