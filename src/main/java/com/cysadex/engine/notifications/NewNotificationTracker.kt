/*
 * Builds the new-message notification from the newest new message. evaluate() opens a cursor on
 * that message, works out whether its mailbox hides message details and, if a row exists, builds
 * the text, title, ticker, tap intent and channel before closing the cursor. The newest* getters
 * read the cursor's current row, so they are only usable between moveToFirst and the close in
 * evaluate. Results go into the inherited notification, sendNotification and mailboxId fields.
 * lastNoisyTime lasts across evaluations, so sound, vibration and lights are added only when
 * something newer than the last noisy notification has arrived.
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.AudioManager
import android.net.Uri
import android.text.format.DateUtils

import androidx.core.content.ContextCompat

import com.cysadex.common.TimeUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.engine.MessagesRepository
import com.cysadex.engine.ReportRecipientsRepository
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils
import com.cysadex.vm.common.ContactNameLookup

/**
 * Keeps track of a New Message notification.
 */
class NewNotificationTracker(context: EngineContext) : AbstractNotificationTracker(context) {
    private val messagesRepository: MessagesRepository = context.messagesRepository
    private val reportRecipientsRepository: ReportRecipientsRepository = context.reportRecipientsRepository
    /**
     * Time in seconds (currentTimeMillis / 1000) of the last notification given sound or lights.
     * It is compared directly with the creation_time and trans_arrival_time columns. Starting at 0
     * means the first message with a positive time is noisy.
     */
    private var lastNoisyTime: Long = 0
    /**
     * True when the newest-message cursor had a row in the latest evaluate(); read by
     * shouldHideNewestMsgDetails.
     */
    private var newMsgs = false
    /**
     * Cleared at the start of each evaluate() and filled lazily by getUnreadDetails, so the unread
     * count is queried at most once per evaluation.
     */
    private var unreadDetails: UnreadDetails? = null
    /**
     * Assigned only in evaluate() and closed before it returns, so the newest* getters work only
     * while evaluate() is building the notification.
     */
    private lateinit var newestMsgCursor: Cursor

    /**
     * Whether message details (sender, transcript) are kept out of the notification
     * because message caching isn't allowed for the mailbox.
     */
    private var hideNewMsgDetails = false

    /**
     * The lookups live in the companion, so initDone makes only the first tracker create them.
     * Later instances reuse them, still bound to the first instance's context.
     */
    init {
        if (!initDone) {
            contactNameLookup = ContactNameLookup(context)
            reportNameLookup = ContactNameLookup(context)
            initDone = true
        }
    }

    override fun evaluate() {
        // Reset so a notification from an earlier evaluation is not kept when no new message
        // exists now.
        unreadDetails = null
        notification = null
        // A null result from the repository makes the !! throw before the try block, so no cursor
        // is left to close.
        newestMsgCursor = messagesRepository.getNewestNewMessage()!! // Do this first so we know whether to send a notification
        try {
            // Positions the cursor on the newest message. Every newest* getter reads this row.
            newMsgs = newestMsgCursor.moveToFirst()
            // Must come after newMsgs is set, because it reads it. Must come before building,
            // because both the text and the ticker depend on hideNewMsgDetails.
            shouldHideNewestMsgDetails()
            if (newMsgs) {
                log.i("New message notification")
                notification = buildNewMsgNotification()
            } else {
                log.i("Don't send notification")
                // notification stays null here, after the reset above.
                sendNotification = false
            }
        } finally {
            // Runs after buildNewMsgNotification, so every cursor read happens before the close.
            CloseableUtils.safeClose(newestMsgCursor)
        }
    }

    /**
     * Constructing UnreadDetails runs the unread-count query in its init block.
     */
    private fun getUnreadDetails() {
        if (unreadDetails == null) {
            unreadDetails = UnreadDetails()
        }
    }

    /**
     * Each of these getters looks up its column index and reads the current row on every access,
     * so values stay consistent only while the cursor remains on that row.
     */
    private val newestMsgId: Long
        get() {
            return newestMsgCursor.getLong(newestMsgCursor.getColumnIndex("_id"))
        }

    private val newestDate: Long
        get() {
            return newestMsgCursor.getLong(newestMsgCursor.getColumnIndex("date"))
        }

    private val newestReminderTime: Long
        get() {
            return newestMsgCursor.getLong(newestMsgCursor.getColumnIndex("reminder_time"))
        }

