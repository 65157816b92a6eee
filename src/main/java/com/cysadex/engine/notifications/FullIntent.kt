/*
 * Builds and raises the sticky notification for a mailbox that is full or nearly full. send wraps
 * the mailbox id, number and flag in a FullMailbox entry and hands it to the inherited sendSticky,
 * which records it and sends a local broadcast. FullMailbox.toNotification later turns that entry
 * into a platform notification, choosing the icon and strings from the flag. One shared instance
 * from get() keeps the inherited per-mailbox maps in one place.
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger

class FullIntent : MailboxSticky() {
    class FullMailbox(id: Long,
                      number: String,
                      private val mOnlyNearly: Boolean) : Entry(id, number) {

        override fun toNotification(context: EngineContext): Notification {
            log.d("build full notification for mailbox $this")
            var platformNotificationIcon: Int
            var platformNotificationHeader: String
            val platformNotificationText: String
            // The flag picks one of two resource sets: false gives the error icon and the full
            // strings, true gives the issue icon and the nearly-full strings.
            if (!mOnlyNearly) {
                log.d("Mailbox full")
                platformNotificationIcon = R.drawable.notify_icon_mailbox_error
                platformNotificationText = context.getString(R.string.notification_full_text)
                platformNotificationHeader = context.getString(R.string.notification_full_title)
            } else {
                log.d("Nearly full mailbox")
                platformNotificationIcon = R.drawable.notify_icon_mailbox_issue
                platformNotificationText = context.getString(R.string.notification_nearlyfull_text)
                platformNotificationHeader = context.getString(R.string.notification_nearlyfull_title)
            }

            // Opens the inbox tab for this mailbox; because tabToShow is set, buildIntent ignores
            // the tab-to-focus branch.
            val notificationIntent = buildIntent(context, TabEnum.INBOX, null, mailboxId)

            // The header is passed as both title and ticker, ongoing is true, and clearAction is
            // null, so no delete intent is attached.
            return buildNotification(context, platformNotificationText, platformNotificationHeader,
                    platformNotificationHeader, platformNotificationIcon, true,
                    notificationIntent, null, mailboxId)

        }
    }

    /**
     * Raise notification that mailbox is full or nearly full depending on whether onlyNearly is true
     *
     * @param mailboxId
     * @param mailboxNumber
     */
    fun send(context: Context,
             mailboxId: Long,
             mailboxNumber: String,
             onlyNearly: Boolean) {
        log.d("send")
        sendSticky(context, FullMailbox(mailboxId, mailboxNumber, onlyNearly))
    }

    companion object {

        private val log = Logger(FullIntent::class.java)
        private var _instance: FullIntent? = null

        /**
         * Lazily creates the instance under the class lock, so every caller shares one instance
         * and therefore the same recorded entries.
         */
        @JvmStatic
        @Synchronized
        fun get(): FullIntent {
            if (_instance == null) {
                _instance = FullIntent()
            }

            return _instance!!
        }
    }
}
