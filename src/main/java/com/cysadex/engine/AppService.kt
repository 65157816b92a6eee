/*
 * Runs the engine as an Android service that owns an EngineContext, a mailbox database and intent
 * handlers for SIP, IM, meetings and overlays. onCreate builds these pieces in order. It opens
 * notification channels, arms a 15-minute wakeup alarm that restarts the service, enters the
 * foreground, opens the database and creates the handlers. onStartCommand enters the foreground
 * again, routes the intent by its action string to one or more handlers, then leaves the
 * foreground unless Utils says it must stay. onDestroy tears the shared context and database down,
 * and stopService cancels the alarm so the service is not revived.
 */
package com.cysadex.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Telephony
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cysadex.call.SipIntentHandler
import com.cysadex.common.BrandingUtils
import com.cysadex.common.MailboxId
import com.cysadex.common.Utils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.notifications.NotificationChannelManager
import com.cysadex.engine.notifications.NotificationID
import com.cysadex.global.frontend.SplashScreenActivity
import com.cysadex.im.AndroidSmackLogger
import com.cysadex.im.IMIntentHandler
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.log.LoggerTracker
import com.cysadex.meeting.MeetingIntentHandler
import com.cysadex.overlay.OverlayIntentHandler
import com.cysadex.permissions.PermissionsHelper
import com.cysadex.util.CloseableUtils

import org.jivesoftware.smack.log.LoggingFactory
import org.jivesoftware.smack.log.LoggingManager
import org.jivesoftware.smack.log.SmackLogger
import org.koin.core.component.KoinComponent

/**
 * Implements LoggingFactory so it can be passed to Smack's LoggingManager in onCreate;
 * KoinComponent supplies getKoin for the lazy BrandingUtils lookup.
 */
class AppService : Service(), LoggingFactory, KoinComponent {
    private val rootScope = getKoin()
    private val brandingUtils by lazy { rootScope.get<BrandingUtils> ()}
    /**
     * Stays null for VoWiFi-only clients, so every use goes through a safe call.
     */
    private var overlayIntentHandler: OverlayIntentHandler? = null
    /**
     * These lateinit fields are all assigned in onCreate; onBind, onStartCommand and onDestroy
     * assume onCreate already ran.
     */
    private lateinit var context: EngineContext
    private lateinit var binder: LocalBinderInterface
    private lateinit var imIntentHandler: IMIntentHandler
    private lateinit var sipIntentHandler: SipIntentHandler
    private lateinit var meetingIntentHandler: MeetingIntentHandler
    private lateinit var mailboxManager: MailboxManager
    private lateinit var db: MailboxDBAdapter

    private fun getEngineContext(): EngineContext {
        // A non-null testContext in the companion replaces the real context, so it must be set
        // before the service is created.
        return testContext ?: EngineContext(this)
    }

    override fun onBind(intent: Intent): IBinder {
        log.i("Service bound")
        // Every client gets the same LocalBinder built in onCreate.
        return binder
    }

