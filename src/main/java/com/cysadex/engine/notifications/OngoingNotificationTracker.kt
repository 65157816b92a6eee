package com.cysadex.engine.notifications

import android.app.KeyguardManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.MaxMultiBroadcastReceiver
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.settings.frontend.VoWiFiHelper

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Tracks the state of ongoing notifications (e.g. an ongoing for potential
 * connectivity issues) and triggers refreshes as necessary
 */
class OngoingNotificationTracker(context: EngineContext) : AbstractNotificationTracker(context),
        KoinComponent {

    private val brandingUtils: BrandingUtils by inject()

    /** A list of all current error cases (network, errors, password, etc) */
    private val errorCases: Array<MailboxSticky>

    /*
     * Priority used when creating the ongoing notification. We set a
     * different priority on versions of android where notification channels
     * aren't used as we can't set different importance levels at different
     * times. The default priority will be used for versions that do.
     */
    private var ongoingNotificationPriority: Int = Notification.PRIORITY_DEFAULT

    /*
     * Only change the priority when we are running on a build version where
     * notification channels aren't used as we can't set different importance
     * levels at different times on versions that use them.
     */
    private val buildVersionUpdateNotificationPriority: Boolean = !NotificationChannelManager.useNotificationChannels()

    /**
     * Listens for Android Phone Lock, when the screen locks/unlocks, the screen is turned off/on,
     * etc.
     * These events will set the ongoing notification priority.
     */
    private val notificationUpdateReceiver = object : MaxMultiBroadcastReceiver() {
        // Both screen and user-switch events are included because any of them can change whether
        // the keyguard is showing.
        override fun getIntentFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            filter.addAction(Intent.ACTION_USER_BACKGROUND)
            filter.addAction(Intent.ACTION_USER_FOREGROUND)
            return filter
        }

        override fun onReceive(receivedContext: Context, intent: Intent?) {

            // This is also checked here as a guard, even though the receiver is only registered
            // when the flag is set.
            if (buildVersionUpdateNotificationPriority) {

                // The new priority comes from the current keyguard state, not from which action
                // arrived. The action is only logged, so every action in the filter is handled the
                // same way.
                val action = intent!!.action
                val keyguardManager =
                        ContextCompat.getSystemService(receivedContext, KeyguardManager::class.java)!!
                val prevPriority = ongoingNotificationPriority
                if (keyguardManager.isKeyguardLocked) {
                    log.i("Change ongoing notification priority to min (action $action)")
                    ongoingNotificationPriority = Notification.PRIORITY_MIN
                } else {
                    log.i("Change ongoing notification priority to default (action $action)")
                    ongoingNotificationPriority = Notification.PRIORITY_DEFAULT
                }

                // Re-evaluate only on an actual change. Repeated screen on/off events with the
                // same lock state then trigger no extra evaluations.
                if (prevPriority != ongoingNotificationPriority) {
                    // The ongoing notification priority has changed, we need to re-trigger notification evaluation
                    context.notificationController.evaluateNotifications(this@OngoingNotificationTracker)
                }
            }
        }
    }

    init {
        // The array order is the priority order: evaluate() uses the first case whose triggered
        // entry yields a notification, and updateMailboxId() walks the same list.
        errorCases = arrayOf(
                NetworkStatusIntent.get(),
                ErrorsIntent.get(),
                PasswordIntent.get(),
                SoftphoneStatusIntent.get(),
                SecurityEmailIntent.get(),
                FullIntent.get(),
                InitIntent.get(),
                CallManagerStatusIntent.get())

        // The receiver is registered only where priority can vary at runtime. Where channels are
        // used, the priority stays at the default.
        if (buildVersionUpdateNotificationPriority) {
            notificationUpdateReceiver.register(context)
        }
    }

    /**
     * Evaluate for ongoing notifications.
     * Follows the following rules:
     *  If there is one or more error cases with an associated instance of
     *      MailboxSticky, send notification from the first one that yields one;
     *  If no error cases but we are using the softphone then send notification
     *      to reflect the registration state
     *  Otherwise don't send a notification
     */
    override fun evaluate() {
        log.d("evaluate")

        var notification: Notification? = null
        var sendNotification = false

        // For VoWiFi-only clients, the ongoing notification is suppressed until VoWiFi is enabled
        // and OTP authentication has completed. When suppressed, no error case is checked.
        if (brandingUtils.isVoWiFiOnlyClient) {
            val isVoWiFiEnabled = VoWiFiHelper.isVoWiFiEnabled
            val isOTPAuthenticationComplete = Constants.getBoolean("otpAuthComplete", false)

            // Only surface this notification if necessary.
            if (!isVoWiFiEnabled || !isOTPAuthenticationComplete) {
                log.d(
                    "Don't show persistent notification. " +
                            "VoWifi enabled? $isVoWiFiEnabled, " +
                            "OTP authentication complete? $isOTPAuthenticationComplete"
                )
                this.sendNotification = false
                return
            }
        }

        for (mailbox in errorCases) {
            // Get the triggered entry for this error case, if any
            val entry = mailbox.triggered()
            // An entry can be triggered and still return no notification, for example a
            // user-driven password entry. The loop then moves on to the next case instead of
            // stopping.
            if (entry != null) {
                log.d("Got an error condition")
                notification = entry.toNotification(context)
                if (notification != null) {
                    // This error case requires a notification to be sent
                    break
                }
            }
        }

        // No error cases currently send notifications. If softphone use is
        // allowed, check whether we need to send a notification due to
        // registration state
        if (notification == null && brandingUtils.isSoftphoneAllowed()) {
            log.d("No error conditions require notification")
            val softphoneEntry = SoftphoneStatusIntent.get().triggered()
            if (softphoneEntry is SoftphoneStatusIntent.SoftphoneStatusMailbox) {
                log.d("Use notification from SIP reg state")
                notification = softphoneEntry.toNotification(context, true)
            }
        }

        // Setup the current notification's priority
        notification?.run {
            // The priority is applied to whichever notification won, so an error case and the
            // softphone fallback both follow the lock state.
            if (buildVersionUpdateNotificationPriority) {
                priority = ongoingNotificationPriority
            }
        }

        this.notification = notification

        // Whether to send is derived from the stored notification, so a null result from every
        // source clears the send flag.
        if (this.notification != null) {
            sendNotification = true
        }
        this.sendNotification = sendNotification
    }

    override val id: NotificationID get() {
        return NotificationID.ONGOING
    }

    /**
     * Accept a new mailbox ID and pass it on to each of the error case
     * notification tools.
     */
    override fun updateMailboxId(oldId: Long, newId: Long) {
        // Every case gets the new id, so none of them keeps an entry under the old one.
        for (mailbox in errorCases) {
            mailbox.updateMailboxId(oldId, newId)
        }
    }

    companion object {
        private val log = Logger(OngoingNotificationTracker::class.java)
    }
}
