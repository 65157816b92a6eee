/*
 * Defines the channel operations that NotificationChannelManager forwards to, split into check
 * methods for the IM, voicemail, incoming call and waiting call channels and create methods for
 * every channel kind. The manager calls every method here except the four that create the IM,
 * voicemail, incoming call and waiting call channels.
 */
package com.cysadex.engine.notifications

import android.content.Context

import com.cysadex.engine.MailboxDBAdapter

interface NotificationChannelManagerHelper {
    fun findExistingChannels(context: Context)

    fun checkImNotificationChannel(context: Context)

    /**
     * The voicemail check and create methods are the only ones that also take a MailboxDBAdapter
     * and a mailbox id.
     */
    fun checkVmNotificationChannel(context: Context, mailboxDBAdapter: MailboxDBAdapter, mailboxId: Long)

    fun checkIncomingCallNotificationChannel(context: Context)

    fun checkWaitingCallNotificationChannel(context: Context)

    fun createImNotificationChannel(context: Context)

    fun createVmNotificationChannel(
        context: Context,
        mailboxDBAdapter: MailboxDBAdapter,
        mailboxId: Long
    )

    /**
     * Creates the notification channel for incoming calls.
     */
    fun createIncomingCallNotificationChannel(context: Context)

    /**
     * Creates the notification channel for waiting calls.
     */
    fun createWaitingCallNotificationChannel(context: Context)

    fun createPersistentNotificationChannel(context: Context)

    fun createOngoingCallNotificationChannels(context: Context)

    fun createInvalidSimNotificationChannels(context: Context)

    fun createMissedCallNotificationChannel(context: Context)

    fun createPasswordExpiredNotificationChannels(context: Context)

    fun createRatingNotificationChannel(context: Context)
}
