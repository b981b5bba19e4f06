/*
 * Wraps every observer so that it fires only while the shared pending flag is set. setValue raises
 * that flag before dispatch, and the first wrapper to clear it with compareAndSet delivers the
 * value.
 */
package com.rallenex.mcalendar.iab;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A MediatorLiveData that hands each value to its observer once: a value already seen is not
 * delivered again when the observer becomes active anew.
 */
public class SingleMediatorLiveEvent<T> extends MediatorLiveData<T> {
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        super.observe(owner, t -> {
            // pending is shared by all observers, so with several observers only the first to run
            // receives each value.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T t) {
        // Set before super.setValue so that the dispatch it starts sees the flag.
        pending.set(true);
        super.setValue(t);
    }
}
