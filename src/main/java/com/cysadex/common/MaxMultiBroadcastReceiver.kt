/*
 * Registers one receiver through a Context for every action in an IntentFilter that the subclass
 * builds, and later unregisters it from that Context.
 */
package com.cysadex.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import com.cysadex.log.Logger

/* A wrapper for BroadcastReceiver that registers for multiple intents based on this.getIntentFilter() and deals with
 * unregistering.
 */

abstract class MaxMultiBroadcastReceiver() : BroadcastReceiver() {

    private val log =
            if (javaClass.simpleName.isNotEmpty()) Logger(javaClass.simpleName)
            else Logger(MaxMultiBroadcastReceiver::class.java)

    protected abstract fun getIntentFilter(): IntentFilter
    fun register(context: Context) {
        log.lifecycle("Register MultiBroadcastReceiver")
        // getIntentFilter is called on each register, so a subclass may return a different filter
        // each time.
        context.registerReceiver(this, getIntentFilter())
    }

    open fun unregister(context: Context) {
        log.lifecycle("Unregister MultiBroadcastReceiver")
        // The platform throws IllegalArgumentException unless this receiver is currently
        // registered.
        context.unregisterReceiver(this)
    }
}
