/*
 * Gives the main screen billing state and a purchase action by forwarding every call to one
 * IABRepository. The nested factory is how a ViewModelProvider builds it with that repository.
 */
package com.rallenex.mcalendar;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class MainActivityViewModel extends ViewModel {
    /**
     * Supplied by the factory, so every view model it creates shares the factory's repository.
     */
    private final IABRepository repository;

    public MainActivityViewModel(IABRepository billingRepository) {
        repository = billingRepository;
    }
    public LiveData<Integer> getMessages() {
        return repository.getMessages();
    }

    public LiveData<Boolean> getBillingFlowInProcess() {
        return repository.getBillingFlowInProcess();
    }

    public LifecycleObserver getBillingLifecycleObserver()
    {
        return repository.getBillingLifecycleObserver();
    }

    public void buySku(@NonNull Activity activity, @NonNull String sku)
    {
        repository.buySku(activity, sku);
    }

    public LiveData<Boolean> isPurchased(String sku) {
        return repository.isPurchased(sku);
    }

    /**
     * Forwards to the repository's canPurchase under a different name.
     */
    public LiveData<Boolean> canBuySku(String sku) {
        return repository.canPurchase(sku);
    }

    /**
     * Factory for creating [MainActivityViewModel] with a constructor that takes a
     * [IABRepository].
     */
    public static class MainActivityViewModelFactory implements ViewModelProvider.Factory {
        private final IABRepository mainRepository;

        public MainActivityViewModelFactory(IABRepository mainRepository) {
            this.mainRepository = mainRepository;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // isAssignableFrom accepts MainActivityViewModel or any of its supertypes. Any other
            // requested class gets an IllegalArgumentException.
            if (modelClass.isAssignableFrom(MainActivityViewModel.class)) {
                //noinspection unchecked
                return (T) new MainActivityViewModel(mainRepository);
            } else {
                throw new IllegalArgumentException("Unknown ViewModel class");
            }
        }
    }
}
