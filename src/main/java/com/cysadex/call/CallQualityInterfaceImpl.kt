/*
 * Forwards per-call audio reports to the engine's SIP manager and refreshes the SIP status
 * notification.
 */
package com.cysadex.call

import com.cysadex.engine.EngineContext

/**
 * Implementation of the callQualityInterface.
 */
class CallQualityInterfaceImpl(private val context: EngineContext) : CallQualityInterface {

    override fun markHasAudio(callId: Int, hasAudio: Boolean) {
        context.sipManager?.markHasAudio(callId, hasAudio)
        context.sipStatusNotify.updateNotification()
    }

    /**
     * Records the long-term no-packets event, marks the call silent, then calls onRegisterRequest
     * with 0.
     */
    override fun reportNoAudio(callId: Int) {
        context.sipManager?.markCallEventHit(callId, CallEvent.NO_PACKETS_RECEIVED_LONG_TERM)
        markHasAudio(callId, false)
        context.sipManager?.onRegisterRequest(0)
    }
}
