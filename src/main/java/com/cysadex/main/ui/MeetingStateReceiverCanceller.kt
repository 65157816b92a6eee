package com.cysadex.main.ui

import com.cysadex.common.MaxBroadcastReceiver

import io.reactivex.functions.Cancellable

/**
 * This class is used when creating an ObservableOnSubscriber using Observable.create so that
 * when the observer stops depending on the observable being up the receiver can get cleaned up.
 *
 * See Cancellable in rx2 for more information
 */
internal class MeetingStateReceiverCanceller(private val observable: MeetingStateObservable, private val receiver: MaxBroadcastReceiver) : Cancellable {
    /**
     * Unregisters from the same activity the observable registered with, so registration and
     * removal use one context.
     */
    @Throws(Exception::class)
    override fun cancel() {
        receiver.unregister(observable.activity)
    }
}
