/*
 * Decides whether to show a missed call notification by asking the shared MissedCallIntent
 * singleton for its triggered entry and building the notification from it. Each evaluate call sets
 * both notification and sendNotification.
 */
package com.cysadex.engine.notifications

import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger

/**
 * Notification tracker which sends missed call notifications
 */
class MissedNotificationTracker(context: EngineContext) : AbstractNotificationTracker(context) {

    companion object {
        private val log = Logger(MissedNotificationTracker::class.java)
    }

    override val id: NotificationID get() {
        return NotificationID.MISSED_CALL
    }

    /**
     * The MissedCallIntent singleton holds the missed call entries by mailbox id, so the rename is
     * passed on to it.
     */
    override fun updateMailboxId(oldMailboxId: Long, newMailboxId: Long) {
        MissedCallIntent.get().updateMailboxId(oldMailboxId, newMailboxId)
    }

    override fun evaluate() {
        // Reset first so a notification from an earlier evaluate is not kept when nothing is
        // triggered now.
        notification = null
        val missedCallMailbox = MissedCallIntent.get().triggeredNotification()

        // A null result or any other Entry type means no notification is sent.
        val shouldSend = when (missedCallMailbox) {
            is MissedCallIntent.MissedCallMailbox -> {
                log.i("Got some missed calls, build notification")
                notification = missedCallMailbox.toNotification(context)
                true
            }
            else -> {
                log.d("No missed calls")
                false
            }
        }

        sendNotification = shouldSend
    }
}
