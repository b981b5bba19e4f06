// Stand-in for the Play Billing library, which no registry here serves: the members that
// BillingDataSource calls, under the library's own names. It answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
