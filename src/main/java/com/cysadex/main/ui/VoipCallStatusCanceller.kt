package com.cysadex.main.ui

import com.cysadex.call.frontend.VoipCallStatusChangeReceiver

import io.reactivex.functions.Cancellable

/**
 * Unregisters the VoipCallStatusChangeReceiver of a subscription when that subscription is
 * cancelled.
 */

internal class VoipCallStatusCanceller
/**
 * @param receiver The receiver to unregister on cancel.
 */
constructor(private val receiver: VoipCallStatusChangeReceiver) : Cancellable {

    // Runs when the subscription is disposed, so the receiver stops delivering events once the
    // subscriber is gone.
    override fun cancel() {
        receiver.unregister()
    }
}
