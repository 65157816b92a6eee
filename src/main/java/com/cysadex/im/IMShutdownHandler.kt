/*
 * Logs the IM session out when the device shuts down. The filter matches only ACTION_SHUTDOWN, and
 * onReceive calls onIMLogout(false, false) on the XmppImProcessor stored in the shared static
 * field; if none was set, it does nothing.
 */
package com.cysadex.im

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.cysadex.common.MaxMultiBroadcastReceiver
import com.cysadex.log.Logger

/**
 * If we're getting a shutdown broadcast we should explicitly log out of the IM.
 */
internal class IMShutdownHandler : MaxMultiBroadcastReceiver() {
    companion object {
        private val log = Logger(IMShutdownHandler::class.java)

        @JvmField
        var imProcessor: XmppImProcessor? = null
    }

    override fun getIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SHUTDOWN)
        return filter
    }

    override fun onReceive(context: Context, intent: Intent?) {
        log.i("Broadcast received - device shutting down")
        imProcessor?.onIMLogout(false, false)
    }
}