    override fun onCreate() {
        log.i("Service created")

        super.onCreate()

        LoggerTracker.instance.onCreate()

        context = getEngineContext()

        // The binder must exist before forceLogOutIfPermissionsRevoked, which logs out through
        // binder.accountInterface.
        binder = LocalBinder(context)

        if (NotificationChannelManager.useNotificationChannels()) {
            // On Android Oreo+, notifications need to be put in a named notification channel.
            NotificationChannelManager.createDefaultChannels(context)
        }

        // Set a repeating timer every 15 minutes to kick the service as a safety net.
        // Remove any existing alarm - just in case this was previously started.
        val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)!!
        // Request code 0 with this explicit Intent matches the PendingIntent built in stopService,
        // which lets that method cancel this alarm.
        val pendingIntent = PendingIntent.getService(context, 0,
                Intent(context, AppService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        alarmManager.cancel(pendingIntent)
        // The first fire is 15 minutes from now, then roughly every 15 minutes, waking the device.
        // The delivered Intent has no action, so onStartCommand only re-enters and leaves the
        // foreground without routing anything.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent)

        // Runs before the database and handlers exist; if the notification controller gives no
        // ongoing notification yet, startForeground builds a fallback one.
        startForeground()

        db = context.db
        // Opened here and closed at the end of onDestroy.
        db.open()
        context.createContactMonitor()

        mailboxManager = context.mailboxManager
        mailboxManager.onCreate(context)

        context.createNotifications()

        // Explicitly configure SMACK to use our custom logger.
        LoggingManager.setLoggingFactory(this)

        // Handlers receive the fully built context, so they are created after the database,
        // mailbox manager and notifications.
        imIntentHandler = IMIntentHandler(context)
        sipIntentHandler = SipIntentHandler(context)
        meetingIntentHandler = MeetingIntentHandler(context)
        if (!brandingUtils.isVoWiFiOnlyClient) {
            overlayIntentHandler = OverlayIntentHandler(context)
        }

        // Runs last because it needs both the context and the binder.
        forceLogOutIfPermissionsRevoked()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log.intent("onStartCommand $flags $startId", intent)

        // The service is put in the foreground before routing, so it is in that state while the
        // handler takes the intent.
        startForeground()

        // Intents without an action, such as the alarm's, skip routing entirely.
        intent?.action?.let { action -> passIntentToHandler(intent, action, flags, startId) }

        // Leave the foreground state unless the service needs to stay there.
        if (!Utils.needServiceInForeground()) {
            log.i("Stop service running in the foreground")
            stopForeground()
        }

        // Don't have the system restart the service if it is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        log.i("Service destroyed")

        LoggerTracker.instance.onDestroy()

        super.onDestroy()
        // Handlers are torn down before the context and mailbox manager they depend on, and the
        // database is closed last.
        imIntentHandler.onDestroy()
        overlayIntentHandler?.onDestroy()
        context.onDestroy()
        mailboxManager.onDestroy()
        context.destroyContactMonitor()

        // Close the mailbox database.
        CloseableUtils.safeClose(db)
    }

    // LoggingFactory method
    override fun getLogger(clazz: Class<*>): SmackLogger {
        // Each class that asks Smack for a logger gets its own AndroidSmackLogger.
        return AndroidSmackLogger(clazz)
    }

    fun receiveIntent(intent: Intent) {
        log.i("Receive $intent")
        // Always passes startId 0 to the SIP handler, unlike the routed path, which forwards the
        // real startId.
        sipIntentHandler.send(intent, 0)
    }

    fun onDelayedStartCommand(intent: Intent?, startId: Int, delayMillis: Long) {
        if (intent != null) {
            log.i("onDelayedStartCommand with intent: ${intent.action} withDelay: $delayMillis")
            // A null intent is ignored rather than scheduled.
            sipIntentHandler.sendDelayed(intent, startId, delayMillis)
        }
    }

    fun cancelDelayedStartCommand(intent: Intent?) {
        if (intent != null) {
            sipIntentHandler.cancel(intent)
        }
    }

    private fun passIntentToHandler(intent: Intent, action: String, flags: Int, startId: Int) {
        // EXTRA_ANSWER_CALL_ID will contain a call ID.
        when {
            // Checked before the broader ".call" prefix below, otherwise answer requests would go
            // to the SIP handler. A missing extra passes -1 as the call ID.
            action.startsWith("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.ANSWER_CALL") -> {
                val callID = intent.getIntExtra("EXTRA_ANSWER_CALL_ID", -1)
                context.callManager!!.switchToCall(callID, false, true)
            }

            // Prefix matches mean any action beginning with these strings lands here, including
            // the UNREGISTER action tested below.
            action.startsWith("com.cysadex.cp.Cable_Bahamas_Ltd_5126.pjsip") ||
                    action.startsWith("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call") ||
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AccRemoved" == action ||
                    Intent.ACTION_MEDIA_BUTTON == action -> {
                sipIntentHandler.send(intent, startId)

                // VoWiFi-only clients shut the service down as soon as an unregister request comes through.
                if (brandingUtils.isVoWiFiOnlyClient &&
                        action == "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER") {
                    stopSelf()
                }
            }

            // Meeting actions go only to the meeting handler.
            action.startsWith("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting") -> meetingIntentHandler.send(intent, startId)

            // Connectivity changes and screen unlocks are sent to both the IM and SIP handlers.
            ConnectivityManager.CONNECTIVITY_ACTION == action ||
            Intent.ACTION_USER_PRESENT == action -> {
                imIntentHandler.send(intent, startId)
                sipIntentHandler.send(intent, startId)
            }

            // Messaging actions go to the IM handler only when messaging is enabled; otherwise they
            // fall through to the remaining checks.
            (action.startsWith("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im") ||
                    Telephony.Sms.Intents.SMS_DELIVER_ACTION == action ||
                    Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION == action ||
                    "android.intent.action.RESPOND_VIA_MESSAGE" == action ||
                    "com.klinker.android.messaging.MMS_SENT" == action) &&
                    IMHelper.isEnabled -> imIntentHandler.send(intent, startId)

            // Default SMS app changes and the SMS/SIP toggle go to the SIP handler even when
            // messaging is disabled.
            Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED == action ||
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.TOGGLE_SMS_SIP_CAPABILITY" == action -> sipIntentHandler.send(
                intent,
                startId
            )

            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.SYNC_ACCOUNT_MESSAGES_ACTION" == action -> handleSyncMessagesAction(intent)

            "contacts_permission_granted" == action -> context.registerContactsContentObservers()

            // For VoWiFi-only clients there is no overlay handler, so phone state changes are
            // dropped without logging.
            TelephonyManager.ACTION_PHONE_STATE_CHANGED == action -> overlayIntentHandler?.send(intent, startId)
            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT" == action -> imIntentHandler.send(intent, startId)

            else -> { // Run out of places to send it, just log it.
                log.e("Unhandled intent: $intent, flags: $flags, startId: $startId")
            }
        }
    }