    private val newestMsgType: Int
        get() {
            return newestMsgCursor.getInt(newestMsgCursor.getColumnIndex("type"))
        }

    private val newestReportType: Int
        get() {
            return newestMsgCursor.getInt(newestMsgCursor.getColumnIndex("report_type"))
        }

    private val newestTranscription: String?
        get() {
            return newestMsgCursor.getString(newestMsgCursor.getColumnIndex("text"))
        }

    private val newestCreationTime: Long
        get() {
            return newestMsgCursor.getLong(newestMsgCursor.getColumnIndex("creation_time"))
        }

    private val newestTransTime: Long
        get() {
            return newestMsgCursor.getLong(newestMsgCursor.getColumnIndex("trans_arrival_time"))
        }

    /**
     * Resolved through the shared contactNameLookup from the message row itself.
     */
    private val newestContact: String
        get() {
            return contactNameLookup.getContactForMsg(newestMsgCursor)
        }

    /**
     * Chooses the body by message type. For reports (1), it gives a generic string when there are
     * several recipients, otherwise the one recipient's name. For reminders (3), it gives the
     * formatted reminder time. Every other type, including 2 and 4, gives "<contact> - <transcript
     * or date>", or null when details are hidden.
     */
    private fun calculateNewMsgText(): String? {
        log.d("calculateNewMsgText")
        var text: String? = null
        when (newestMsgType) {
            1 -> {
                log.d("report")
                val msgId = newestMsgId
                val recipientsCursor = reportRecipientsRepository.getMsgRecipients(msgId)
                try {
                    // With 3 recipients the generic multiple-recipients string is used. With
                    // exactly 1, the cursor is moved to that row so reportNameLookup can read it.
                    text = if (recipientsCursor!!.count > 1) {
                        context.getString(R.string.notification_report_multiple_recipients)
                    } else {
                        recipientsCursor.moveToFirst()
                        reportNameLookup.getContactForMsg(recipientsCursor)
                    }
                } finally {
                    CloseableUtils.safeClose(recipientsCursor)
                }
            }

            3 -> {
                log.d("reminder")
                // reminder_time is passed to formatDateTime as milliseconds.
                val date = DateUtils.formatDateTime(context, newestReminderTime, DateUtils.FORMAT_ABBREV_ALL)
                text = context.getString(R.string.notification_new_reminder_text, date)
            }

            else -> {
                log.d("default")
                if (hideNewMsgDetails) {
                    log.i("Do not display message transcript in notification")
                } else {
                    log.d("Show message transcript in notification")
                    val transcription = newestTranscription
                    // A null or empty transcription falls back to the message date, giving for
                    // example "<contact> - <formatted date>".
                    val transcript = if (transcription.isNullOrEmpty()) {
                        TimeUtils(context).getDateFromLongForNotification(newestDate)
                    } else {
                        transcription
                    }
                    text = "$newestContact - $transcript"
                }
            }
        }
        return text
    }

