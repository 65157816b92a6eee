/*
 * Listens for the local in-call broadcast and passes its flag to the CellCallStatusTracker
 * supplied at construction.
 */
package com.cysadex.call

import android.content.Context
import android.content.Intent

import com.cysadex.common.Intents
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.log.Logger

class CellCallStatusChangeReceiver(private val cellTracker: CellCallStatusTracker) :
        MaxLocalBroadcastReceiver(Intents.ACTION_BROADCAST_CELL_CALL_STATE) {

    companion object {
        private val log: Logger = Logger(CellCallStatusChangeReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {
        log.d("CellCallStatusReceiver.onReceive")

        if (action == intent.action) {
            log.d("Received broadcast that call state has changed")
            // A broadcast without EXTRA_IN_CALL is treated as not in a call, so the tracker is
            // told false.
            val callInProgress = intent.getBooleanExtra(Intents.EXTRA_IN_CALL, false)
            cellTracker.onCellCallStatusChanged(callInProgress)
        }
    }
}
