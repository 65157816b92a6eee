/*
 * Takes each non-null broadcast and forwards it to AppService by pointing the same intent at that
 * service and starting it, so all SMS handling happens in the service.
 */
package com.cysadex.im.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cysadex.engine.AppService
import com.cysadex.log.Logger

/**
 * A broadcast receiver that forwards received SMS broadcasts to the AppService
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.let {
            val action = it.action
            log.i("Broadcast received, action: $action")
            // For the sent-confirmation action, the broadcast's result code is copied into an
            // extra, because AppService receives only the intent and would otherwise lose the send
            // outcome.
            if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ON_NATIVE_SENT" == action) {
                it.putExtra("sms status code", resultCode)
            }
            context.startService(it.setClass(context, AppService::class.java))
        }
    }

    companion object {
        private val log = Logger(SmsReceiver::class.java)
    }
}
