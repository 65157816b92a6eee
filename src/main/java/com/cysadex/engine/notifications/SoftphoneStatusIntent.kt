package com.cysadex.engine.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

import androidx.core.content.ContextCompat

import com.cysadex.call.RegistrationStateListener
import com.cysadex.common.Utils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.permissions.PermissionsHelper

/**
 * Maintains softphone registration status state and decides whether this
 * raises notifications or not, depending on state transitions and account
 * settings.
 */
class SoftphoneStatusIntent : MailboxSticky() {
    /**
     * Reuses the entry from triggered when it is a SoftphoneStatusMailbox; otherwise a fresh entry
     * starts INACTIVE with no transport failure.
     */
    private fun getCurrentMailbox(mailboxId: Long, mailboxNumber: String?): SoftphoneStatusMailbox =
        triggered(mailboxId) as? SoftphoneStatusMailbox ?:
            SoftphoneStatusMailbox(mailboxId, mailboxNumber)

    /**
     * Set the current state of the softphone registration, and update the UI
     * accordingly.
     *
     * @param context Android context used for UI calls.
     * @param state New registration state of client.
     * @param mailboxId Mailbox id of registrant.
     * @param mailboxNumber Number of registrant.
     */
    @Synchronized
    fun send(context: Context, mailboxId: Long, mailboxNumber: String?, state: RegistrationStateListener.RegistrationState) {
        log.d("send $state for mailboxId $mailboxId")
        val lastDetails = getCurrentMailbox(mailboxId, mailboxNumber)

        // Only a real state change re-sends the sticky, so repeating the same state raises no new
        // notification.
        if (state != lastDetails.state) {
            lastDetails.state = state
            // A transport failure is only reported while ACTIVE, so leaving ACTIVE clears it. A
            // later ACTIVE then shows the plain state until a new failure is raised.
            if (state != RegistrationStateListener.RegistrationState.ACTIVE) {
                lastDetails.setTransportFailed(false)
            }
            sendSticky(context, lastDetails)
        }
    }

    /**
     * Indicate that transport has failed.
     *
     * @param context Android context used for UI calls.
     * @param mailboxId Mailbox id of registrant.
     * @param mailboxNumber Number of registrant.
     * @param transportFailed Whether transport has failed.
     */
    @Synchronized
    fun raiseTransportFailure(
        context: Context,
        mailboxId: Long,
        mailboxNumber: String?,
        transportFailed: Boolean
    ) {
        log.d("raiseTransportFailure")

        val lastDetails = getCurrentMailbox(mailboxId, mailboxNumber)

        // Same rule as send: an unchanged flag sends nothing.
        if (lastDetails.getTransportFailed() != transportFailed) {
            lastDetails.setTransportFailed(transportFailed)
            sendSticky(context, lastDetails)
        }
    }

    inner class SoftphoneStatusMailbox(mailboxId: Long, number: String?) : MailboxSticky.Entry(mailboxId, number) {
        @get:Synchronized
        @set:Synchronized
        var state: RegistrationStateListener.RegistrationState = RegistrationStateListener.RegistrationState.INACTIVE
        private var transportFailed: Boolean = false


        /**
         * Passes false, so a plain ACTIVE state only gets a notification if its needsNotify()
         * returns true.
         */
        override fun toNotification(context: EngineContext): Notification? {
            return toNotification(context, false)
        }

        /**
         * Build a notification reflecting the current softphone status, or
         * null if none is needed.
         *
         * @param context Android context used for UI calls.
         * @param requireActiveNotification Whether the active state also needs a notification.
         */
        fun toNotification(context: EngineContext, requireActiveNotification: Boolean): Notification? {
            // Without VoIP allowed on the account there is never a notification, whatever the
            // state or transport flag.
            if (!Utils.isAccountVoipAllowed()) {
                return null
            }

            // Locks the outer instance, the same monitor as send and raiseTransportFailure. State
            // and transportFailed are then read as a pair and cannot be changed halfway through.
            synchronized(this@SoftphoneStatusIntent) {
                // Transport failure takes priority over the ordinary state notification and needs
                // the state to be ACTIVE.
                if (transportFailed && state == RegistrationStateListener.RegistrationState.ACTIVE) {
                    // We'll need to make a notification to inform the user that their VoIP is broken
                    log.d("Needs notification for transport failure")

                    val intent = MailboxSticky.Entry.buildIntent(context, null, null, mailboxId)

                    val clientName = context.getString(R.string.BRAND_NAME)
                    val message = context.getString(R.string.notify_trans_fail_text)
                    val title = context.getString(R.string.notify_trans_fail_title, clientName)
                    return MailboxSticky.Entry.buildNotification(
                        context,
                        message,
                        title,
                        null,
                        R.drawable.notify_icon_issue,
                        true,
                        intent,
                        null,
                        mailboxId
                    )
                }
                else if (state.needsNotify() ||
                    (requireActiveNotification && state == RegistrationStateListener.RegistrationState.ACTIVE)) {
                    log.d("Needs notification")
                    // No action button for state notifications.
                    val buttonId = null
                    val contentText = state.getNotificationBody(context)
                    val contentTitle = state.getNotificationTitle(context)
                    val tickerText = state.getNotificationTicker(context)
                    val iconResId = state.icon

                    val applicationContext = context.applicationContext
                    val notificationManager = ContextCompat.getSystemService(applicationContext,
                        NotificationManager::class.java)!!

                    // Cancel any logged-out notification before raising this one
                    notificationManager.cancel(PermissionsHelper.NOTIFICATION_LOGGED_OUT)

                    val intent = MailboxSticky.Entry.buildIntent(context, null, null, mailboxId)

                    return MailboxSticky.Entry.buildNotification(
                        context,
                        contentText,
                        contentTitle,
                        tickerText,
                        iconResId,
                        true,
                        intent,
                        buttonId,
                        mailboxId
                    )
                }
            }
            return null
        }

        fun getTransportFailed(): Boolean {
            return transportFailed
        }

        fun setTransportFailed(transportFailed: Boolean) {
            this.transportFailed = transportFailed
        }
    }   // End SoftphoneStatusMailbox class

    companion object {
        private val log = Logger(SoftphoneStatusIntent::class.java)

        // A single global instance of the softphone status intent
        private var _instance: SoftphoneStatusIntent? = null

        /**
         * Synchronized so concurrent first calls still create only one instance.
         */
        @JvmStatic
        @Synchronized
        fun get(): SoftphoneStatusIntent {
            if (_instance == null) {
                _instance = SoftphoneStatusIntent()
            }
            return _instance!!
        }
    }
}
