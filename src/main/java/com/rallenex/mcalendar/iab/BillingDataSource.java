/*
 * Wraps one BillingClient for the app's in-app SKUs. The constructor connects; the setup callback
 * loads SKU details and then current purchases. Purchase callbacks and a resumed lifecycle feed
 * processPurchases, which writes ownership into per-SKU LiveData. The LiveData maps are filled
 * once from the SKU list and afterwards only their values change, so callers can keep the objects
 * they are given. Values are written with setValue, which LiveData allows only on the main thread,
 * so callbacks and public calls are expected to run there.
 */
package com.rallenex.mcalendar.iab;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.Transformations;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the billing client's state for the app's SKUs as LiveData: each SKU's details, whether it
 * is owned, whether a billing flow is running, and the SKUs of each batch of new purchases. One
 * shared instance, observing the lifecycle of the screen that registers it.
 */
public class BillingDataSource implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BillingDataSource sInstance;

    private final BillingClient billingClient;
    private final List<String> inAppSkus;
    /**
     * Has one entry per SKU from creation. Each value appears only when billing returns that SKU's
     * details.
     */
    private final Map<String, MutableLiveData<SkuDetails>> skuDetails = new HashMap<>();
    /**
     * Starts false for each SKU; setPurchased is its only writer.
     */
    private final Map<String, MutableLiveData<Boolean>> skuPurchased = new HashMap<>();
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>(false);
    private final MutableLiveData<List<String>> newPurchases = new MutableLiveData<>();

    /**
     * The shared instance for the app's in-app SKUs. The app has no subscriptions and consumes no
     * SKU: those two lists are null.
     */
    public static BillingDataSource getInstance(@NonNull Application application, String[] inAppSkus,
                                                String[] subscriptionSkus, String[] autoConsumeSkus) {
        // Only the first call builds the instance. Later calls return it with the first call's SKU
        // list.
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new BillingDataSource(application, inAppSkus);
                }
            }
        }
        return sInstance;
    }

    private BillingDataSource(Application application, String[] inAppSkus) {
        this.inAppSkus = Arrays.asList(inAppSkus);
        // Both maps get the same keys before the client exists, so callbacks always find an entry
        // for a known SKU.
        for (String sku : this.inAppSkus) {
            skuDetails.put(sku, new MutableLiveData<>());
            skuPurchased.put(sku, new MutableLiveData<>(false));
        }
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        // The result of the connection arrives in onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inAppSkus).build();
            // Details for SKUs outside the map are dropped. After a failed query the values stay
            // unset, so canPurchase keeps returning null and launchBillingFlow does nothing.
            billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null) return;
                for (SkuDetails details : detailsList) {
                    MutableLiveData<SkuDetails> data = skuDetails.get(details.getSku());
                    if (data != null) data.setValue(details);
                }
            });
            // Runs after the client is ready, so refreshPurchasesAsync takes the query branch.
            refreshPurchasesAsync();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // reconnects on the next refresh
    }

    /** Asks billing again for what is owned. */
    public void refreshPurchasesAsync() {
        if (!billingClient.isReady()) {
            // The setup callback queries purchases once connected, so returning here loses no
            // refresh.
            billingClient.startConnection(this);
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) processPurchases(purchases, false);
        });
    }

    /**
     * Marks the purchased SKUs owned. A full list (not new purchases) also marks the SKUs missing
     * from it not owned; new purchases are posted as one batch.
     */
    private void processPurchases(List<Purchase> purchases, boolean isNew) {
        List<String> owned = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases do not count as owned, so in a full refresh their SKUs stay or
                // become false.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                owned.addAll(purchase.getSkus());
                if (!purchase.isAcknowledged()) {
                    // Acknowledges each owned purchase that is not yet acknowledged. The result is
                    // not checked; a later refresh sees the purchase again if it is still
                    // unacknowledged.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                }
            }
        }
        if (!isNew) {
            // Example: with SKUs A, B and C, a full list holding A as purchased and B as pending
            // sets A to true, B to false and C to false.
            for (String sku : inAppSkus) setPurchased(sku, owned.contains(sku));
        }
        // New purchases only ever set true; nothing is cleared because a list is partial.
        for (String sku : owned) setPurchased(sku, true);
        // Posts the whole list at once. It can include SKUs outside the known list.
        if (isNew && !owned.isEmpty()) newPurchases.setValue(owned);
    }

    private void setPurchased(String sku, boolean purchased) {
        MutableLiveData<Boolean> data = skuPurchased.get(sku);
        // Writes only on a change, so observers are not called again with the same value. SKUs
        // outside the map are ignored.
        if (data != null && !Boolean.valueOf(purchased).equals(data.getValue())) data.setValue(purchased);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            processPurchases(purchases, true);
        }
        // Every result, including a cancel or an error, ends the flow, which lets resume refresh
        // again.
        billingFlowInProcess.setValue(false);
    }

    /** Null until billing has answered with the SKU's details; then true while it can be bought. */
    public LiveData<Boolean> canPurchase(String sku) {
        MutableLiveData<SkuDetails> details = skuDetails.get(sku);
        if (details == null || details.getValue() == null) return null;
        // skuPurchased has the same keys as skuDetails, so get cannot return null here. The
        // LiveData is built from the current value and does not follow later changes.
        return new MutableLiveData<>(!Boolean.TRUE.equals(skuPurchased.get(sku).getValue()));
    }

    public LiveData<Boolean> isPurchased(String sku) {
        // Null for a SKU outside the list given at creation.
        return skuPurchased.get(sku);
    }

    public LiveData<String> getSkuTitle(String sku) {
        // The mapped LiveData emits only once details are set, because the source starts without a
        // value.
        return Transformations.map(skuDetails.get(sku), SkuDetails::getTitle);
    }

    public LiveData<String> getSkuPrice(String sku) {
        return Transformations.map(skuDetails.get(sku), SkuDetails::getPrice);
    }

    public LiveData<String> getSkuDescription(String sku) {
        return Transformations.map(skuDetails.get(sku), SkuDetails::getDescription);
    }

    public LiveData<Boolean> getBillingFlowInProcess() {
        return billingFlowInProcess;
    }

    /** The SKUs of each batch of purchases just made. */
    public LiveData<List<String>> observeNewPurchases() {
        return newPurchases;
    }

    public void launchBillingFlow(Activity activity, @NonNull String sku) {
        MutableLiveData<SkuDetails> details = skuDetails.get(sku);
        // Does nothing until the SKU's details have loaded.
        if (details == null || details.getValue() == null) return;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details.getValue()).build();
        // billingFlowInProcess is set only when the launch succeeds; onPurchasesUpdated clears it.
        if (billingClient.launchBillingFlow(activity, params).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingFlowInProcess.setValue(true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        // While a flow is running, its result comes through onPurchasesUpdated, so the refresh is
        // skipped.
        if (!Boolean.TRUE.equals(billingFlowInProcess.getValue())) refreshPurchasesAsync();
    }
}
