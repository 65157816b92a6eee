package com.cysadex.engine.notifications

import android.app.Notification
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.analytics.AnalyticsUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.EngineContext
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger
import com.cysadex.network.NetworkRepository

/**
 * Issues with the client.
 *
 * Reasons for error:
 * - EAS connection is having problems
 * - XMPP connection is having problems
 * - Registration problems with CFS (can't get messages from voicemail server)
 * - The server has rejected one of our requests because the app is out of date
 * - A captive portal is preventing us from getting to the server
 * - The app has crashed
 *
 */
class ErrorsIntent : MailboxSticky() {
    companion object {
        private val log = Logger(ErrorsIntent::class.java)

        private var _instance: ErrorsIntent? = null

        private const val SIGNIFICANT_THRESHOLD = 3

        @JvmStatic
        @Synchronized fun get(): ErrorsIntent {
            if (_instance == null) {
                _instance = ErrorsIntent()
            }
            return _instance!!
        }
    }

    /**
     * Resolved lazily from the Koin root scope on first use.
     */
    private val networkRepository by getKoin().inject<NetworkRepository>()

    inner class ErrorsMailbox(aMailboxId: Long, aMailboxNumber: String) : Entry(aMailboxId, aMailboxNumber) {
        /**
         * Whether the server has told us that the app is out of date
         */
        var appOutOfDate = false

        /**
         * Whether the app has crashed
         */
        var appError = false

        /**
         * The crash ID if the app has crashed
         */
        var appErrorId = 0

        /**
         * Whether EAS is experiencing problems
         */
        var numberEASErrors = 0

        /**
         * Whether CFS is experiencing problems
         */
        var registrationError = false

        /**
        * Whether there is an XMPP failure
        */
        var chatError = false

        /**
         * Whether there is a captive portal present
         */
        var captivePortal = false

        /**
         * Connection errors only count while the network is connected.
         *
         * @return Whether there is an error that we need to tell the user about
         */
        fun isError(): Boolean {
            // App error is higher priority
            val isHighErrorPriority = appOutOfDate || appError
            // isEasError takes the outer monitor itself. JVM monitors are reentrant, so calling
            // this from the synchronized toNotification or clearError does not block.
            val isThirdPartyError = registrationError || captivePortal || chatError || isEasError

            // But only count it if the user has network
            val isConnected = networkRepository.isConnected()
            // Crash and out-of-date errors always count. Connection errors count only while
            // online. For example, registrationError with no network gives false, so no
            // notification.
            val isError = isHighErrorPriority || (isThirdPartyError && isConnected)
            return isError
        }

        /**
         * @return an Id for identifying the crash on the server
         */
        val crashId: Int
            get() = synchronized(this@ErrorsIntent) {
                appErrorId
            }

        /**
         * Whether a crash has happened
         *
         * @return whether a crash has happened
         */
        val isAppError: Boolean
            get() = synchronized(this@ErrorsIntent) {
                appError
            }

        /**
         * The server has told us that our app is out of date
         *
         * @return True if the server has told us that our app is out of date
         */
        val isAppOutOfDate: Boolean
            get() = synchronized(this@ErrorsIntent) {
                appOutOfDate
            }

        /**
         * EAS connection isn't working
         *
         * @return Whether EAS has errors that we think are important for the user to know
         */
        val isEasError: Boolean
            get() = synchronized(this@ErrorsIntent) {
                // Becomes true on the third recorded EAS error. Errors one and two are tolerated
                // silently.
                numberEASErrors >= SIGNIFICANT_THRESHOLD
            }

        /**
         * Record an EAS error for this mailbox, up to a limit of 3
         *
         * @return whether the error count was increased
         */
        fun increaseEASErrors(): Boolean {
            // Capped at 3. Errors one to three return true and each re-sends the sticky. The
            // fourth and later return false, so repeated failures don't rebroadcast.
            if (numberEASErrors < 3) {
                ++numberEASErrors
                return true
            }
            return false
        }

        /**
         * Some action has been requested by the user.  Check whether there is a connection issue
         *
         * @param requiresCFS Whether the action is reliant on a working connection to CFS
         * @return The message Id to tell the user
         */
        fun getMsgId(requiresCFS: Boolean): Int {
            synchronized(this@ErrorsIntent) {
                // Having no network at all outranks any per-service error.
                if (networkRepository.isNotConnected()) {
                    log.d("No network when user requested action")
                    return R.string.ERROR_NETWORK_ERROR
                } else if (requiresCFS && registrationError) {
                    log.d("Asked to use CFS but don't have")
                    return R.string.notification_toast
                } else if (!requiresCFS && isEasError) {
                    log.d("Asked to use EAS but don't have")
                    return R.string.notification_toast
                }
                // -1 means there is nothing to tell the user.
                return -1
            }
        }

        /**
         * Return a notification that can alert the user to one or more errors
         *
         * These either refer to an error that is present if the user has Internet access
         * - EAS not working
         * - CFS not working
         * - XMPP not working
         * - captive portal
         * or an error that we are certain of
         * - server refused because app out of date
         * - app crashed
         *
         * @return Notification to show, or null if there is no error
         */
        override fun toNotification(context: EngineContext): Notification? {
            synchronized(this@ErrorsIntent) {
                log.d("toNotification")

                var aNotify: Notification? = null
                if (isError()) {
                    log.d("There is an error")

                    // Default to our services
                    var intentTab: TabEnum? = TabEnum.CONTACTS

                    // An app error opens no tab
                    if (appError) {
                        intentTab = null
                    }

                    // The tab is CONTACTS unless an app error is set, even when another branch
                    // below wins.
                    var anIntent: Intent? = buildIntent(context, tabToShow = intentTab, tabToFocus = null, mailboxId = mailboxId)

                    val aBrand = context.getString(R.string.BRAND_NAME)

                    // Default to the server error
                    val anErrorTitle = context.getString(R.string.notification_title_error, aBrand)
                    var aTitle: String = anErrorTitle
                    var aTicker: String? = anErrorTitle
                    var aBody: String = context.getString(R.string.notification_body_server)
                    var aColour: Int = R.drawable.notify_icon_issue

                    // Branch order sets the priority: captive portal, out of date, crash, CFS with
                    // EAS, CFS, chat, then EAS. Only the first matching flag shapes the message.
                    if (captivePortal) {
                        // Captive portal will stop both EAS and CFS connecting; make sure we have a tailored message
                        log.d("Building captive portal notification")
                        aTitle = context.getString(R.string.notification_title_captive_portal)
                        // Captive portal, CFS and chat notifications have no ticker. The others
                        // reuse the title as ticker.
                        aTicker = null
                        aBody = context.getString(R.string.notification_text_captive_portal)

                        anIntent!!.putExtra("captive_portal", true)
                    } else if (appOutOfDate) {
                        // The server told us that we are out of date, upgrade
                        log.d("App is out of date")
                        aTitle = context.getString(R.string.notification_title_upgrade, aBrand)
                        aTicker = aTitle
                        aBody = context.getString(R.string.notification_body_upgrade)
                        // An out-of-date notification carries no intent, so tapping it opens
                        // nothing.
                        anIntent = null
                        aColour = R.drawable.notify_icon_error
                    } else if (appError) {
                        log.d("App has crashed")
                        aBody = context.getString(R.string.notification_body_internal)
                        aColour = R.drawable.notify_icon_error
                    } else if (registrationError && numberEASErrors >= SIGNIFICANT_THRESHOLD) {
                        log.d("Both EAS and CFS are in trouble")
                        anIntent!!.putExtra("error_message_id", R.string.error_dialog_both)
                    } else if (registrationError) {
                        log.d("No CFS connection")
                        aTicker = null
                        anIntent!!.putExtra("error_message_id", R.string.error_dialog_cfs)
                    } else if (chatError) {
                        log.d("No XMPP connection")
                        aTicker = null
                        anIntent!!.putExtra("error_message_id", R.string.error_dialog_chat)
                    } else {
                        // isError() is true and no other flag is set here, so the only possible
                        // cause is isEasError with the network connected.
                        log.d("No EAS connection")
                        anIntent!!.putExtra("error_message_id", R.string.error_dialog_eas)
                    }

                    // Always ongoing, so the user cannot swipe it away while the error stands.
                    aNotify = buildNotification(context, aBody, aTitle, aTicker, aColour, ongoing = true, intent = anIntent, clearAction = null, mailboxId = mailboxId)
                }
                return aNotify
            }
        }

        override fun toString(): String {
            synchronized(this@ErrorsIntent) {
                return "${super.toString()} num EAS errors $numberEASErrors, reg error $registrationError, app error $appError, app error id $appErrorId, app out of date $appOutOfDate, captive portal $captivePortal, chat $chatError"
            }
        }
    }

