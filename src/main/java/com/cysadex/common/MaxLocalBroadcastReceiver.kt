package com.cysadex.common

import android.content.BroadcastReceiver
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.global.App
import com.cysadex.log.Logger

/*
 * A wrapper for LocalBroadcastReceiver class that registers for intents based on this.action and deals with
 * unregistering.
 */

abstract class MaxLocalBroadcastReceiver(@JvmField val action: String /*intent that we'll receive*/ ) :
    BroadcastReceiver() {
    /**
     * Anonymous subclasses have an empty simpleName, so the logger falls back to this base class's
     * name.
     */
    private val log =
        if (javaClass.simpleName.isNotEmpty()) Logger(javaClass.simpleName)
        else Logger(MaxLocalBroadcastReceiver::class.java)

    fun register() {
        log.lifecycle("Register LocalBroadcastReceiver $action")
        // Uses the app-wide context, so callers pass none; only broadcasts sent through
        // LocalBroadcastManager in this process arrive.
        LocalBroadcastManager.getInstance(App.context)
            .registerReceiver(this, IntentFilter(action))
    }

    open fun unregister() {
        log.lifecycle("Unregister LocalBroadcastReceiver $action")
        // getInstance returns the same manager that register used, so this removes that
        // registration.
        LocalBroadcastManager.getInstance(App.context).unregisterReceiver(this)
    }

}
