package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.global.frontend.TabEnum

/**
 * Singleton obtained through get(). After superClear, send does nothing until clearOnLogout or
 * clearAll resets the flag.
 */
class InitIntent : MailboxSticky() {

    // Set by superClear to stop further notifications; reset by clearOnLogout and clearAll.
    private var superCleared = false

    class InitMailbox constructor(id: Long, number: String) : Entry(id, number) {

        override fun toNotification(context: EngineContext): Notification {
            val platformNotificationHeader = context.getString(R.string.nb_not_init_title)
            val platformNotificationText = context.getString(R.string.nb_not_init_text)
            val platformNotificationIcon = R.drawable.notify_icon_mailbox_issue
            val notificationIntent = buildIntent(context, TabEnum.INBOX, null, mailboxId)
            
            // Unlike FullIntent, the body text is used as the ticker rather than the title.
            return buildNotification(context, platformNotificationText,
                    platformNotificationHeader, platformNotificationText,
                    platformNotificationIcon, true, notificationIntent, null, mailboxId) 
        }
    }

    /**
     * Clears notification and set flag
     * @param mailboxId
     */
    @Synchronized
    fun superClear(context: Context, mailboxId: Long) {
        clear(context, mailboxId)
        // Set after clearing, so the clear broadcast still goes out and only later sends are
        // blocked.
        superCleared = true
    }

    /**
     * Clears notification and unset flag, so the notification can be raised again
     * @param mailboxId
     */
    @Synchronized
    fun clearOnLogout(context: Context, mailboxId: Long) {
        clear(context, mailboxId)
        // reset to allow to set again
        superCleared = false
    }

    /*
         * Override clearAll() to also reset the superCleared flag
         * @see com.cysadex.engine.notifications.MailboxSticky#clearAll()
         */
    @Synchronized
    override
    fun clearAll() {
        // Both methods lock the same instance, so the maps and the flag are reset together.
        super.clearAll()
        superCleared = false
    }

    /**
     * Raise notification that app isn't initialised yet
     *
     * @param mailboxId
     * @param mailboxNumber
     */
    fun send(context: Context, mailboxId: Long, mailboxNumber: String) {
        // Only send checks the flag. clear and triggered keep working while it is set.
        if (superCleared) {
            // Should no more be set
            return
        }
        sendSticky(context, InitMailbox(mailboxId, mailboxNumber))
    }
    
    companion object {
        private var _instance: InitIntent? = null

        @JvmStatic
        @Synchronized
        fun get(): InitIntent {
            if (_instance == null) {
                _instance = InitIntent()
            }

            return _instance!!
        }
    }
}