    private fun getOrCreateCurrentMailbox(mailboxId: Long, mailboxNumber: String): ErrorsMailbox {
        // Reuses the current sticky entry whenever it is an ErrorsMailbox, even if its id differs
        // from mailboxId. Otherwise a new entry is built, which only the caller's sendSticky
        // publishes.
        return triggered() as? ErrorsMailbox ?: ErrorsMailbox(mailboxId, mailboxNumber)
    }

    /**
     * Note that there has been an error trying to connect to EAS
     */
    fun raiseEASError(context: Context, mailboxId: Long, mailboxNumber: String, cause: Throwable) {
        // The Throwable overload logs a full exception. The String overload below only logs a
        // warning. Both then count the error the same way.
        log.exception("raiseEASError", cause)

        raiseEASErrorInner(context, mailboxId, mailboxNumber)
    }

    fun raiseEASError(context: Context, mailboxId: Long, mailboxNumber: String, cause: String) {
        log.w("raiseEASError: ", cause)

        raiseEASErrorInner(context, mailboxId, mailboxNumber)
    }

    @Synchronized
    private fun raiseEASErrorInner(context: Context, mailboxId: Long, mailboxNumber: String) {
        log.d("raiseEASErrorInner")

        val aMailbox = getOrCreateCurrentMailbox(mailboxId, mailboxNumber)

        // Only send while the error count is still rising
        if (aMailbox.increaseEASErrors()) {
            sendSticky(context, aMailbox)
        }
    }

