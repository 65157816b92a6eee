/*
 * Holds a sticky entry for a mailbox that has no security email set and builds its notification,
 * which opens the settings screen. send posts a new entry, clearOnLogout removes it, and the
 * ongoing notification tracker reads it via triggered() and toNotification as one of its error
 * cases. A single shared instance comes from get().
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.settings.frontend.SettingsActivity

/**
 * Security email intent class
 * Manages the text based notifications projected to the user
 * when the mailbox has no security email set.
 */
class SecurityEmailIntent : MailboxSticky() {

    /**
     * Class that is used for displaying the "security email not set" notification
     */
    class SetSecurityEmail(id: Long, number: String) : Entry(id, number) {

        /**
         * An entry always yields a notification, so while it is triggered it can take the ongoing
         * slot ahead of any cases after it.
         */
        override fun toNotification(context: EngineContext): Notification? {
            log.d("Creating missing security email notification")
            val notificationTitle = context.getString(R.string.security_email_not_set_title)
            val notificationText = context.getString(R.string.security_email_not_set_text)
            // The tap target is the settings screen directly rather than an intent built from the
            // mailbox.
            val intent = Intent(context, SettingsActivity::class.java)

            return buildNotification(context,
                    notificationText,
                    notificationTitle,
                    notificationText,
                    R.drawable.notify_icon_mailbox_issue, true,
                    intent, null, mailboxId)
        }
    }

    @Synchronized
    fun clearOnLogout(context: Context, mailboxId: Long) {
        clear(context, mailboxId)
    }

    fun send(context: Context, mailboxId: Long, mailboxNumber: String) {
        log.d("Sending security email notification intent")
        // A fresh entry is built on every call.
        val setSecurityEmail = SetSecurityEmail(mailboxId, mailboxNumber)
        sendSticky(context, setSecurityEmail)
    }

    companion object {
        private val log = Logger(SecurityEmailIntent::class.java)

        private var _instance: SecurityEmailIntent? = null

        @JvmStatic
        @Synchronized
        fun get(): SecurityEmailIntent {
            // Creation is lazy and guarded by @Synchronized, so concurrent callers share one
            // instance.
            if (_instance == null) {
                log.d("Create new instance of SecurityEmailIntent")
                _instance = SecurityEmailIntent()
            }

            return _instance!!
        }
    }
}
