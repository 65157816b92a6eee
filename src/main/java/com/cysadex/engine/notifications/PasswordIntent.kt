/*
 * Keeps a single sticky entry that records that a mailbox needs its password re-entered or that
 * its account is blocked, and turns that entry into an error notification. send and
 * sendAccountBlocked post or update the entry. The user-driven flag is mirrored in the
 * PREF_USER_DRIVEN_LOGOUT preference so it can be restored when no entry is showing. The ongoing
 * notification tracker reads the entry through triggered() and toNotification, and a user-driven
 * entry yields no notification. All mutating methods and toNotification lock the same
 * PasswordIntent instance.
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent

import com.cysadex.common.Constants
import com.cysadex.common.PhoneNumbers
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent

class PasswordIntent : MailboxSticky() {

    /**
     * Posts a blocked entry that is never user-driven, so it always produces the account-blocked
     * notification; the stored flag is set to false so a later send cannot restore a user-driven
     * state.
     */
    @Synchronized
    fun sendAccountBlocked(context: Context, mailboxId: Long, mailboxNumber: String) {
        val passwordMailbox = PasswordMailbox(mailboxId, mailboxNumber, false)
        passwordMailbox.isBlocked = true
        sendSticky(context, passwordMailbox)
        Constants.putBoolean(PREF_USER_DRIVEN_LOGOUT, false)
    }

    /**
     * A new entry is created only when none is triggered, and an existing entry changes only from
     * non-user-driven to user-driven, never the reverse; for example, an existing false entry sent
     * with true is cleared, flipped and re-posted.
     */
    @Synchronized
    fun send(context: Context, mailboxId: Long, mailboxNumber: String, suppliedUserDriven: Boolean) {
        log.i("Send password expiry intent")

        var userDriven = suppliedUserDriven

        var passwordMailbox: PasswordMailbox? = triggered() as? PasswordMailbox

        if (passwordMailbox == null) {
            log.d("No existing mailbox")
            // With no entry showing, a stored user-driven flag is turned back into a user-driven
            // entry. Only a stored value of true counts as user-driven.
            if (!userDriven && Constants.getBoolean(PREF_USER_DRIVEN_LOGOUT, false)) {
                log.d("Restoring previously saved user action")
                userDriven = true
            }

            passwordMailbox = PasswordMailbox(mailboxId, mailboxNumber, userDriven)
            sendSticky(context, passwordMailbox)
        } else if (!passwordMailbox.userDriven && userDriven) {
            log.d("Got an existing mailbox but need to update userdriven state")
            // The override of clear also removes the stored flag; the same entry object is then
            // reused and re-posted.
            clear(context, mailboxId)
            passwordMailbox.userDriven = true
            sendSticky(context, passwordMailbox)
        }

        // This runs after any clear above, because clear removes the flag that must be written
        // back here.
        if (passwordMailbox.userDriven) {
            Constants.putBoolean(PREF_USER_DRIVEN_LOGOUT, true)
        }
    }

    /**
     * Dropping the stored flag means a later send with no entry starts from the caller's value
     * alone.
     */
    @Synchronized
    override fun clearAll() {
        super.clearAll()
        Constants.remove(PREF_USER_DRIVEN_LOGOUT)
    }

    @Synchronized
    override fun clear(context: Context, mailboxId: Long) {
        super.clear(context, mailboxId)
        Constants.remove(PREF_USER_DRIVEN_LOGOUT)
    }

    inner class PasswordMailbox(id: Long,
                                number: String,
                                var userDriven: Boolean) : MailboxSticky.Entry(id, number) {

        var isBlocked = false

        override fun toNotification(context: EngineContext): Notification? {
            synchronized(this@PasswordIntent) {
                log.d("toNotification")

                var notification: Notification? = null

                // A user-driven entry returns null, so the ongoing tracker falls through to its
                // next error case.
                if (!userDriven) {
                    log.d("Password intent is non-user driven, create notification")

                    val intent = buildIntent(context, null, null, mailboxId)

                    if (isBlocked) {
                        notification = buildAccountBlockedNotification(context, intent)
                    } else {
                        notification = buildPasswordNeededNotification(context, intent)
                    }
                }

                return notification
            }
        }

        private fun buildPasswordNeededNotification(context: EngineContext, intent: Intent): Notification {
            // The PIN wording is chosen only when the stored boolean is true; otherwise, or when
            // it is absent, the password wording is used.
            val notificationTextId = if (Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword", false))
                R.string.notification_pin_login
            else
                R.string.notification_pw_login
            val notificationText = context.getString(notificationTextId, mailboxNumber)
            run {
                val phoneNumbers = MailboxSticky.Entry as KoinComponent
                phoneNumbers.getKoin().get<PhoneNumbers>().formatNumberToDisplay(notificationText)
            }
            val notificationTitle = context.getString(R.string.notification_login_title)

            return buildNotification(context,
                    notificationText,
                    notificationTitle,
                    notificationText,
                    R.drawable.notify_icon_error, true,
                    intent, null, mailboxId)
        }

        private fun buildAccountBlockedNotification(context: EngineContext, intent: Intent): Notification {
            val notificationText: String
            val notificationTitle: String
            val notificationContentText: String

            val brandName = context.getString(R.string.BRAND_NAME)
            notificationTitle = context.getString(R.string.notification_title_account_blocked, brandName)

            notificationText = context.getString(R.string.notification_body_account_blocked)
            notificationContentText = notificationText

            return buildNotification(context,
                    notificationText,
                    notificationTitle,
                    notificationContentText,
                    R.drawable.notify_icon_error, true,
                    intent, null, mailboxId)
        }

        override fun toString(): String {
            return super.toString() + " User driven " + userDriven
        }
    }

    companion object {
        private val log = Logger(PasswordIntent::class.java)

        private val PREF_USER_DRIVEN_LOGOUT = "user_driven_logout"

        private var _instance: PasswordIntent? = null

        @JvmStatic
        @Synchronized
        fun get(): PasswordIntent {
            if (_instance == null) {
                _instance = PasswordIntent()
            }

            return _instance!!
        }
    }
}
