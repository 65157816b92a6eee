/*
 * Manages Android notification channels through a process-wide singleton that logs each operation
 * and then forwards it to a replaceable NotificationChannelManagerHelper. createDefaultChannels is
 * the batch entry point: on Android 8.0 and later it creates the persistent, ongoing call and
 * missed call channels, adds the rating channel when user feedback is enabled, and only then looks
 * up the channels that already exist. The check methods and the invalid SIM and password expired
 * creators are public and can be called on their own. Channel ids are exposed as constants, plus
 * four mutable ids that resetHelper puts back to their base values along with the default helper.
 */
package com.cysadex.engine.notifications

import android.content.Context
import android.os.Build

import com.cysadex.common.BrandingUtils
import com.cysadex.engine.MailboxDBAdapter
import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object NotificationChannelManager : KoinComponent {
    private val log = Logger(NotificationChannelManager::class.java)

    const val NOTIFICATION_PERSISTENT_CHANNEL_ID = "persistent_channel"
    const val NOTIFICATION_CALL_CHANNEL_ID = "call_channel"
    const val NOTIFICATION_CALL_GROUP_ID = "call_group"
    const val NOTIFICATION_INVALID_SIM_CHANNEL_ID = "invalid_sim_channel"
    const val NOTIFICATION_PASSWORD_EXPIRED_ID = "password_expired_channel"

    const val NOTIFICATION_RATING_CHANNEL_ID = "rating_channel"

    const val NOTIFICATION_IM_CHANNEL_BASE_ID = "im_channel"
    /**
     * Starts as the base id and is a plain public field for Java callers; resetHelper restores the
     * base value, and the same holds for the voicemail, incoming call and waiting call ids below.
     */
    @JvmField
    var notificationImChannelId = NOTIFICATION_IM_CHANNEL_BASE_ID

    const val NOTIFICATION_VM_CHANNEL_BASE_ID = "voicemail_channel"
    @JvmField
    var notificationVmChannelId = NOTIFICATION_VM_CHANNEL_BASE_ID

    const val NOTIFICATION_INCOMING_CALL_CHANNEL_BASE_ID = "incoming_call_channel"
    @JvmField
    var notificationIncomingCallChannelId = NOTIFICATION_INCOMING_CALL_CHANNEL_BASE_ID

    const val NOTIFICATION_WAITING_CALL_CHANNEL_BASE_ID = "waiting_call_channel"
    @JvmField
    var notificationWaitingCallChannelId = NOTIFICATION_WAITING_CALL_CHANNEL_BASE_ID

    const val NOTIFICATION_MISSED_CALL_CHANNEL_ID = "missed_call_channel"

    /**
     * Every channel operation in this object goes through this instance, so replacing it through
     * setHelper changes behaviour for all callers in the process until resetHelper runs.
     */
    private var helper: NotificationChannelManagerHelper = NotificationChannelManagerHelperImpl()

    @JvmStatic
    fun useNotificationChannels(): Boolean {
        // Channels exist only from API 26 (Oreo) onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Creates the default notification channels and then looks up the channels
     * that already exist.
     */
    fun createDefaultChannels(context: Context) {
        if (useNotificationChannels()) {
            createPersistentNotificationChannel(context)
            createOngoingCallNotificationChannels(context)
            createMissedCallNotificationChannel(context)
            // Resolved from Koin on each call, so a BrandingUtils definition must be registered
            // before this runs, or Koin will throw.
            val brandingUtils: BrandingUtils = get()
            if (brandingUtils.isUserFeedbackEnabled) {
                createRatingNotificationChannel(context)
            }

            // Runs after the creation calls so that the lookup also sees the channels just
            // created.
            findExistingChannels(context)
        } else {
            // On older versions nothing is created and the call only logs a warning.
            log.w("Shouldn't be trying to use NotificationChannelManager before Oreo")
        }
    }

    private fun findExistingChannels(context: Context) {
        helper.findExistingChannels(context)
    }

    /**
     * Unlike createDefaultChannels, this and the other public check and create methods do not test
     * useNotificationChannels, so callers must make sure they run on API 26 or later.
     */
    @JvmStatic
    fun checkImNotificationChannel(context: Context) {
        helper.checkImNotificationChannel(context)
    }

    @JvmStatic
    fun checkVmNotificationChannel(context: Context, mailboxDBAdapter: MailboxDBAdapter, mailboxId: Long) {
        helper.checkVmNotificationChannel(context, mailboxDBAdapter, mailboxId)
    }

    @JvmStatic
    fun checkIncomingCallNotificationChannel(context: Context) {
        helper.checkIncomingCallNotificationChannel(context)
    }

    @JvmStatic
    fun checkWaitingCallNotificationChannel(context: Context) {
        helper.checkWaitingCallNotificationChannel(context)
    }

    /**
     * Creates the persistent notification channel.
     */
    private fun createPersistentNotificationChannel(context: Context) {
        log.i("Create Persistent Notification Channel")
        helper.createPersistentNotificationChannel(context)
    }

    /**
     * Creates the ongoing call notification channels.
     */
    private fun createOngoingCallNotificationChannels(context: Context) {
        log.i("Create Ongoing Call Notification Channel")
        helper.createOngoingCallNotificationChannels(context)
    }

    fun createInvalidSimNotificationChannels(context: Context) {
        log.i("Create Invalid SIM Notification Channel")
        helper.createInvalidSimNotificationChannels(context)
    }

    fun createPasswordExpiredNotificationChannels(context: Context) {
        log.i("Create Password Expired Notification Channel")
        helper.createPasswordExpiredNotificationChannels(context)
    }

    /**
     * Creates the notification channel for missed call notifications.
     */
    private fun createMissedCallNotificationChannel(context: Context) {
        log.i("Create Missed Call Notification Channel")
        helper.createMissedCallNotificationChannel(context)
    }

    private fun createRatingNotificationChannel(context: Context) {
        log.i("Create Rating notification channel")
        helper.createRatingNotificationChannel(context)
    }

    /**
     * Takes effect for every later call on this object, including calls already made from other
     * parts of the app.
     */
    fun setHelper(helper: NotificationChannelManagerHelper) {
        this.helper = helper
    }

    /**
     * Also returns the four mutable channel ids to their base values, so any ids changed while
     * another helper was in place are undone.
     */
    fun resetHelper() {
        helper = NotificationChannelManagerHelperImpl()
        notificationVmChannelId = NOTIFICATION_VM_CHANNEL_BASE_ID
        notificationImChannelId = NOTIFICATION_IM_CHANNEL_BASE_ID
        notificationIncomingCallChannelId = NOTIFICATION_INCOMING_CALL_CHANNEL_BASE_ID
        notificationWaitingCallChannelId = NOTIFICATION_WAITING_CALL_CHANNEL_BASE_ID
    }
}
