package com.cysadex.main.ui

import com.cysadex.call.VoipCallStatusTracker

import io.reactivex.ObservableEmitter

internal class VoipCallStatusChangeListener
/**
 * Creates an object which is notified whenever the status of any call changes.
 *
 * @param emitter the emitter to call with the id of the call whose status changed.
 */
internal constructor(private val emitter: ObservableEmitter<Int>) : VoipCallStatusTracker {

    // Only the call id reaches subscribers; status and duration are not passed on.
    override fun onVoipCallStatusChanged(status: Int, duration: Int, callId: Int) {
        emitter.onNext(callId)
    }
}
