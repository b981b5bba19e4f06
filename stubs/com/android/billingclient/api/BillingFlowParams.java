// Stand-in for the Play Billing library, which no registry here serves: the members that
// BillingDataSource calls, under the library's own names. It answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The SKU is dropped here; the library's params carry it into the flow.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
