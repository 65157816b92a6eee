/*
 * Sets up process-wide state when the application starts. Koin is started first, then logging,
 * foreground tracking, analytics, emergency calling, preference defaults and the cookie handler,
 * followed by the SIP and IM services, the AppService binding and the broadcast receivers. The
 * companion holds engine interfaces that are filled in only when the AppService binding connects
 * and are cleared on disconnect, so callers must handle null. When isUnitTest is true, onCreate
 * skips the startup log dump, preference defaults, service starts and receiver registration.
 */
package com.cysadex.global

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.avatar.AbstractContactImageLoader
import com.cysadex.call.EmergencyCallUtils
import com.cysadex.call.RingToneInstaller
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ErrorReport
import com.cysadex.common.ForegroundTracker
import com.cysadex.common.Intents
import com.cysadex.common.Utils
import com.cysadex.common.frontend.AppReceivers
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.AppService
import com.cysadex.engine.EngineContextInterface
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.MessageListInterface
import com.cysadex.engine.SessionInterface
import com.cysadex.global.frontend.AppBadger
import com.cysadex.im.frontend.IMHelper
import com.cysadex.koin.appModule
import com.cysadex.log.Logger
import com.cysadex.log.LoggerTracker
import com.cysadex.meeting.MeetingSdk
import com.cysadex.pps.SipStore
import com.cysadex.settings.Overrides
import com.cysadex.settings.frontend.OverridesPrefActivity
import com.cysadex.util.InvalidSimHelper

import java.net.CookieHandler
import java.net.CookieManager

import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

open class App : MultiDexApplication(), KoinComponent {
    companion object {
        /**
         * Assigned at the start of onCreate; as a lateinit, reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var context: Context
            private set

        /**
         * Null until onServiceConnected runs, which happens asynchronously after onCreate returns.
         * It is reset to null if the service disconnects.
         */
        @JvmStatic
        var accountInterface: AccountManagementInterface? = null

        @JvmStatic
        var engineContextInterface: EngineContextInterface? = null

        @JvmStatic
        var sessionInterface: SessionInterface? = null
            internal set

        @JvmStatic
        var messageListInterface: MessageListInterface? = null
            internal set

        private val log = Logger(App::class.java)
    }

    /**
     * A subclass must set this before onCreate reaches its checks for the skips to apply.
     */
    protected var isUnitTest = false
    private lateinit var appBadger: AppBadger

    override fun onCreate() {
        super.onCreate()
        log.lifecycle("App created")
        context = applicationContext
        // Read before setDefaults writes default preferences, and applied to the logger only
        // later.
        val debugLogEnabled = Overrides.UPGRADE_DEBUG_LOGS.isEnabled()
        // Must run before any getKoin().get() call, including the ones in startSipService.
        startKoin {
            androidContext(this@App)
            modules(listOf(appModule))
        }
        if (!isUnitTest) {
            dumpStartupLogs()
        }
        // The result is discarded; the access only forces the instance to exist at startup.
        LoggerTracker.instance
        val foregroundTracker: ForegroundTracker = getKoin().get()
        val lifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()
        // Observing ProcessLifecycleOwner gives app-wide foreground and background events instead
        // of per-activity ones.
        lifecycleOwner.lifecycle.addObserver(foregroundTracker)
        AnalyticsAgent.onAppStart(context)
        EmergencyCallUtils.init(context)
        if (!isUnitTest) {
            OverridesPrefActivity.setDefaults(context)
        }
        Logger.setUpgradeDebugLogsFromPrefs(debugLogEnabled)
        // Installs an in-memory cookie store that URLConnection-based HTTP calls in this process
        // share.
        CookieHandler.setDefault(CookieManager())
        if (!isUnitTest) {
            startSipService()
            startIMService()
            RingToneInstaller.checkInstalled(context)
            startAppService()
        }
        if (!isUnitTest) {
            if (IMHelper.isEnabled) {
                AppReceivers.toggleEnableSendAttachmentIntents(context, true)
            }
            AppReceivers.enableNetworkBroadcastReceiver()
            AppReceivers.enableRemoteControlReceiver()
            // Enabled when any one of VoIP, native voice or IM is allowed; otherwise it is
            // explicitly disabled.
            AppReceivers.toggleEnableMiscBroadcastReceiver(
                Utils.isAccountVoipAllowed() || Utils.isNativeVoiceAllowed() || IMHelper.isEnabled
            )
            AppReceivers.enableCellCallStateBroadcastReceiver()
        }
        appBadger = AppBadger(this)

        MeetingSdk.getInstance().initialize(this)
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices.
     */
    override fun onTerminate() {
        appBadger.onDestroy()
        AbstractContactImageLoader.stopThread()
        stopKoin()
        super.onTerminate()
        log.lifecycle("App terminated")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so secondary dex files load before onCreate touches classes
        // stored in them.
        MultiDex.install(this)
    }

    private fun dumpStartupLogs() {
        // Runs at minimum priority off the main thread. The catch stops a failure from becoming an
        // uncaught exception that would kill the process.
        val startupLogsThread: Thread = object : Thread("App Startup Log Thread") {
            override fun run() {
                try {
                    ErrorReport.writeStartupLog(context)
                } catch (e: Throwable) {
                    log.exception("Failed to dump startup logs: ", e)
                }
            }
        }
        startupLogsThread.priority = Thread.MIN_PRIORITY
        startupLogsThread.start()
    }

    /**
     * Bind to the AppService, but don't start it.
     */
    private fun startAppService() {
        val conn: ServiceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                accountInterface = null
                messageListInterface = null
                sessionInterface = null
                engineContextInterface = null
                log.i("App disconnected from AppService")
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Only a LocalBinderInterface, meaning an in-process binder, is accepted; any
                // other binder leaves all interfaces null.
                if (service is LocalBinderInterface) {
                    accountInterface = service.accountInterface
                    messageListInterface = service.messageListInterface
                    sessionInterface = service.sessionInterface
                    engineContextInterface = service.engineContextInterface
                    // Enqueued again on every connection, including reconnects after a disconnect.
                    InvalidSimHelper.enqueueDefaultInvalidSimWorker()
                    log.i("App connected to AppService")
                } else {
                    log.d("Received $service instead of a LocalBinder")
                }
            }
        }
        // BIND_AUTO_CREATE creates the service for as long as the binding exists. A false return
        // means no connection callbacks will come, so the interfaces stay null.
        if (!bindService(Intent(context, AppService::class.java), conn, BIND_AUTO_CREATE)) {
            log.e("Failed to bind to AppService")
        }
    }

    private fun startSipService() {
        val brandingUtils: BrandingUtils = getKoin().get()
        // Short-circuit evaluation means SipStore is resolved only when softphone use is allowed.
        if (brandingUtils.isSoftphoneAllowed() && getKoin().get<SipStore>().shouldRegister()) {
            /** Start the AppService to Register SIP */
            log.i("Register with SIP service")
            // On API 26 and above, the started service must call startForeground within a few
            // seconds. On older versions, ContextCompat falls back to startService.
            ContextCompat.startForegroundService(
                context,
                Intent(this, AppService::class.java)
                    .setAction(Intents.ACTION_REGISTER)
            )
        }
    }

    private fun startIMService() {
        if (IMHelper.isEnabled) {
            try {
                // Exceptions are caught so that an IM failure does not stop the ringtone check and
                // the AppService binding that follow.
                IMHelper.maybeStartIMService(context)
            } catch (e: Exception) {
                log.exception("Exception while starting AppService", e)
            }
        }
    }
}
