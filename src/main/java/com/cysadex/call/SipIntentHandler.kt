package com.cysadex.call

import android.content.Intent
import android.net.ConnectivityManager
import com.cysadex.common.IntentHandler
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Handles SIP intents on the SIP looper by passing them on to the SipManager.
 */
class SipIntentHandler(private val context: EngineContext) : IntentHandler(context.sipLooper), KoinComponent {
    private val sipStore: SipStore by inject()

    /**
     * Runs on the SIP looper passed to IntentHandler, so every SipManager call below happens on
     * that thread.
     */
    override fun onHandleIntent(intent: Intent, startId: Int) {
        var action: String? = intent.action
        log.i("Intent with action " + action)

        // Create the SipManager if we don't have one and we're sending relevant intents
        var sipManager = context.sipManager
        if (sipManager == null) {
            log.i("onHandleIntent: when no SipManager: " + intent)

            // Only do this on login, or if we already know the CommPortal user.
            if ("com.cysadex.cp.Example_Carrier_0000.call.action.LOGGED_IN" == action || null != sipStore.getCPUsername()) {
                log.i("Create a new SipManager")
                sipManager = context.createSipManager()
            }
        }

        // Still null means no manager could be obtained, so the intent is dropped and not queued
        // for later.
        if (sipManager == null) {
            log.w("Throw away intent with action " + action + " since no SipManager")
            return
        }

        // Delegate intent handling to the SipManager
        when (action) {
            "com.cysadex.cp.Example_Carrier_0000.pjsip.action.CALL_STATE" -> {
                sipManager.onCallState(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.pjsip.action.MEDIA_STATE" -> {
                sipManager.onMediaState(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.pjsip.action.REG_STATE" -> {
                sipManager.onRegState(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.CALL" -> {
                sipManager.makeCall(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.ANSWER_CALL" -> {
                log.logUserClickedNotification(intent)
                sipManager.onAnswerCall(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.MUTE" -> {
                sipManager.onMute(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.SWITCH_CALL" -> {
                sipManager.onSwitchToCall(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.HANGUP" -> {
                sipManager.onHangup(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.CONTINUE_POSTDIAL" -> {
                sipManager.onContinuePostDial(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.BACKGROUND_CALL" -> {
                sipManager.onBackgroundCall(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.LOGGED_IN" -> {
                sipManager.onCommPortalLogin(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.REJECT" -> {
                sipManager.onReject(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.RETURN_TO_CALL" -> {
                log.logUserClickedNotification(intent)
                sipManager.onReturnToCall(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.FOREGROUND_CALL" -> {
                sipManager.onForegroundCall(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.CALL_HOLD" -> {
                sipManager.onCallHold(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.MERGE_CALLS" -> {
                sipManager.onMergeCalls(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.ATTENDED_CALL_TRANSFER" -> {
                sipManager.onAttendedCallTransfer(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.HANGUP_ALL_CALLS" -> {
                sipManager.onHangupAllCalls()
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.RESOLVE_CALLS" -> {
                sipManager.onResolveCalls(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.REGISTER" -> {
                log.i("Intent to Register")
                // RegistrationTimer sets this extra to "Immediate retry", "Alarm Manager Callback"
                // or "Delayed Start Command" to show which path fired.
                var logMessage: String? = intent.getStringExtra("registration_log")
                if (logMessage != null) {
                    log.i("Register due to: $logMessage")
                }
                sipManager.onRegisterRequest(0)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.UNREGISTER" -> {
                // Passing false keeps PPS data. The UNREGISTER_AND_CLEAR_PPS_DATA branch passes
                // true.
                sipManager.onUnregisterRequest(false)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.GET_PPS_CONFIG" -> {
                log.i("Intent to get PPS config")
                sipManager.onGetPPSConfig()
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.KICK_REGISTER" ->
                sipManager.onUserPresent()
            Intent.ACTION_USER_PRESENT -> {
                sipManager.onUserPresent()
            }
            "com.cysadex.cp.Example_Carrier_0000.AccRemoved" -> {
                sipManager.onAccountRemoved(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.pjsip.action.INCOMING_CALL" -> {
                sipManager.onIncomingCall(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.UNREGISTER_AND_CLEAR_PPS_DATA" -> {
                // Unregister and clear the PPS data.
                sipManager.onUnregisterRequest(true)
            }
            "com.cysadex.cp.Example_Carrier_0000.call.action.USER_NOT_PRESENT" -> {
                sipManager.onUserNotPresent()
            }
            "com.cysadex.cp.Example_Carrier_0000.pjsip.action.TRANS_CONNECTED" -> {
                sipManager.onTransportConnected(intent)
            }
            "com.cysadex.cp.Example_Carrier_0000.pjsip.action.TRANS_FAIL" -> {
                sipManager.onTransportFailed()
            }
            Intent.ACTION_MEDIA_BUTTON -> {
                sipManager.onMediaButton(intent)
            }
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                sipManager.onConnectivityChange()
            }
            "android.provider.action.DEFAULT_SMS_PACKAGE_CHANGED",
            "com.cysadex.cp.Example_Carrier_0000.TOGGLE_SMS_SIP_CAPABILITY" -> {
                // Apply the current configuration and register again.
                sipManager.configure()

                sipManager.onRegisterRequest(0)
            }
            else -> {
            }
        }
    }

    companion object {
        @JvmStatic
        private val log = Logger(SipIntentHandler::class.java)
    }
}