    /**
     * Set sound, vibrate and lights for the notification (but only if something new
     * arrived since the last noisy notification)
     *
     * @param notification the notification on which to set sound, vibrate and lights
     */
    private fun setVibrateSoundLights(notification: Notification) {
        // Skipped when mailboxId is -1. notify_when selects the trigger: 1 uses the creation time,
        // 2 the transcript arrival time, and 3 either one. Any other value leaves the notification
        // silent. Example with lastNoisyTime 100, creation 90 and transcript 120: mode 1 stays
        // quiet, while modes 2 and 3 are noisy.
        log.d("setVibrateSoundLights")

        var newUnreadMsg = false

        if (mailboxId != -1L) {
            db.getMailboxData(mailboxId)?.use { mailboxCursor ->
                if (mailboxCursor.moveToFirst()) {
                    when (mailboxCursor.getInt(
                        mailboxCursor.getColumnIndex("notify_when")
                    )) {
                        1 -> {
                            // Notify on new message
                            if (lastNoisyTime < newestCreationTime) {
                                log.i("New msg arrived since last noisy time")
                                newUnreadMsg = true
                            }
                        }

                        2 -> {
                            // Notify on new transcription
                            if (lastNoisyTime < newestTransTime) {
                                log.i("New transcript arrived since last noisy time")
                                newUnreadMsg = true
                            }
                        }

                        3 -> {
                            // Notify on new message or transcription
                            if (lastNoisyTime < newestCreationTime || lastNoisyTime < newestTransTime) {
                                log.i("New msg/transcript arrived since last noisy time")
                                newUnreadMsg = true
                            }
                        }
                    }

                    if (newUnreadMsg) {
                        // Moving the mark to now keeps later evaluations quiet until a message or
                        // transcript newer than this moment appears.
                        lastNoisyTime = context.currentTimeMillis() / 1000

                        // Check whether the ringer settings call for vibration
                        val audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)!!

                        // Vibration is added only when the ringer settings call for it.
                        if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
                            notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
                        }
                        val uriStr = mailboxCursor.getString(
                            mailboxCursor.getColumnIndex("notify_sound")
                        )
                        // A null notify_sound leaves whatever sound the builder set.
                        if (uriStr != null) {
                            val uri = Uri.parse(uriStr)
                            notification.sound = uri
                        }
                        // Flash to notify
                        notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS
                        // Lights need both FLAG_SHOW_LIGHTS and DEFAULT_LIGHTS, so both are OR-ed
                        // in.
                        notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
                    }
                }
            }
        }
    }

    private fun shouldHideNewestMsgDetails() {
        // This method should only modify the hideNewMsgDetails flag.
        // It is reset and recalculated each time evaluate() is called.
        hideNewMsgDetails = false

        // With no new message the mailbox id is -1 and the mailbox query is skipped, so
        // hideNewMsgDetails stays false.
        val newestMailboxId = if (newMsgs) {
            newestMsgCursor.getLong(newestMsgCursor.getColumnIndex("mailbox_id"))
        } else {
            -1L
        }
        if (newMsgs && newestMailboxId != -1L) {
            val mailboxCursor = db.getMailboxData(newestMailboxId)
            try {
                // If the mailbox has no data row, details stay visible. isMsgCachingAllowed moves
                // to the first row again itself.
                if (mailboxCursor!!.moveToFirst()) {
                    // The COS status determines whether we can
                    // display particular message content e.g. transcript in notifications.
                    if (!isMsgCachingAllowed(mailboxCursor)) {
                        hideNewMsgDetails = true
                    }
                }
                log.i("Should hide new message details: $hideNewMsgDetails")
            } finally {
                CloseableUtils.safeClose(mailboxCursor)
            }
        } else {
            log.d("No new message to display")
        }
    }

    /**
     * mailboxId is set first because the intent, the channel check and setVibrateSoundLights all
     * use it. The text is built before the ticker because reports and reminders reuse it. The
     * channel is checked before the builder gets notificationVmChannelId.
     */
    private fun buildNewMsgNotification(): Notification? {
        mailboxId = newestMsgCursor.getLong(newestMsgCursor.getColumnIndex("mailbox_id"))
        getUnreadDetails()

        log.d("Newest message is in mailbox ID $mailboxId")
        val text = calculateNewMsgText()

        val title = calculateNewMsgTitle()
        val ticker = calculateNewMsgTicker(text)
        // Tapping the notification opens the inbox tab for this mailbox.
        val resultIntent: Intent = MailboxSticky.Entry.buildIntent(context, TabEnum.INBOX, null, mailboxId)
        NotificationChannelManager.checkVmNotificationChannel(context, db, mailboxId)

        val notification = MailboxSticky.Entry.buildNotification(
            context, text, title, ticker,
            R.drawable.notify_icon_voicemail, false, resultIntent,
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DESTROY_VM_NOTIFICATION", mailboxId,
            NotificationChannelManager.notificationVmChannelId
        )
        setVibrateSoundLights(notification)
        sendNotification = true

        return notification
    }

    /**
     * The ticker for fax (2), video (4) and other types names the sender, or uses a secure variant
     * when details are hidden. These types ignore notificationText. Reminders reuse the text, or
     * "" if it is null. Reports put the text into the read template (report_type 2) or the
     * delivery template.
     */
    private fun calculateNewMsgTicker(notificationText: String?): String? {
        var ticker: String? = notificationText
        when (newestMsgType) {
            2 -> {
                if (hideNewMsgDetails) {
                    log.i("Suppress information about sender of message")
                    ticker = context.getString(R.string.notification_new_fax_ticker_secure)
                } else {
                    log.d("Show fax sender information in notification")
                    ticker = context.getString(R.string.notification_new_fax_ticker, newestContact)
                }
            }
            3 -> {
                // Reminder ticker text is the same as the main text.
                if (ticker == null) {
                    ticker = ""
                }
            }
            1 -> {
                // Report ticker text reuses the text calculated for the main notification text area.
                val tickerId = if (newestReportType == 2) {
                    R.string.notification_new_read_report_ticker
                } else {
                    R.string.notification_new_delivery_report_ticker
                }
                // Example: a delivery report with one recipient fills the delivery ticker template
                // with that recipient's name taken from the text.
                ticker = context.getString(tickerId, ticker)
            }
            4 -> {
                if (hideNewMsgDetails) {
                    log.i("Suppress information about sender of message")
                    ticker = context.getString(R.string.notification_new_video_ticker_secure)
                } else {
                    log.d("Show videomail sender information in notification")
                    ticker = context.getString(R.string.notification_new_video_ticker, newestContact)
                }
            }
            else -> {
                if (hideNewMsgDetails) {
                    log.i("Suppress information about sender of message")
                    ticker = context.getString(R.string.notification_new_vm_ticker_secure)
                } else {
                    log.d("Show VM sender information in notification")
                    ticker = context.getString(R.string.notification_new_vm_ticker, newestContact)
                }
            }
        }
        return ticker
    }

    /**
     * When more than one message is unread, the plural title is used whatever the newest message's
     * type. Otherwise the title depends on the type, with the voicemail title as the default. The
     * count is passed as a format argument either way, and the result is wrapped with the brand
     * name.
     */
    private fun calculateNewMsgTitle(): String {
        getUnreadDetails()

        var stringId: Int
        // Example: a count of 3 selects notification_new_msgs_title formatted with 3.
        if (unreadDetails!!.count > 1) {
            stringId = R.string.notification_new_msgs_title
        } else {
            stringId = R.string.notification_new_vm_title
            when (newestMsgType) {
                1 -> {
                    stringId = if (newestReportType == 2) {
                        R.string.notification_new_read_report_title
                    } else {
                        R.string.notification_new_delivery_report_title
                    }
                }
                3 -> stringId = R.string.notification_new_reminder_title
                2 -> stringId = R.string.notification_new_fax_title
                4 -> stringId = R.string.notification_new_video_title
            }
        }

        return context.getString(
            R.string.notification_vm_title_wrapper,
            context.getString(R.string.BRAND_NAME),
            context.getString(stringId, unreadDetails!!.count)
        )
    }

    /**
     * Identifies the NEW_MSG notification slot for the base tracker.
     */
    override val id: NotificationID get() {
        return NotificationID.NEW_MSG
    }

    /**
     * mailboxId is read again from the newest message on every build, so a changed id takes effect
     * at the next evaluate().
     */
    override fun updateMailboxId(
        oldId: Long,
        newId: Long
    ) {
        // Nothing to do
    }

    /**
     * Holds the unread count, read from the first column of the first row of the repository's
     * unread query when the object is created.
     */
    inner class UnreadDetails {
        var count: Int = 0

        init {
            val msgCursor = messagesRepository.getUnreadDetails()
            try {
                msgCursor!!.moveToFirst()
                count = msgCursor.getInt(0)
            } finally {
                CloseableUtils.safeClose(msgCursor)
            }
        }
    }

    companion object {
        private val log = Logger(NewNotificationTracker::class.java)
        /**
         * Shared by all trackers and created once, guarded by initDone in the instance init block.
         */
        private lateinit var contactNameLookup: ContactNameLookup
        private lateinit var reportNameLookup: ContactNameLookup
        private var initDone = false

        /**
         * Checks whether the COS allows message caching, based on the given
         * mailbox data record.
         *
         * @param mailboxData cursor pointing to a Mailbox Data db record
         * @return false only if the record says caching isn't allowed
         */
        fun isMsgCachingAllowed(mailboxData: Cursor?): Boolean {
            val cachingAllowed: Boolean
            if (mailboxData != null && mailboxData.moveToFirst()) {
                val cosFlag = mailboxData.getInt(mailboxData.getColumnIndex("cos_allow_cache"))
                cachingAllowed = (cosFlag == 1)
                log.d("COS allows message caching: $cachingAllowed")
                if (!cachingAllowed) {
                    log.i("Msg caching disabled, hide notif unread count")
                }
            } else {
                cachingAllowed = true
            }

            return cachingAllowed
        }
    }
}
