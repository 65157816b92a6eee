/*
 * Receives local call state broadcasts and forwards the state, duration and call id from each one
 * to the tracker given at construction.
 */
package com.cysadex.call.frontend

import android.content.Context
import android.content.Intent

import com.cysadex.call.VoipCallStatusTracker
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.log.Logger

/**
 * A [MaxLocalBroadcastReceiver] that receives call state broadcasts and passes them on to
 * the [VoipCallStatusTracker].
 *
 * @see VoipCallStatusTracker
 */
class VoipCallStatusChangeReceiver(private val voipTracker: VoipCallStatusTracker) : MaxLocalBroadcastReceiver(
        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.CALL_STATE") {

    companion object {
        private val log = Logger(VoipCallStatusChangeReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {
        log.d("VoipCallStatusReceiver.onReceive")
        // Ignores any intent whose action differs from the one passed to the superclass
        // constructor.
        if (action == intent.action) {
            log.d("Received broadcast that call state has changed")
            // Missing extras are not rejected: the state falls back to 6 and the duration and id
            // fall back to 0, and the values are still forwarded.
            val status = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", 6)
            val duration = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_DURATION", 0)
            val callId = intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_ID", 0)
            voipTracker.onVoipCallStatusChanged(status, duration, callId)
        }
    }
}
