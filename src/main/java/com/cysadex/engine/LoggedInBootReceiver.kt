package com.cysadex.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cysadex.common.Utils
import com.cysadex.common.frontend.AppReceivers
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger

/**
 * BroadcastReceiver to handle starting up the various services which have been enabled in the
 * Android VM, after the device has been rebooted.
 */
class LoggedInBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        log.i("Device has booted up, start Android VM services")

        // The IM service start is attempted regardless of the receiver toggle below.
        IMHelper.maybeStartIMService(context)
        // Misc receivers are disabled only when VoIP, native voice and IM are all off. Any one of
        // them keeps them enabled.
        val enableMiscReceivers = Utils.isAccountVoipAllowed() ||
                Utils.isNativeVoiceAllowed() || IMHelper.isEnabled
        AppReceivers.toggleEnableMiscBroadcastReceiver(enableMiscReceivers)
    }

    companion object {

        private val log = Logger(LoggedInBootReceiver::class.java)
    }
}
