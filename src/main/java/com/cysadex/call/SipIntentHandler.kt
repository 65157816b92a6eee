/*
 * Routes intents to the SipManager on the SIP looper, since the IntentHandler base is built with
 * context.sipLooper. For each intent it reads context.sipManager and creates one through the
 * engine context only for a CommPortal login or when a CommPortal username is already stored;
 * otherwise it logs and drops the intent. It then maps the action to one SipManager call, with a
 * few actions sharing a call or passing a different flag. Actions with no branch, including a null
 * action, are ignored.
 */
package com.cysadex.call

import android.content.Intent
import android.net.ConnectivityManager
import com.cysadex.common.IntentHandler
import com.cysadex.common.Intents
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Handles SIP intents on the SIP looper by passing them on to the SipManager.
 */
class SipIntentHandler(private val context: EngineContext) : IntentHandler(context.sipLooper), KoinComponent {
    /**
     * Injected lazily through Koin, so the store is resolved on first use, which only happens when
     * no SipManager exists yet.
     */
    private val sipStore: SipStore by inject()

    override fun onHandleIntent(intent: Intent, startId: Int) {
        // The action can be null; if a CommPortal username is stored, a null action still causes a
        // SipManager to be created before reaching the empty else branch.
        var action: String? = intent.action
        log.i("Intent with action " + action)

        // Create the SipManager if we don't have one and we're sending relevant intents
        var sipManager = context.sipManager
        if (sipManager == null) {
            log.i("onHandleIntent: when no SipManager: " + intent)

            // Only do this on login, or if we already know the CommPortal user.
            if (Intents.ACTION_CP_LOGGED_IN == action || null != sipStore.getCPUsername()) {
                // Either condition is enough: a login intent creates the manager even before a
                // username is stored, and once a username is stored any action, including
                // unrelated ones, creates it.
                log.i("Create a new SipManager")
                sipManager = context.createSipManager()
            }
        }

        // Still null here only when creation was skipped, so the intent is discarded rather than
        // queued and is not retried.
        if (sipManager == null) {
            log.w("Throw away intent with action " + action + " since no SipManager")
            return
        }

        // Delegate intent handling to the SipManager
        when (action) {
            Intents.ACTION_BROADCAST_VOIP_CALL_STATE -> {
                sipManager.onCallState(intent)
            }
            Intents.ACTION_BROADCAST_MEDIA_STATE -> {
                sipManager.onMediaState(intent)
            }
            Intents.ACTION_BROADCAST_REG_STATE -> {
                sipManager.onRegState(intent)
            }
            Intents.ACTION_CALL -> {
                sipManager.makeCall(intent)
            }
            Intents.ACTION_ANSWER_CALL -> {
                // Notification taps are logged before the answer is handled; ACTION_RETURN_TO_CALL
                // does the same.
                log.logUserClickedNotification(intent)
                sipManager.onAnswerCall(intent)
            }
            Intents.ACTION_MUTE_CALL -> {
                sipManager.onMute(intent)
            }
            Intents.ACTION_SWITCH_CALL -> {
                sipManager.onSwitchToCall(intent)
            }
            Intents.ACTION_HANGUP -> {
                sipManager.onHangup(intent)
            }
            Intents.ACTION_CONTINUE_POSTDIAL -> {
                sipManager.onContinuePostDial(intent)
            }
            Intents.ACTION_BACKGROUND_CALL -> {
                sipManager.onBackgroundCall(intent)
            }
            Intents.ACTION_CP_LOGGED_IN -> {
                sipManager.onCommPortalLogin(intent)
            }
            Intents.ACTION_REJECT -> {
                sipManager.onReject(intent)
            }
            Intents.ACTION_RETURN_TO_CALL -> {
                log.logUserClickedNotification(intent)
                sipManager.onReturnToCall(intent)
            }
            Intents.ACTION_FOREGROUND_CALL -> {
                sipManager.onForegroundCall(intent)
            }
            Intents.ACTION_CALL_HOLD -> {
                sipManager.onCallHold(intent)
            }
            Intents.ACTION_MERGE_CALLS -> {
                sipManager.onMergeCalls(intent)
            }
            Intents.ACTION_ATTENDED_CALL_TRANSFER -> {
                sipManager.onAttendedCallTransfer(intent)
            }
            Intents.ACTION_HANGUP_ALL_CALLS -> {
                sipManager.onHangupAllCalls()
            }
            Intents.ACTION_RESOLVE_CALLS -> {
                sipManager.onResolveCalls(intent)
            }
            Intents.ACTION_REGISTER -> {
                log.i("Intent to Register")
                // RegistrationTimer sets this extra to tell an immediate retry, an alarm callback
                // and the backup delayed start command apart, and here it only affects logging.
                // Intents from elsewhere may lack it, hence the null check.
                var logMessage: String? = intent.getStringExtra("registration_log")
                if (logMessage != null) {
                    log.i("Register due to: $logMessage")
                }
                sipManager.onRegisterRequest(0)
            }
            Intents.ACTION_UNREGISTER -> {
                sipManager.onUnregisterRequest(false)
            }
            Intents.ACTION_GET_PPS_CONFIG -> {
                log.i("Intent to get PPS config")
                sipManager.onGetPPSConfig()
            }
            // Kicking registration is handled exactly like the user becoming present.
            Intents.ACTION_KICK_REGISTER ->
                sipManager.onUserPresent()
            Intent.ACTION_USER_PRESENT -> {
                sipManager.onUserPresent()
            }
            Intents.ACTION_ACCOUNT_REMOVED -> {
                sipManager.onAccountRemoved(intent)
            }
            Intents.ACTION_BROADCAST_INCOMING_VOIP_CALL -> {
                sipManager.onIncomingCall(intent)
            }
            // Same call as ACTION_UNREGISTER, but with the flag set to true instead of false.
            Intents.ACTION_UNREGISTER_AND_CLEAR_PPS_DATA -> {
                // Unregister and clear the PPS data.
                sipManager.onUnregisterRequest(true)
            }
            Intents.ACTION_USER_NOT_PRESENT -> {
                sipManager.onUserNotPresent()
            }
            Intents.ACTION_BROADCAST_TRANS_CONNECECTED -> {
                sipManager.onTransportConnected(intent)
            }
            Intents.ACTION_BROADCAST_TRANS_FAIL -> {
                sipManager.onTransportFailed()
            }
            Intent.ACTION_MEDIA_BUTTON -> {
                sipManager.onMediaButton(intent)
            }
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                sipManager.onConnectivityChange()
            }
            "android.provider.action.DEFAULT_SMS_PACKAGE_CHANGED",
            Intents.ACTION_TOGGLE_SMS_SIP_CAPABILITY -> {
                // Apply the current configuration and register again.
                sipManager.configure()

                // Runs after configure so the new registration request follows the freshly applied
                // configuration; both the platform default-SMS-change broadcast and the SMS SIP
                // toggle take this path.
                sipManager.onRegisterRequest(0)
            }
            else -> {
            }
        }
    }

    /**
     * One Logger is shared by every handler instance.
     */
    companion object {
        @JvmStatic
        private val log = Logger(SipIntentHandler::class.java)
    }
}
