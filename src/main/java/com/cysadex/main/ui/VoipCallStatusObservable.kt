package com.cysadex.main.ui

import com.cysadex.call.frontend.VoipCallStatusChangeReceiver

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * This class is used to create a rx.Observable that a caller can subscribe to and use to observe
 * VoipCallStatusChanged events.
 */

internal object VoipCallStatusObservable : ObservableOnSubscribe<Int> {

    /**
     * Registers a new receiver for each subscription, which emits the id of each call whose
     * status changes and is unregistered when the subscription is cancelled.
     */
    @Throws(Exception::class)
    override fun subscribe(emitter: ObservableEmitter<Int>) {
        // A new receiver and listener per subscription, each bound to that subscription's emitter.
        val receiver = VoipCallStatusChangeReceiver(VoipCallStatusChangeListener(emitter))
        receiver.register()
        // If the subscriber has already disposed, RxJava runs the cancellable at once, so the
        // receiver just registered is unregistered.
        emitter.setCancellable(VoipCallStatusCanceller(receiver))
    }
}
