/*
 * Passes each broadcast to the subclass's onIntent only while MailboxId.loggedIn() is true;
 * registering and unregistering stay with the inherited register(context) and unregister(context).
 */
package com.cysadex.common

import android.content.Context
import android.content.Intent

import com.cysadex.log.Logger

/*
 * A wrapper for BroadcastReceiver that calls onIntent only if the user is logged in
 */
abstract class MaxLoggedInBroadcastReceiver(action: String) :
    MaxBroadcastReceiver(action) {
    private val log =
        if (javaClass.simpleName.isNotEmpty()) Logger(javaClass.simpleName)
        else Logger(MaxLoggedInBroadcastReceiver::class.java)

    abstract fun onIntent(context: Context, intent: Intent?)

    override fun onReceive(context: Context, intent: Intent?) {
        // This is checked on every delivery, so a receiver registered before login needs no
        // re-registering afterwards.
        if (MailboxId.loggedIn()) {
            onIntent(context, intent)
        } else {
            log.i("Ignoring broadcast intent since we're not logged in")
        }
    }
}
