/*
 * Catches outgoing native call broadcasts and, for a logged-in user, holds the broadcast open and
 * hands the dialed number to InterceptOutgoingCellCallTask, which sets the result and finishes it.
 * Early returns leave the broadcast untouched, so the call goes ahead as dialed.
 */
package com.cysadex.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask

import com.cysadex.common.MailboxId
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.log.Logger

/**
 * Responds to ACTION_NEW_OUTGOING_CALL broadcasts that are sent in response to outgoing calls to the
 * native phone.
 */
class OutgoingCellCallBroadcastReceiver : MaxBroadcastReceiver(Intent.ACTION_NEW_OUTGOING_CALL) {
    companion object {
        private val log = Logger(OutgoingCellCallBroadcastReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        log.intent("Received broadcast", intent)

        if (action != intent?.action) {
            log.i("Ignore unexpected action: " + intent?.action)
            return
        }

        if (!MailboxId.loggedIn()) {
            log.i("Ignore outgoing cell call while logged out of the app")
            return
        }

        // After goAsync the broadcast stays pending until the task calls finish.
        val lookupResult: BroadcastReceiver.PendingResult = goAsync()

        val dialedNumber: String? = intent!!.getStringExtra(Intent.EXTRA_PHONE_NUMBER)

        // The thread-pool executor lets these tasks run in parallel instead of queueing one after
        // another.
        InterceptOutgoingCellCallTask(context, intent, dialedNumber, lookupResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
