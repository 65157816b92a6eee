package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.TimeUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger

/**
 * Process-wide single instance. send, clear and clearNotifications lock on it, and toNotification
 * takes the same lock, so a notification is never built while calls are being changed.
 */
class MissedCallIntent : MailboxSticky() {

    companion object {
        private val log = Logger(MissedCallIntent::class.java)
        private var _instance: MissedCallIntent? = null

        /**
         * Synchronized so that two first callers cannot each create their own instance.
         */
        @Synchronized
        @JvmStatic
        fun get(): MissedCallIntent {
            if (_instance == null) {
                _instance = MissedCallIntent()
            }
            return _instance!!
        }
    }

    /**
     * Add a missed call.
     *
     * @param context Context on which to send the intent
     * @param mailboxId The mailbox id
     * @param mailboxNumber The mailbox number
     * @param sipCallId Call id that uniquely identifies the call
     * @param missedName Name of the remote party
     * @param time Time the call occurred
     * @param isUpdate True if this is an update to an existing missed call issue.
     */
    @Synchronized
    fun send(context: Context, mailboxId: Long, mailboxNumber: String?, sipCallId: String, missedName: String, time: Long, isUpdate: Boolean) {
        log.d("Send for mailbox " + mailboxNumber)

        // Notify listeners that the number of missed calls has changed
        val updateIntent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumMissedCallsChanged")
        // This goes out on every send, even when isUpdate is true and nothing ends up stored.
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent)

        var entry = triggered(mailboxId)

        // triggered may return another Entry type, and the safe cast treats that the same as
        // having no entry.
        var mailbox = entry as? MissedCallMailbox

        if (mailbox != null) {
            // Already have a mailbox with missed calls in it
            log.d("Have existing missed call notification")
            mailbox.updateCall(sipCallId, missedName, time)
        } else if (!isUpdate) {
            // This is a fresh missed call and there's no existing mailbox
            log.d("No existing calls")
            // An update for a call with no existing entry is dropped. Only a fresh missed call
            // creates the entry.
            mailbox = MissedCallMailbox(mailboxId, mailboxNumber, sipCallId, missedName, time)
        }

        if (mailbox != null) {
            // Nothing is re-sent when no entry exists or was created.
            sendSticky(context, mailbox)
        }
    }

    /**
     * Remove all calls from this mailbox.
     *
     * @param context Context on which to send the intent
     * @param mailboxId ID of the mailbox that was checked
     */
    @Synchronized
    override fun clear(context: Context, mailboxId: Long) {
        val updateIntent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumMissedCallsChanged")
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent)

        super.clear(context, mailboxId)
    }

    /**
     * Remove notifications for calls from this mailbox.
     *
     * @param context Context on which to send the intent
     * @param mailboxId ID of the mailbox that was checked
     */
    @Synchronized
    override fun clearNotifications(context: Context, mailboxId: Long) {
        val updateIntent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumMissedCallsChanged")
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent)

        super.clearNotifications(context, mailboxId)
    }

    private data class MissedCall(
        val missedName: String,
        val time: Long
    )

    /**
     * Mailbox entry for sticky missed calls
     */
    inner class MissedCallMailbox(
        mailboxId: Long,
        mailboxNum: String?,
        sipCallId: String,
        name: String,
        time: Long
    ) : MailboxSticky.Entry(mailboxId, mailboxNum) {

        // Note the ordering is important, calls must be initialised before the init block calls updateCall
        private val calls = HashMap<String, MissedCall>()

        val numMissedCalls: Int
            get() = synchronized(calls) { calls.size }

        /**
         * Runs after the calls initializer above, so the map exists. The first call is always
         * stored, so a new entry never holds zero calls.
         */
        init {
            updateCall(sipCallId, name, time)
        }

        /**
         * Update information about the latest missed call.  Updates
         * an existing MissedCall if one matching the sipCallId exists,
         * adds a new one if not.
         */
        fun updateCall(sipCallId: String, name: String, time: Long) {
            synchronized(calls) {
                // Keyed by sipCallId. For example, calls "a", "b" and then "a" again give size 2,
                // with "a" holding the newer name and time.
                calls.put(sipCallId, MissedCall(name, time))
            }
        }

        override fun toNotification(context: EngineContext): Notification {
            synchronized(this@MissedCallIntent) {
                log.d("toNotification")
                val r = context.resources
                var missedName: String? = null
                var time = 0L

                // One pass keeps the latest time and keeps missedName only while every call has
                // the same name. Names Ann, Ann, Bob end as null, so the plural body is used. Once
                // null, it stays null.
                val size: Int = synchronized(calls) {
                    // Check if the missed calls are all from the same party
                    calls.values.forEachIndexed { index, call ->
                        if (call.time > time) {
                            time = call.time
                        }
                        if (index == 0) {
                            // First call, so save until we see another
                            missedName = call.missedName
                        } else {
                            // Not the first, so see if the missed name matches
                            if (missedName != null && missedName != call.missedName) {
                                missedName = null
                            }
                        }
                    }
                    calls.size
                }

                // size picks the plural form and is also passed as the count shown in the text.
                val title = r.getQuantityString(R.plurals.notification_missed_call, size, context.getString(R.string.BRAND_NAME), size)
                val body: String = when (missedName) {
                    null -> {
                        // Didn't have all from the same caller, so pluralize the message
                        r.getQuantityString(R.plurals.notification_missed_calls_body, size, size)
                    }
                    else -> {
                        // Have a specific caller, show the name and time of the last call
                        r.getString(R.string.notification_missed_call_body, missedName, TimeUtils(context).getDateFromLongForNotification(time))
                    }
                }
                val intent = buildIntent(context, null, TabEnum.CALLLOG, mailboxId)
                val notification = buildNotification(
                    context,
                    body,
                    title,
                    null,
                    R.drawable.notify_icon_missed_call,
                    false,
                    intent,
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DESTROY_CALL_NOTIFICATION",
                    mailboxId,
                    "missed_call_channel"
                )
                // Lights are added on top of whatever flags and defaults buildNotification already
                // set.
                notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS
                notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS

                return notification
            }
        }
    }
}
