/*
 * Resolves one JID to a contact entry off the main thread. onStartLoading replays the entry cached
 * by deliverResult, or calls forceLoad, which makes loadInBackground ask the IMSystem from
 * IMSystemHolder.
 */
package com.cysadex.im

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

class IMJIDContactLoader(context: Context, val jid: String) :
    AsyncTaskLoader<SimpleContactEntry?>(context) {
    private var contactEntry: SimpleContactEntry? = null

    private val imSystem: IMSystem? = IMSystemHolder.getIMSystem()

    override fun loadInBackground(): SimpleContactEntry? {
        // The !! throws when the holder returned null, as it does when IM is disabled.
        return imSystem!!.jidToContactDisplayName(jid)
    }

    override fun deliverResult(data: SimpleContactEntry?) {
        contactEntry = data
        super.deliverResult(data)
    }

    override fun onStartLoading() {
        // Use cached data if there is any
        if (contactEntry != null) {
            deliverResult(contactEntry)
        } else {
            // Load data
            forceLoad()
        }
    }
}
