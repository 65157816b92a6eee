package com.cysadex.call

import androidx.lifecycle.MutableLiveData

import com.cysadex.common.NameOrNumber
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger

/**
 * This repository is used to keep a live data for the latest incoming call data.
 * For VOIP, there is a different liveData for each call, call A and call B.
 */
class IncomingVoipCallRepository : IncomingCallRepository() {
    companion object {
        private val log = Logger(IncomingVoipCallRepository::class.java)
    }

    var incomingCalls = arrayOf(IncomingCall(null), IncomingCall(null))

    val liveIncomingCalls: MutableLiveData<Array<IncomingCall>> =
            MutableLiveData<Array<IncomingCall>>().also { it.postValue(incomingCalls)}

    /**
     * Extract the diversion information and store it with the corresponding call ID.
     */
    fun setDiversion(callId: Int, newDiversion: NameOrNumber?) {
        log.i("Store new diversion information: $callId ${LogHasher.logHasher(newDiversion?.value)}")
        // incomingCalls has only slots 0 and 1. Any other ID is logged and dropped rather than
        // indexing out of bounds.
        if (callId == 0 ||
                callId == 1) {
            incomingCalls[callId] = transformDiversionToIncomingCall(newDiversion)
        } else {
            log.e("Unexpected call ID $callId")
        }
        // This is posted even for a rejected ID, so observers are still notified with unchanged
        // contents.
        liveIncomingCalls.postValue(incomingCalls)
    }
}
