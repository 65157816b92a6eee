package com.cysadex.util

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.cysadex.log.Logger

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The content of a SingleLiveEvent is retained while present and guaranteed to be delivered to observers only once.
 * This duplicates the standard semantics of LiveData with the exception that changes in state which occur while no
 * observers are present will only be delivered to the next observer created.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * Shared by all instances; used only for the multiple-observer warning.
     */
    companion object {
        private val log = Logger(SingleLiveEvent::class.java)
    }

    /**
     * Set by every setValue and cleared by the first wrapper that delivers, so each value reaches
     * at most one observer.
     */
    private val pending = AtomicBoolean(false)
    private val foreverMap = HashMap<Observer<in T>, Observer<in T>>()

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Only a warning: registration still goes ahead, and whichever wrapper runs first consumes
        // the pending value.
        if (hasActiveObservers()) {
            log.w("Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun observeForever(observer: Observer<in T>) {
        if (hasActiveObservers()) {
            log.w("Multiple observers registered but only one will be notified of changes.")
        }

        // Wrapped so the pending check applies. The caller's observer is never registered
        // directly, so it cannot be removed directly.
        val foreverObs = Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }

        super.observeForever(foreverObs)
        // Maps caller observer to wrapper so removeObserver can find the registered instance.
        foreverMap.put(observer, foreverObs)
    }

    @MainThread
    override fun removeObserver(observer: Observer<in T>) {
        // Removes the mapped wrapper when present, since that is the instance held by the base class;
        // otherwise removes the given observer itself.
        val wrapper: Observer<in T> = foreverMap.remove(observer) ?: observer
        super.removeObserver(wrapper)
    }

    @MainThread
    override fun setValue(t: T?) {
        // Must be set before super.setValue, which notifies active observers synchronously;
        // otherwise they would see no pending value and drop it.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    fun call() {
        // A null value still sets pending, so it is delivered as an event.
        value = null
    }
}
