// Stand-in for the Play Billing library, which no registry here serves: the members that
// BillingDataSource calls, under the library's own names. It answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        // The title is the SKU id and the price is empty, not the library's store-listing text.
        return sku;
    }

    public String getPrice() {
        return "";
    }

    public String getDescription() {
        return "";
    }
}