    /**
     * Note that there has been an error registering with CFS (probably unable to get messages)
     */
    @Synchronized
    fun raiseRegistrationError(context: Context, mailboxId: Long, mailboxNumber: String) {
        log.d("raiseRegistrationError")

        val aMailbox = getOrCreateCurrentMailbox(mailboxId, mailboxNumber)
        // Each raise method sends only when its flag flips from false to true, so repeated raises
        // cause no extra broadcasts.
        if (!aMailbox.registrationError) {
            aMailbox.registrationError = true
            sendSticky(context, aMailbox)
        }
    }

    /**
     * Note down that we spotted a captive portal
     */
    @Synchronized
    fun raiseCaptivePortal(context: Context, mailboxId: Long, mailboxNumber: String) {
        log.d("raiseCaptivePortal")
        val aMailbox = getOrCreateCurrentMailbox(mailboxId, mailboxNumber)
        if (!aMailbox.captivePortal) {
            aMailbox.captivePortal = true
            sendSticky(context, aMailbox)
        }
    }

    /**
     * Note that there has been an error trying to connect to XMPP
     */
    @Synchronized
    fun raiseChatError(context: Context, mailboxId: Long, mailboxNumber: String) {
        log.d("raiseChatError")

        val aMailbox = getOrCreateCurrentMailbox(mailboxId, mailboxNumber)

        if (!aMailbox.chatError) {
            aMailbox.chatError = true
            sendSticky(context, aMailbox)
        }
    }

    /**
     * Note down that our app is out of date
     */
    @Synchronized
    fun raiseOutOfDateError(context: Context, mailboxId: Long, mailboxNumber: String) {
        log.d("raiseOutOfDateError")
        val aMailbox = getOrCreateCurrentMailbox(mailboxId, mailboxNumber)
        if (!aMailbox.appOutOfDate) {
            aMailbox.appOutOfDate = true
            sendSticky(context, aMailbox)
        }
    }

