package com.cysadex.call

import androidx.lifecycle.MutableLiveData

import com.cysadex.common.NameOrNumber
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger

/**
 * This repository is used to keep a live data for the latest incoming call data for a native call.
 * There is no callId logic as there is no level3 to manage the incoming call.
 */
class IncomingNativeCallRepository : IncomingCallRepository() {
    companion object {
        private val log = Logger(IncomingNativeCallRepository::class.java)
    }

    /**
     * It needs to keep the current incoming call data to be able to generate the liveData list with an
     * updated incomingCall.
     */
    var incomingCall = IncomingCall(null)

    /**
     * postValue, unlike setValue, may be called off the main thread. Observers get the value only
     * once the main thread runs.
     */
    val liveIncomingCall: MutableLiveData<IncomingCall> =
            MutableLiveData<IncomingCall>().also { it.postValue(incomingCall) }


    /**
     * Extract the forwarding data from diversion information and store in a livedata.
     */
    fun setDiversion(newDiversion: NameOrNumber?) {
        log.i("Store new diversion information: ${LogHasher.logHasher(newDiversion?.value)}")
        // The field is updated before posting, so readers of incomingCall see the value observers
        // are about to receive.
        incomingCall = transformDiversionToIncomingCall(newDiversion)
        // If several posts arrive before the main thread runs, observers see only the last one.
        liveIncomingCall.postValue(incomingCall)
    }
}
