/*
 * Listens for the MESSAGES_CHANGED broadcast for the content URI of one mailbox, inbox or trash,
 * and passes the broadcast's syncdone flag to a MessagesChangeListener.
 */
package com.cysadex.vm.frontend

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PatternMatcher

import com.cysadex.common.MaxMultiLocalBroadcastReceiver
import com.cysadex.common.Uris
import com.cysadex.log.Logger
import com.cysadex.vm.interfaces.MessagesChangeListener

class MessagesChangeReceiver(
        private val listener: MessagesChangeListener,
        private val mailboxId: Long,
        private val isTrash: Boolean) : MaxMultiLocalBroadcastReceiver() {
    override fun getIntentFilter(): IntentFilter {
        val baseUri = if (isTrash) Uris.TRASH_CONTENT_URI else Uris.INBOX_CONTENT_URI
        // For example, mailboxId 7 appends /7 to the base URI's path, so a trash receiver for
        // mailbox 7 ignores changes to mailbox 8 or to any inbox.
        val uri = ContentUris.withAppendedId(baseUri, mailboxId)

        //Need to register for this broadcast, so we'll get the data properly
        val intentFilter = IntentFilter("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGES_CHANGED")
        intentFilter.addDataScheme(uri.scheme)
        intentFilter.addDataAuthority(uri.host, null)
        // PATTERN_LITERAL makes the path match exactly, not as a prefix or glob.
        intentFilter.addDataPath(uri.path, PatternMatcher.PATTERN_LITERAL)

        return intentFilter
    }

    override fun onReceive(context: Context, intent: Intent) {
        log.i("Messages changed broadcast received")
        // A missing extra reads as false.
        val syncDone = intent.getBooleanExtra("syncdone", false)
        listener.onMessagesUpdated(syncDone)
    }
    companion object {
        private val log = Logger(MessagesChangeReceiver::class.java)
    }
}
