/*
 * Works like MaxMultiBroadcastReceiver but registers with LocalBroadcastManager over App.context,
 * so it hears only intents sent in this process through that manager and needs no Context
 * argument.
 */
package com.cysadex.common

import android.content.BroadcastReceiver
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.global.App
import com.cysadex.log.Logger

/* A wrapper for LocalBroadcastReceiver class that registers for multiple intents based on this.getIntentFilter() and deals
 * with unregistering.
 */

abstract class MaxMultiLocalBroadcastReceiver() : BroadcastReceiver() {

    private val log =
            if (javaClass.simpleName.isNotEmpty()) Logger(javaClass.simpleName)
            else Logger(MaxMultiLocalBroadcastReceiver::class.java)

    protected abstract fun getIntentFilter(): IntentFilter

    fun register() {
        log.lifecycle("Register MultiLocalBroadcastReceiver")
        // getIntentFilter runs on each call, so the filter may differ between registrations.
        LocalBroadcastManager.getInstance(App.context)
                .registerReceiver(this, getIntentFilter())
    }

    fun unregister() {
        log.lifecycle("Unregister MultiLocalBroadcastReceiver")
        // Unlike the non-local variant, this is not open, so subclasses cannot extend
        // unregistering.
        LocalBroadcastManager.getInstance(App.context).unregisterReceiver(this)
    }
}
