/*
 * Forwards the MMS sent-status broadcast to AppService, but only when chat is enabled and signed
 * in.
 */
package com.cysadex.im.mms

import android.content.Context
import android.content.Intent
import com.klinker.android.send_message.MmsSentReceiver
import com.cysadex.engine.AppService
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger

/**
 * Receives the "MMS sent status has been received" broadcast.
 */
class CustomMmsSentReceiver : MmsSentReceiver() {
    companion object {
        private val log = Logger(CustomMmsSentReceiver::class.java)
    }

    override fun onMessageStatusUpdated(context: Context, intent: Intent, receiverResultCode: Int) {
        log.i("Broadcast received - MMS Sent intent")
        if (IMHelper.isEnabledAndSignedIn()) {
            // setClass turns the broadcast into an explicit AppService intent that keeps its
            // action and extras, and the receiver result code is added under "mms status code".
            context.startService(
                    intent.setClass(context, AppService::class.java)
                            .putExtra("mms status code", receiverResultCode))
        }
    }
}
