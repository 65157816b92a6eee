/*
 * Receives system phone-state broadcasts and, while a user is logged in, forwards each one to
 * AppService as a foreground service. It then turns the call state into a single in-call flag and
 * rebroadcasts it locally on ACTION_BROADCAST_CELL_CALL_STATE, where CellCallStatusChangeReceiver
 * picks it up. Broadcasts arriving while logged out are dropped before either step.
 */
package com.cysadex.call

import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.MailboxId
import com.cysadex.common.Intents
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.engine.AppService
import com.cysadex.log.Logger

class CellCallStateBroadcastReceiver : MaxBroadcastReceiver(TelephonyManager.ACTION_PHONE_STATE_CHANGED) {

    companion object {
        private val log: Logger = Logger(CellCallStateBroadcastReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        log.intent("Received broadcast", intent)

        if (!MailboxId.loggedIn()) {
            log.i("Ignore device call state event while logged out of the app")
            return
        }

        if (intent != null && action == intent.action) {
            log.i("Device call state: ${intent.getStringExtra(TelephonyManager.EXTRA_STATE)}, number ${intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)}")

            // Forward the broadcast to the app service
            val appIntent = intent.setClass(context, AppService::class.java)
            // setClass changes and returns the same intent, so the service receives the original
            // extras, which are still read below.
            ContextCompat.startForegroundService(context, appIntent)

            val stringExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            // Only an off-hook cell call counts as being in a call
            val inCall = TelephonyManager.EXTRA_STATE_OFFHOOK == stringExtra
            log.i("Phone State $stringExtra, inCall $inCall")

            // For example, a RINGING or IDLE broadcast, or one with no state extra, yields inCall
            // false.
            val cellCallStateIntent = Intent(Intents.ACTION_BROADCAST_CELL_CALL_STATE)
                .putExtra(Intents.EXTRA_IN_CALL, inCall)
            LocalBroadcastManager.getInstance(context).sendBroadcast(cellCallStateIntent)
        }
    }
}
