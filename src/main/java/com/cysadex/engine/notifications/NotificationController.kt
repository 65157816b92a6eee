/*
 * Keeps the app's system notifications in step with engine state, using an EngineContext supplied
 * in onCreate. onCreate takes the new, missed and ongoing trackers from that context, builds a
 * CallStateNotifier and registers three broadcast receivers. Those receivers send mailbox and
 * message changes to the new-message tracker, call and softphone events to the CallStateNotifier
 * and the ongoing and missed trackers, and user dismissals to sticky-intent or database updates.
 * onCreate must run before any other method, because every field stays null until then and is read
 * with !!.
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor

import androidx.core.content.ContextCompat

import com.cysadex.common.MaxMultiBroadcastReceiver
import com.cysadex.common.MaxMultiLocalBroadcastReceiver
import com.cysadex.common.Uris
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.pjsip.PJSUA
import com.cysadex.util.CloseableUtils

class NotificationController() {
    private var notificationManager: NotificationManager? = null
    private var newTracker: AbstractNotificationTracker? = null
    private var missedTracker: AbstractNotificationTracker? = null
    private var ongoingTracker: AbstractNotificationTracker? = null
    private var callStateNotifier: CallStateNotifier? = null
    private var context: EngineContext? = null

    /**
     * Returns null before onCreate and after onDestroy, since ongoingTracker is null at those
     * times.
     */
    fun getOngoingNotification(): Notification? {
        var result: Notification? = null
        if (ongoingTracker != null) {
            result = ongoingTracker!!.notification
        }
        return result
    }

    fun onCreate(context: EngineContext) {
        // The context is stored before the receivers are registered, because destroyReceiver's
        // handler reads context!!.
        this.context = context
        notificationManager = ContextCompat.getSystemService(context,
            NotificationManager::class.java)!!
        newTracker = context.newNotificationTracker
        missedTracker = context.missedNotificationTracker
        ongoingTracker = context.ongoingNotificationTracker
        callStateNotifier = CallStateNotifier(context)
        destroyReceiver.register(context)
        createReceiver.register()
        callStateReceiver.register()
        // Clear all existing notifications if there are no mailboxes we
        // can be showing them for.
        var mailboxesCursor: Cursor? = null
        try {
            mailboxesCursor = context.db.getAllMailboxes()
            if (mailboxesCursor!!.getCount() == 0) {
                clearAllNotifications()
            }
        } finally {
            CloseableUtils.safeClose(mailboxesCursor)
        }
    }

    /**
     * Clears only the sticky state kept for this mailboxId, while callStateNotifier is cleared as
     * a whole; the trackers are left alone.
     */
    fun onLogout(mailboxId: Long) {
        ErrorsIntent.get().clearCFSError(context!!, mailboxId)
        ErrorsIntent.get().clearEASError(context!!, mailboxId)
        FullIntent.get().clear(context!!, mailboxId)
        InitIntent.get().clearOnLogout(context!!, mailboxId)
        SecurityEmailIntent.get().clearOnLogout(context!!, mailboxId)
        SoftphoneStatusIntent.get().clear(context!!, mailboxId)
        CallManagerStatusIntent.get().clear(context!!, mailboxId)
        callStateNotifier!!.clear()
    }

    /**
     * Nulls the manager and trackers, so any later call that reaches them through !! throws;
     * context and callStateNotifier keep their values.
     */
    fun onDestroy() {
        log.d("onDestroy")
        destroyReceiver.unregister(context!!)
        createReceiver.unregister()
        callStateReceiver.unregister()
        notificationManager = null
        newTracker = null
        missedTracker = null
        ongoingTracker = null
    }

    /**
     * Calls clearAll on each sticky intent singleton, then cancels the four fixed notification
     * IDs. It needs every tracker to be set, which holds when onCreate calls it.
     */
    private fun clearAllNotifications() {
        log.i("Clear all notifications")
        val mailboxStickies = arrayOf(
            ErrorsIntent.get(), FullIntent.get(),
            InitIntent.get(), SecurityEmailIntent.get(), MissedCallIntent.get(),
            NetworkStatusIntent.get(), PasswordIntent.get(),
            SoftphoneStatusIntent.get(), CallManagerStatusIntent.get())
        for (mailboxSticky in mailboxStickies) {
            mailboxSticky.clearAll()
        }
        callStateNotifier!!.clear()
        notificationManager!!.cancel(newTracker!!.id.ordinal)
        notificationManager!!.cancel(missedTracker!!.id.ordinal)
        notificationManager!!.cancel(ongoingTracker!!.id.ordinal)
        notificationManager!!.cancel(callStateNotifier!!.id.ordinal)
    }

    /**
     * A null tracker is ignored. Otherwise the new task is attached to the tracker before it runs,
     * so the tracker holds the task that is now working for it.
     */
    fun evaluateNotifications(notificationTracker: AbstractNotificationTracker?) {
        // It's possible one of the trackers hasn't been initialized or gets run here before
        // it's been initialized. Make sure we have a tracker object before going any further
        if (notificationTracker != null) {
            val evaluateTask = EvaluateNotificationTask(notificationTracker, this)
            notificationTracker!!.setEvaluationTask(evaluateTask)
            evaluateTask.execute()
        }
    }

    /**
     * The enum ordinal is the system notification ID: ONGOING is 1, NEW_MSG 2, MISSED_CALL 3 and
     * CALL_STATE 5. Because DO_NOT_USE_ZERO takes ordinal 0, no notification gets ID 0, and
     * reordering the enum changes every ID.
     */
    fun setNotification(id: NotificationID, notification: Notification) {
        log.i("Set notification: $id")
        notificationManager!!.notify(id.ordinal, notification)
    }

    fun clearNotification(id: NotificationID) {
        log.i("Clear notification: $id")
        notificationManager!!.cancel(id.ordinal)
    }

    /**
     * Sends the remap to all three trackers so that notifications tied to oldId follow the mailbox
     * to newId.
     */
    fun updateMailboxId(oldId: Long, newId: Long) {
        log.i("Update mailbox ID from $oldId to $newId")
        newTracker!!.updateMailboxId(oldId, newId)
        missedTracker!!.updateMailboxId(oldId, newId)
        ongoingTracker!!.updateMailboxId(oldId, newId)
    }

    private val createReceiver: MaxMultiLocalBroadcastReceiver =
        object : MaxMultiLocalBroadcastReceiver() {
            // Because the filter names a data scheme and authority, an intent with one of these
            // actions matches only if its data URI has the scheme and authority of
            // Uris.CONTENT_URI.
            override fun getIntentFilter(): IntentFilter {
                    val filter = IntentFilter()
                    filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MAILBOXES_CHANGED")
                    filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGES_CHANGED")
                    filter.addDataScheme(Uris.CONTENT_URI.getScheme())
                    filter.addDataAuthority(Uris.CONTENT_URI.getAuthority(), null)
                    return filter
                }

            // Any matching change re-evaluates only the new-message tracker.
            override fun onReceive(context: Context, intent: Intent) {
                log.d("onReceive $intent")
                evaluateNotifications(newTracker)
            }
        }

    // Handles the user clearing a call or voicemail notification.
    private val destroyReceiver: MaxMultiBroadcastReceiver =
        object : MaxMultiBroadcastReceiver() {
            override fun getIntentFilter(): IntentFilter {
                    val filter = IntentFilter()
                    filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DESTROY_CALL_NOTIFICATION")
                    filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DESTROY_VM_NOTIFICATION")
                    return filter
                }

            // A call dismissal clears the missed-call sticky for the mailbox, while a voicemail
            // dismissal updates the mailbox's visible time in the database. If the MailboxId extra
            // is missing, -1 is passed on without a check.
            override fun onReceive(receivedContext: Context, intent: Intent) {
                log.d("onReceive $intent")
                if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DESTROY_CALL_NOTIFICATION" == intent.action) {
                    log.user("Pressed clear for call notification")
                    val mailboxId = intent.getLongExtra(
                        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", -1)
                    MissedCallIntent.get().clear(receivedContext, mailboxId)
                } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.DESTROY_VM_NOTIFICATION" == intent.action) {
                    log.user("Pressed clear for vm notification")
                    val mailboxId = intent.getLongExtra(
                        "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", -1)
                    context!!.db.updateMailboxVisibleTime(mailboxId)
                }
            }
        }

    private val callStateReceiver: MaxMultiLocalBroadcastReceiver =
        object : MaxMultiLocalBroadcastReceiver() {
            override fun getIntentFilter(): IntentFilter {
                    val filter = IntentFilter()
                    filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_STATUS")
                    filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NOTIF_BROADCAST")
                    filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.CALL_STATE")
                    return filter
                }

            // CALL_STATUS goes to evaluate with the whole intent. NOTIF_BROADCAST forwards the
            // softphone registration state, but only when the triggered sticky is a
            // SoftphoneStatusMailbox, and then re-evaluates the ongoing and missed trackers.
            // CALL_STATE reads an int that defaults to -1.
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.getAction()
                log.d("Call state received action $action")
                if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CALL_STATUS" == action) {
                    log.i("Global call state changed")
                    callStateNotifier!!.evaluate(intent)
                } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NOTIF_BROADCAST" == action) {
                    log.i("Generic notification broadcast intent")
                    val stickyIntent = SoftphoneStatusIntent.get().triggered()
                    if (stickyIntent is SoftphoneStatusIntent.SoftphoneStatusMailbox) {
                        val status = stickyIntent.state
                        callStateNotifier!!.registrationStateChange(status)
                    }
                    evaluateNotifications(ongoingTracker)
                    evaluateNotifications(missedTracker)
                } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.action.CALL_STATE" == action) {
                    val stateInt: Int =
                        intent.getIntExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip.CALL_STATE", -1)
                    log.i("Call state changed: " + PJSUA.callStateToString(stateInt))
                    callStateNotifier!!.softphoneCallStateChange(stateInt)
                }
            }
        }

    companion object {
        /**
         * A single logger in the companion object is shared by every controller instance and by
         * the receivers.
         */
        private val log: Logger = Logger(NotificationController::class.java)
    }
}
