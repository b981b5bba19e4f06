/*
 * Exposes billing state and actions from one BillingDataSource, mostly by passing calls straight
 * through. It also turns new purchases into message ids. The constructor wires messages to
 * observeNewPurchases, so each reported purchase equal to SKU_MAIN sets the R.string.sku resource
 * id as a message.
 */
package com.rallenex.mcalendar;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

import com.rallenex.mcalendar.iab.BillingDataSource;
import com.rallenex.mcalendar.iab.SingleMediatorLiveEvent;

import java.util.List;

public class IABRepository {
    static private String LOG_TAG = "MCalendar:"+IABRepository.class.getSimpleName();
    final BillingDataSource billingDataSource;
    public static final String SKU_MAIN = "MCAL-ADMOB-FREE";
    /**
     * Values are string resource ids, not text.
     */
    final SingleMediatorLiveEvent<Integer> messages = new SingleMediatorLiveEvent<>();

    public IABRepository(BillingDataSource data) {
        billingDataSource = data;
        setupMessagesSingleMediatorLiveEvent();
    }

    void setupMessagesSingleMediatorLiveEvent() {
        LiveData<List<String>> newPurchases = billingDataSource.observeNewPurchases();
        // Walks the whole list, so SKU_MAIN listed twice sets the value twice; any other id is
        // ignored.
        messages.addSource(newPurchases, purchases -> {
            for (String purchase : purchases) {
                switch (purchase) {
                    case SKU_MAIN:
                        messages.setValue(R.string.sku);
                        break;
                }
            }
        });
    }

    public void buySku(@NonNull Activity activity, @NonNull String sku){
        billingDataSource.launchBillingFlow(activity, sku);
    }

    public LiveData<Boolean> canPurchase(String sku)
    {
        return billingDataSource.canPurchase(sku);
    }

    final public LiveData<Boolean> getBillingFlowInProcess() {
        return billingDataSource.getBillingFlowInProcess();
    }

    /**
     * The data source itself is returned as the observer that callers register on a lifecycle.
     */
    final public LifecycleObserver getBillingLifecycleObserver() {
        return billingDataSource;
    }

    final public LiveData<Integer> getMessages() {
        return messages;
    }

    final public LiveData<String> getSkuDescription(String skuId) {
        return billingDataSource.getSkuDescription(skuId);
    }

    final public LiveData<String> getSkuPrice(String skuId) {
        return billingDataSource.getSkuPrice(skuId);
    }

    final public LiveData<String> getSkuTitle(String skuId) {
        return billingDataSource.getSkuTitle(skuId);
    }

    public LiveData<Boolean> isPurchased(String sku) {
        return billingDataSource.isPurchased(sku);
    }

    final public void refreshPurchases() {
        billingDataSource.refreshPurchasesAsync();
    }
}
