/*
 * Builds, updates or cancels two IM notifications from what the IM content provider currently
 * holds: one for unread chat messages and one for pending roster requests. Each show method first
 * queries the provider, cancels its notification when nothing is pending, and otherwise hands a
 * title and text to notify. notify builds every notification the same way, so both kinds open the
 * chats screen from IMUtils.getChatsIntent. displayName turns a chat address into a readable
 * title. Showing, cancelling and clearAllNotifications all end with the same local broadcast, so
 * listeners can re-read the counts after any change.
 */
package com.cysadex.im

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.ManagedCursor
import com.cysadex.common.ResourceVariants
import com.cysadex.contacts.ChatAddressUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.notifications.NotificationChannelManager
import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The IM notifications: one for unread chat messages and one for unanswered roster (contact)
 * requests, both opening the chat tab. Every change tells the badge through the
 * NumIMNotificationsChanged broadcast.
 */
class IMNotification(context: Context) : IMNotificationInterface, KoinComponent {

    /**
     * The application context is kept so that this long-lived notifier does not hold on to an
     * activity. If applicationContext is null, the given context is used instead.
     */
    private val context: Context = context.applicationContext ?: context

    override fun showChatNotification(alert: Boolean) {
        // The total unread count from IMUtils decides whether to show anything. The query below
        // only supplies the number of conversations and the newest item.
        val count = IMUtils.getUnreadCount(context)
        if (count == 0) {
            NotificationManagerCompat.from(context).cancel(CHAT_NOTIFICATION_ID)
        } else {
            // These defaults remain if the query fails or returns nothing. With conversations left
            // at 0, the title falls into the multiple-chats branch, formatted with count.
            var conversations = 0
            var latestConversation: String? = null
            var latestSender: String? = null
            var latestText: String? = null
            var cursor: Cursor? = null
            try {
                // The chat list holds one row per conversation, with its unread count and latest
                // item.
                cursor = ManagedCursor.query(context.contentResolver, IMProvider.CHAT_LIST_CONTENT_URI,
                    arrayOf("conversation_id", "remote_jid", "text", "date"), "count<>0", null, "date DESC")
                // A null cursor leaves the defaults in place. Because the rows are sorted by date
                // DESC, the first row is the newest conversation. Columns 0 to 2 follow the
                // projection order; date is only used for sorting.
                if (cursor != null) {
                    conversations = cursor.count
                    if (cursor.moveToFirst()) {
                        latestConversation = cursor.getString(0)
                        latestSender = cursor.getString(1)
                        latestText = cursor.getString(2)
                    }
                }
            } catch (e: Exception) {
                log.exception("Failed to read unread chats", e)
            } finally {
                CloseableUtils.safeClose(cursor)
            }

            // For example, 3 unread in 1 conversation gives that sender's name as the title, with
            // the sender's remote_jid preferred over the conversation id. 5 unread across 2
            // conversations gives the multiple-chats string formatted with 5.
            val title = if (conversations == 1) {
                displayName(latestSender ?: latestConversation)
            } else {
                context.getString(ResourceVariants.get(R.string.notification_title_chat_multiple), count)
            }
            log.i("Show chat notification for ", count, " unread in ", conversations, " chats, alert: ", alert)
            // latestText can be null, and the notification is then shown without text.
            notify(CHAT_NOTIFICATION_ID, title, latestText, alert)
        }
        // This runs after both the cancel and the show branch.
        numNotificationsChanged()
    }

