/*
 * Keeps track of which mailboxes have a given sticky notification raised, and builds the intents
 * and notifications for them. A subclass calls sendSticky with an Entry subclass, and the entry is
 * stored under its mailbox id in two maps: mailboxMap records that the condition is raised, and
 * mailboxNotificationMap records that it is shown. sendSticky, clear and clearNotifications each
 * send a local broadcast built by Entry.toIntent. An Entry subclass overrides toNotification and
 * uses the companion's buildIntent and buildNotification to make the platform notification. A
 * mailbox id of -1 means no particular mailbox, and lookups then fall back to any stored entry.
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cysadex.common.BrandingUtils
import com.cysadex.engine.EngineContext
import com.cysadex.global.frontend.SplashScreenActivity
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import androidx.core.app.NotificationCompat

/**
 * Sticky Intent container for mailbox related notifications
 */
abstract class MailboxSticky : KoinComponent {

    /**
     * mailboxId is a var because updateMailboxId rewrites it in place. mailboxNumber may be null,
     * in which case toIntent leaves out the number extra.
     */
    open class Entry(var mailboxId: Long, val mailboxNumber: String?) {

        /**
         * The companion is a KoinComponent so that buildIntent can resolve BrandingUtils through
         * get().
         */
        companion object : KoinComponent {

            @JvmStatic
            fun buildIntent(context: Context, tabToShow: TabEnum?, tabToFocus: TabEnum?, mailboxId: Long): Intent {
                val notificationIntent: Intent
                if (tabToShow != null){
                    notificationIntent = Intent(context, SplashScreenActivity::class.java)
                    notificationIntent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.NOTIF_BROADCAST"
                    notificationIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId",
                            tabToShow)
                    // A category taken from the current time makes each intent differ under
                    // Intent.filterEquals. Because of this, a PendingIntent created with request
                    // code 0 does not reuse or overwrite the extras of an earlier notification's
                    // intent.
                    notificationIntent.addCategory(System.currentTimeMillis().toString())
                    // The extra for changing the security email is added only for the settings
                    // tab, and only when branding enables password reset.
                    if ((tabToShow == TabEnum.SETTINGS) && get<BrandingUtils>().isPasswordResetEnabled) {
                        notificationIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ChangeSecurityEmail", true)
                    }
                    if (mailboxId != -1L) {
                        notificationIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailboxId)
                    }
                }
                else if (tabToFocus != null){
                    notificationIntent = Intent(context, SplashScreenActivity::class.java)
                    notificationIntent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.NOTIF_BROADCAST"
                    notificationIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabIdToFocus",
                            tabToFocus)
                    if (mailboxId != -1L) {
                        notificationIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailboxId)
                    }
                }
                else{
                    notificationIntent = Intent(context, SplashScreenActivity::class.java)
                    notificationIntent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.NOTIF_BROADCAST"
                    notificationIntent.addCategory(
                        Intent.CATEGORY_LAUNCHER
                    )
                    // Only this fallback sets launch flags; the tab branches leave the intent's
                    // flags at their default.
                    notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }

                return notificationIntent
            }
            /**
             * Build notification on the persistent channel
             *
             * @param body
             * @param title
             * @param ticker
             * @param icon
             * @param ongoing
             * @param intent
             * @param clearAction
             * @param mailboxId
             * @return notification
             */
            fun buildNotification(context: EngineContext,
                                  body: String?,
                                  title: String,
                                  ticker: String?,
                                  icon: Int,
                                  ongoing: Boolean,
                                  intent: Intent?,
                                  clearAction: String?,
                                  mailboxId: Long): Notification {
                // Same as the full overload, with the channel id fixed to persistent_channel.
                log.i("Raising notification with standard channel (persistent)")
                return buildNotification(context,
                        body,
                        title,
                        ticker,
                        icon,
                        ongoing,
                        intent,
                        clearAction,
                        mailboxId,
                        "persistent_channel")
            }

            /**
             * Build notification
             *
             * @param body
             * @param title
             * @param ticker
             * @param icon
             * @param ongoing
             * @param intent
             * @param clearAction
             * @param mailboxId
             * @return notification
             */
            fun buildNotification(context: EngineContext,
                                  body: String?,
                                  title: String,
                                  ticker: String?,
                                  icon: Int,
                                  ongoing: Boolean,
                                  suppliedIntent: Intent?,
                                  clearAction: String?,
                                  mailboxId: Long,
                                  notificationChannel: String): Notification {
                // A null intent is replaced by an empty Intent so that PendingIntent.getActivity
                // always gets a non-null intent.
                var intent = suppliedIntent
                if (intent == null) {
                    intent = Intent()
                }

                log.logShowNotification(intent, body, title)
                // Request code 0 with FLAG_UPDATE_CURRENT means that an existing matching
                // PendingIntent has its extras replaced by this intent's extras.
                val contentIntent = PendingIntent.getActivity(context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)

                val notificationBuilder = NotificationCompat.Builder(context, notificationChannel)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(icon)
                        .setTicker(ticker)
                        .setContentTitle(title).setContentText(body)
                        .setOngoing(ongoing)

                // The notification is built first, and the delete intent is then set directly on
                // the resulting Notification field rather than through the builder.
                val notification = notificationBuilder.build()

                /*
         * Handle clear request
         */
                if (clearAction != null) {
                    // The delete broadcast carries the mailbox id. Its request code is
                    // mailboxId.toInt(), so mailbox 5 gets code 5 and each mailbox's delete intent
                    // is kept apart from the others.
                    val delintent = Intent(clearAction)
                    delintent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", mailboxId)
                    val delPendingIntent = PendingIntent.getBroadcast(context, mailboxId.toInt(), delintent,
                            PendingIntent.FLAG_UPDATE_CURRENT)
                    notification.deleteIntent = delPendingIntent
                }

                return notification
            }

        }


        /**
         * The base Entry throws here, so every Entry subclass whose notification is built must
         * override this; FullMailbox and InitMailbox do.
         */
        open fun toNotification(context: EngineContext): Notification? {
            throw UnsupportedOperationException("Unimplemented")
        }

        override fun toString(): String {
            return "MailboxSticky.Entry [mailboxId=$mailboxId, mailboxNumber=$mailboxNumber]"
        }

        fun toIntent(): Intent {
            // Raising and clearing both broadcast this same intent; the mailbox number extra is
            // the only entry-specific content.
            val sticky = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NOTIF_BROADCAST")
            if (mailboxNumber != null) {
                sticky.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxNumber", mailboxNumber)
            }
            return sticky
        }

    }

    /**
     * Entries whose condition is raised, keyed by mailbox id; clear and clearAll empty it.
     */
    private val mailboxMap: HashMap<Long, Entry> = HashMap()
    /**
     * Entries whose notification is shown, keyed by mailbox id; clearNotifications removes from
     * this map alone, leaving mailboxMap untouched.
     */
    private val mailboxNotificationMap: HashMap<Long, Entry> = HashMap()

    /**
     * Clear all recorded state
     */
    @Synchronized
    open fun clearAll() {
        // Resets both maps without sending any broadcast.
        mailboxMap.clear()
        mailboxNotificationMap.clear()
    }

    /**
     * Clear existing notification for mailboxId
     * @param mailboxId
     */
    @Synchronized
    open fun clear(context: Context, mailboxId: Long) {
        // With mailboxId -1 this picks an arbitrary entry, so one call clears at most one mailbox.
        val removed = getSticky(mailboxMap, mailboxId)
        // Don't send clear notification if none have been raised
        if (removed != null) {
            // Removes by the entry's own id, which is the real key even when -1 was passed in.
            mailboxMap.remove(removed.mailboxId)
            mailboxNotificationMap.remove(removed.mailboxId)
            val clearIntent = removed.toIntent()
            LocalBroadcastManager.getInstance(context).sendBroadcast(clearIntent)
        }
    }

    /**
     * Clear existing notification for mailboxId
     * @param mailboxId
     */
    @Synchronized
    open fun clearNotifications(context: Context, mailboxId: Long) {
        // After this, triggeredNotification() no longer reports the entry, but triggered() still
        // does.
        val removed = getSticky(mailboxNotificationMap, mailboxId)
        // Don't send clear notification if none have been raised
        if (removed != null) {
            mailboxNotificationMap.remove(removed.mailboxId)
            val clearIntent = removed.toIntent()
            LocalBroadcastManager.getInstance(context).sendBroadcast(clearIntent)
        }
    }

    @Synchronized
    protected fun sendSticky(context: Context, mailbox: Entry) {
        // The same Entry instance goes into both maps and replaces any earlier entry for that id.
        // The broadcast is sent on every call, including repeats.
        mailboxMap[mailbox.mailboxId] = mailbox
        mailboxNotificationMap[mailbox.mailboxId] = mailbox
        val tofrontendIntent = mailbox.toIntent()
        LocalBroadcastManager.getInstance(context).sendBroadcast(tofrontendIntent)
    }

    @Synchronized
    protected fun getSticky(mailboxMap: HashMap<Long, Entry>, mailboxId: Long): Entry? {
        var result: Entry? = null
        // The value -1 is the sentinel for no selected mailbox. For example, with entries stored
        // for mailboxes 3 and 7, getSticky(map, -1) returns whichever one the HashMap iterates
        // first, and that order is unspecified.
        if (mailboxId != -1L) {
            /*
             * Handle most specific case - we have a mailbox id
             */
            result = mailboxMap[mailboxId]
        } else { // There is no selected mailbox
            /*
             * Fall back to giving any mailbox that exists - if there is one we should have the mailbox name.
             */
            val iterator = mailboxMap.keys.iterator()
            if (iterator.hasNext()) {
                val item = iterator.next()
                result = mailboxMap[item]
            }
        }
        return result
    }

    /**
     * Does this notification exist?
     *
     * @return notification that exists or null
     */
    fun triggeredNotification(): Entry? {
        // Looks in the shown-notification map, with -1 so that any mailbox qualifies.
        return triggered(mailboxNotificationMap, -1)
    }

    /**
     * Does notification exist for any mailbox?
     *
     * @return entry if triggered, null otherwise
     */
    fun triggered(): Entry? {
        return triggered(mailboxMap, -1)
    }

    /**
     * Is this notification for any mailbox triggered?
     *
     * @param mailboxId
     * @return entry if triggered, null otherwise
     */
    open fun triggered(mailboxId: Long): Entry? {
        // Passing -1 gives the same result as triggered() with no argument.
        return triggered(mailboxMap, mailboxId)
    }

    /**
     * Takes no lock of its own; the lock comes from the synchronized getSticky.
     */
    private fun triggered(mailboxMap: HashMap<Long, Entry>, mailboxId: Long): Entry? {
        var result: Entry? = null
        result = getSticky(mailboxMap, mailboxId)
        return result
    }

    /**
     * Update local state to handle new mailbox ID
     */
    @Synchronized
    fun updateMailboxId(oldId: Long, newId: Long) {
        // Moves the entry to newId in mailboxMap. For example, updateMailboxId(4, 9) turns the key
        // 4 into key 9 and sets the entry's mailboxId to 9.
        val toUpdate: Entry? = mailboxMap[oldId]
        if (toUpdate != null) {
            log.i("Updating $toUpdate to use mailbox ID $newId")
            toUpdate.mailboxId = newId
            mailboxMap[newId] = toUpdate
            mailboxMap.remove(oldId)
        }
        // The shown map is handled separately because clearNotifications may have removed the
        // entry from it while keeping it in mailboxMap. When both maps hold the same instance, it
        // ends up with newId either way.
        val shown: Entry? = mailboxNotificationMap.remove(oldId)
        if (shown != null) {
            shown.mailboxId = newId
            mailboxNotificationMap[newId] = shown
        }
    }

    companion object {
        /**
         * This logger is also used by the nested Entry companion's buildNotification.
         */
        private val log = Logger(MailboxSticky::class.java)
    }

}
