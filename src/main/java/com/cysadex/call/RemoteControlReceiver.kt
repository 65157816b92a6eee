package com.cysadex.call

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.cysadex.common.MaxLoggedInBroadcastReceiver
import com.cysadex.engine.AppService
import com.cysadex.log.Logger

/**
 * Broadcast receiver that passes media button events on to AppService.
 *
 * This is registered on the ACTION_MEDIA_BUTTON intent.
 */
class RemoteControlReceiver : MaxLoggedInBroadcastReceiver(Intent.ACTION_MEDIA_BUTTON) {
    override fun onIntent(context: Context, intent: Intent?) {
        log.i("Broadcast received from media button")
        // The media button intent is sent on to AppService with its action and extras unchanged. A
        // null intent throws here.
        val messageIntent = intent!!.setClass(context, AppService::class.java)

        // Start the service (if needed) and hand it the media button event.
        ContextCompat.startForegroundService(context, messageIntent)
    }

    companion object {
        @JvmStatic
        private val log = Logger(RemoteControlReceiver::class.java)
    }
}