    private fun handleSyncMessagesAction(intent: Intent) {
        // Throws if the extra is missing.
        val number = intent.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxNumber")!!
        log.d("handleSyncMessagesAction for account $number")
        val mailboxId = db.getMailboxId(number)
        // -1 means the database knows no mailbox for this number, and then nothing is kicked.
        if (mailboxId != -1L) {
            context.mailboxManager.kick(mailboxId, 1026L)
        }
    }

    /**
     * Logs the user out if one or more of the required permissions have been revoked.
     */
    private fun forceLogOutIfPermissionsRevoked() {
        val permissionsHelper = PermissionsHelper(context, null)
        val haveAllRequiredPermissions = permissionsHelper.haveAllRequiredPermissions()
        // -1 means no mailbox is currently stored, so there is nobody to log out.
        val mailboxToRemove = MailboxId.get()
        if (!haveAllRequiredPermissions && mailboxToRemove != -1L) {
            log.i("Logging the user out as they have revoked one or more permissions")
            // The notification is shown before the logout call runs.
            permissionsHelper.showLoggedOutNotification()
            binder.accountInterface.logoutAccount(
                mailboxToRemove,
                "Permissions Revoked"
            )
        }
    }

    private fun startForeground() {
        // Below Android O the service posts no foreground notification and simply runs in the
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The controller's ongoing notification is reused when available; otherwise a generic
            // one is built.
            var notification = context.notificationController?.getOngoingNotification()
            if (notification == null) {
                log.i("Generate persistent notification")

                // Attach an intent which will bring up our app when the user taps the notification.
                val appIntent = Intent(context, SplashScreenActivity::class.java)
                appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse and update
                // one PendingIntent.
                val pendingSwipeIntent = PendingIntent.getActivity(
                    context,
                    0,
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Posts to the "persistent_channel" channel id, which must already be registered
                // on Android O and later.
                notification = NotificationCompat.Builder(context, "persistent_channel")
                        .setSmallIcon(R.drawable.notify_icon_online_network_ok)
                        .setContentTitle(context.getString(R.string.notification_foreground_service_title))
                        .setContentText(context.getString(R.string.notification_foreground_service_text))
                        .setOngoing(true)
                        .setContentIntent(pendingSwipeIntent)
                        .build()
            }

            startForeground(NotificationID.ONGOING.ordinal, notification)
        }
    }

    private fun stopForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    companion object {
        /**
         * Read only by getEngineContext, so it affects only services created after it is set.
         */
        var testContext : EngineContext? = null
        private val log: Logger = Logger(AppService::class.java)

        // Need to stop alarm when killing or service will be restarted.
        fun stopService(context: Context) {
            // Remove our 15 minute alarm.
            val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)!!
            // This PendingIntent matches the one from onCreate (same request code and Intent), so
            // cancel removes that alarm.
            alarmManager.cancel(
                PendingIntent.getService(
                    context,
                    0,
                    Intent(context, AppService::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            // Stopping after cancelling keeps the alarm from starting the service again.
            context.stopService(Intent(context, AppService::class.java))
        }
    }
}
