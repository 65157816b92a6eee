/*
 * Forwards connectivity changes, user-present events and an app-specific account-removed broadcast
 * to AppService. The actions list feeds both the intent filter and the check in onIntent, so
 * adding an action there both registers it and forwards it.
 */
package com.cysadex.call

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import androidx.core.content.ContextCompat

import com.cysadex.common.MaxLoggedInMultiBroadcastReceiver
import com.cysadex.engine.AppService
import com.cysadex.log.Logger

/**
 * A BroadcastReceiver for several miscellaneous broadcasts that the application is interested in.
 */
class MiscBroadcastReceiver : MaxLoggedInMultiBroadcastReceiver() {
    companion object {
        private val log = Logger(MiscBroadcastReceiver::class.java)
    }

    val actions = listOf(
            ConnectivityManager.CONNECTIVITY_ACTION,
            Intent.ACTION_USER_PRESENT,
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AccRemoved")
    override fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        for (action in actions) {
            intentFilter.addAction(action)
        }

        return intentFilter
    }

    override fun onIntent(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }
        intent.getAction()?.let { it ->
            log.i("Broadcast received $it")
            if (actions.contains(it)) {
                // setClass keeps the action and extras but makes the intent explicit for
                // AppService, which is then started as a foreground service.
                intent.setClass(context, AppService::class.java)
                ContextCompat.startForegroundService(context, intent)
            }
        }
    }
}
