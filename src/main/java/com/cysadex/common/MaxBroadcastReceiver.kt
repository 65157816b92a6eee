package com.cysadex.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import com.cysadex.log.Logger

/*
* A wrapper for BroadcastReceiver that registers for intents based on this.action and deals with
* unregistering.
*/
abstract class MaxBroadcastReceiver(@JvmField val action: String /*intent that we'll receive*/) :
    BroadcastReceiver() {
    /**
     * Anonymous subclasses have an empty simpleName, so the logger falls back to this base class's
     * name.
     */
    private val log =
        if (javaClass.simpleName.isNotEmpty()) Logger(javaClass.simpleName)
        else Logger(MaxBroadcastReceiver::class.java)

    fun register(context: Context) {
        log.lifecycle("Register BroadcastReceiver $action")
        // Only intents whose action equals this.action are delivered.
        context.registerReceiver(this, IntentFilter(action))
    }

    open fun unregister(context: Context) {
        log.lifecycle("Unregister BroadcastReceiver $action")
        // Android throws IllegalArgumentException if this receiver is not currently registered
        // with that context.
        context.unregisterReceiver(this)
    }
}