    /**
     * Something has broken on the backround/UI thread
     */
    @Synchronized
    fun raiseAppError(context: Context, mailboxId: Long, mailboxNumber: String, reason: Throwable) {
        log.d("raiseAppError")
        val mailbox = getOrCreateCurrentMailbox(mailboxId, mailboxNumber)
        // Only the first crash is recorded. Its id and the analytics report stand until
        // clearAppError runs.
        if (!mailbox.appError) {
            mailbox.appError = true
            mailbox.appErrorId = AnalyticsUtils.calcErrorId(reason)
            // Record that with our analytics provider
            AnalyticsAgent.onAppCrash(reason, true)
            sendSticky(context, mailbox)
        }
    }

    /**
     * Clear any EAS errors for the mailbox
     */
    fun clearEASError(context: Context, mailboxId: Long) {
        log.d("clearEASError")

        // Clear the error
        clearError(
            context,
            mailboxId,
            clearEAS = true,
            clearCFS = false,
            clearApp = false,
            clearCaptive = false,
            clearChat = false)
    }

    /**
     * Clear any CFS errors for the mailbox
     */
    fun clearCFSError(context: Context, mailboxId: Long) {
        log.d("clearCFSError")

        // Clear the error
        clearError(
            context,
            mailboxId,
            clearEAS = false,
            clearCFS = true,
            clearApp = false,
            clearCaptive = false,
            clearChat = false)
    }

    /**
     * The captive portal is no longer a problem
     */
    fun clearCaptivePortal(context: Context, mailboxId: Long) {
        log.d("clearCaptivePortal")

        // Clear the error
        clearError(
            context,
            mailboxId,
            clearEAS = false,
            clearCFS = false,
            clearApp = false,
            clearCaptive = true,
            clearChat = false)
    }

    /**
     * The app isn't crashing
     */
    fun clearAppError(context: Context, mailboxId: Long) {
        log.d("clearAppError")

        // Clear the error
        clearError(
            context,
            mailboxId,
            clearEAS = false,
            clearCFS = false,
            clearApp = true,
            clearCaptive = false,
            clearChat = false)
    }

    /**
     * The XMPP connection is fine
     */
    fun clearChatError(context: Context, mailboxId: Long) {
        log.d("clearChatError")

        // Clear the error
        clearError(
            context,
            mailboxId,
            clearEAS = false,
            clearCFS = false,
            clearApp = false,
            clearCaptive = false,
            clearChat = true)
    }

    @Synchronized
    private fun clearError(context: Context, mailboxId: Long, clearEAS: Boolean, clearCFS: Boolean, clearApp: Boolean, clearCaptive: Boolean, clearChat: Boolean) {
        // With no current sticky entry there is nothing to clear, and nothing is sent.
        val aMailbox = triggered() as? ErrorsMailbox

        if (aMailbox != null) {
            var somethingToClear = false

            // Switch off the errors to clear in the mailbox.  Highlight if there was an error to clear
            if (clearEAS) {
                // Remember that we need to refresh if this is the case
                somethingToClear = aMailbox.appOutOfDate || aMailbox.numberEASErrors != 0

                aMailbox.appOutOfDate = false
                aMailbox.numberEASErrors = 0
            }

            if (clearCFS) {
                // Clearing CFS also clears captivePortal, since a working CFS registration implies
                // no portal is blocking.
                somethingToClear = somethingToClear || aMailbox.registrationError || aMailbox.captivePortal

                aMailbox.registrationError = false
                aMailbox.captivePortal = false
            }

            if (clearApp) {
                somethingToClear = somethingToClear || aMailbox.appError

                aMailbox.appError = false
                // Reset to -1, not the initial 0.
                aMailbox.appErrorId = -1
            }

            if (clearCaptive) {
                somethingToClear = somethingToClear || aMailbox.captivePortal

                aMailbox.captivePortal = false
            }

            if (clearChat) {
                somethingToClear = somethingToClear || aMailbox.chatError

                aMailbox.chatError = false
            }

            // If there is an error left, let listeners know.  Otherwise, tell the client and remove from sticky broadcasts
            if (somethingToClear) {
                // When some other error remains, the sticky is re-sent with the reduced flags so
                // the notification is rebuilt.
                if (aMailbox.isError()) {
                    sendSticky(context, aMailbox)
                } else {
                    // Listeners first receive the now error-free state, and only then is the
                    // sticky dropped. Reversing these would let listeners miss the recovery.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(aMailbox.toIntent())
                    clear(context, mailboxId)
                }
            }
        }
    }
}