    override fun showRosterNotification(alert: Boolean) {
        var requests = 0
        var requester: String? = null
        var cursor: Cursor? = null
        try {
            // Roster requests are incoming items of type 2 until the user has seen them.
            cursor = ManagedCursor.query(context.contentResolver, IMProvider.CONVERSATION_CONTENT_URI,
                arrayOf("remote_jid", "nick"), "acked = 0 and type = 2 and deleted = 0", null, "date DESC")
            if (cursor != null) {
                requests = cursor.count
                if (cursor.moveToFirst()) {
                    // The nick (column 1) is preferred, and the remote_jid (column 0) is the
                    // fallback. If both are null, requester stays null.
                    requester = cursor.getString(1) ?: cursor.getString(0)
                }
            }
        } catch (e: Exception) {
            log.exception("Failed to read roster requests", e)
        } finally {
            CloseableUtils.safeClose(cursor)
        }

        // If the query failed, requests is still 0, so the roster notification is cancelled rather
        // than left stale.
        if (requests == 0) {
            NotificationManagerCompat.from(context).cancel(ROSTER_NOTIFICATION_ID)
        } else {
            log.i("Show roster notification for ", requests, " requests, alert: ", alert)
            notify(ROSTER_NOTIFICATION_ID, context.getString(R.string.BRAND_NAME),
                context.getString(R.string.im_contact_request_text, requester), alert)
        }
        numNotificationsChanged()
    }

    /**
     * Both notifications are cancelled, then a single broadcast is sent.
     */
    override fun clearAllNotifications() {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(CHAT_NOTIFICATION_ID)
        notificationManager.cancel(ROSTER_NOTIFICATION_ID)
        numNotificationsChanged()
    }

    private fun notify(id: Int, title: String?, text: String?, alert: Boolean) {
        // The channel check runs before the builder so that the IM channel exists when the
        // notification is posted. It runs only where notification channels are in use.
        if (NotificationChannelManager.useNotificationChannels()) {
            NotificationChannelManager.checkImNotificationChannel(context)
        }
        val intent = IMUtils.getChatsIntent(context)
        // The notification id doubles as the PendingIntent request code, so the chat and roster
        // intents stay distinct. FLAG_UPDATE_CURRENT refreshes an existing one in place.
        val contentIntent = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, NotificationChannelManager.notificationImChannelId)
            .setSmallIcon(R.drawable.in_app_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(if (alert) NotificationCompat.DEFAULT_ALL else 0)
            // An update without alert leaves a notification already shown quiet.
            .setOnlyAlertOnce(!alert)
            .setAutoCancel(true)
            .build()
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /**
     * The contact's name for a chat address, else its roster name, else a group chat sender's
     * nickname, else the address itself.
     */
    private fun displayName(jid: String?): String? {
        // A null address gives a null title.
        if (jid == null) {
            return null
        }
        // The contact and roster lookups use the bare form of the address. The full jid is kept
        // because the group chat nickname is taken from it.
        val bareJid = IMUtils.bareJid(jid)
        val contact = get<ChatAddressUtils>().nameFromChatAddress(bareJid)
        // A matching contact's name takes precedence over any roster name.
        if (contact != null) {
            return contact.name
        }
        var cursor: Cursor? = null
        try {
            cursor = ManagedCursor.query(context.contentResolver, IMUtils.getRosterUri(bareJid), arrayOf("name"))
            // An empty or null roster name falls through to the address-based result.
            if (cursor != null && cursor.moveToFirst() && !cursor.getString(0).isNullOrEmpty()) {
                return cursor.getString(0)
            }
        } catch (e: Exception) {
            log.exception("Failed to read roster name", e)
        } finally {
            CloseableUtils.safeClose(cursor)
        }
        // For a group chat room address such as room@host/Ann, the text after the first slash
        // (Ann) is returned. Every other address returns its bare form.
        val slash = jid.indexOf('/')
        return if (GroupChatManager.isGroupChatRoomId(bareJid) && slash >= 0) jid.substring(slash + 1) else bareJid
    }

    private fun numNotificationsChanged() {
        // LocalBroadcastManager delivers this broadcast only within the app's own process.
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumIMNotificationsChanged"))
    }

    companion object {
        private val log = Logger(IMNotification::class.java)
        /**
         * The two notifications use separate ids, so each can be shown and cancelled without
         * affecting the other.
         */
        private const val CHAT_NOTIFICATION_ID = 201
        private const val ROSTER_NOTIFICATION_ID = 202
    }
}
