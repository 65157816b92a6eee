/*
 * Relays incoming MMS broadcasts to AppService when chat is enabled and signed in, and otherwise
 * only logs them.
 */
package com.cysadex.im.mms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cysadex.engine.AppService
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger

/**
 * Forwards received MMS broadcasts to the AppService when chat is enabled and signed in.
 */
class MmsReceiver : BroadcastReceiver() {
    companion object {
        private val log = Logger(MmsReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent is ignored without logging.
        if (intent != null) {
            log.i("Broadcast received, action: " + intent.action)
            if (IMHelper.isEnabledAndSignedIn()) {
                // The same intent object is retargeted, so AppService gets the original action and
                // extras.
                context.startService(intent.setClass(context, AppService::class.java))
            }
        }
    }
}
