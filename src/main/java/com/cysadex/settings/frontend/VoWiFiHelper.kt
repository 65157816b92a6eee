/*
 * Stores the user's VoWiFi choice and asks AppService to register or unregister, skipping the
 * request when the last known registration state already matches. A listener registered in init
 * records each registration state change. setVoWiFiEnabled writes the preference and decides on
 * the intent under the same lock, so that decision never interleaves with a state update. destroy
 * must be called to remove the listener.
 */
package com.cysadex.settings.frontend

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.cysadex.call.RegistrationStateListener
import com.cysadex.call.RegistrationStateListener.RegistrationState
import com.cysadex.call.SipRegistrationInterface
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.log.Logger
import com.cysadex.pjsip.PJSUA

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class VoWiFiHelper(private val context: Context,
                   private val registrationInterface: SipRegistrationInterface
             ) {
    private var latestRegistrationState: RegistrationStateListener.RegistrationState? = null
    private val toaster: ToastDisplayer

    private val registrationListener = object : RegistrationStateListener {
        override fun onStateChange(state: RegistrationState?) {
            synchronized(lock) {
                log.i("onStateChange, state: $state")
                latestRegistrationState = state
            }
        }
    }

    init {
        this.toaster = ToastDisplayer(context)
        registrationInterface.registerRegListener(registrationListener)
    }

    /**
     * Returns false without storing anything when asked to disable during an active call. Enabling
     * always proceeds and returns true.
     */
    fun setVoWiFiEnabled(enabled: Boolean) : Boolean {
        if (!enabled && maybeShowInCallToast()) {
            return false
        }
        synchronized(lock) {
            log.i("setVoWiFiEnabled, enabled: $enabled")
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.VoWiFi", enabled)
            sendIntent()
        }
        return true
    }

    private fun maybeShowInCallToast(): Boolean {
        val userIsInCall = PJSUA.isActiveCall()
        if (userIsInCall) {
            log.i("User is in call")
            toaster.showToast(R.string.vowifi_in_call_toast, Toast.LENGTH_LONG)
        }
        return userIsInCall;
    }

    fun destroy() {
        log.d("destroy")
        registrationInterface.unregisterRegListener(registrationListener)
    }

    /**
     * For example, a stored true with last state INACTIVE sends REGISTER, while a stored true with
     * ACTIVE sends nothing. A null state, before any callback arrives, always sends an intent.
     */
    private fun sendIntent() {
        val userWantsToBeRegistered = isVoWiFiEnabled
        log.i("sendIntent, user wants to register: $userWantsToBeRegistered latest registration state: $latestRegistrationState")

        // Avoid sending an intent to register/unregister if we can deduce that we already have the
        // desired outcome.
        if ((userWantsToBeRegistered && RegistrationState.ACTIVE != latestRegistrationState) ||
                (!userWantsToBeRegistered &&
                        RegistrationState.INACTIVE != latestRegistrationState)) {

            val intent = Intent(context, AppService::class.java)
            intent.action = if (userWantsToBeRegistered)
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.REGISTER"
            else
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER"
            context.startService(intent)
        }
    }

    /**
     * Being a KoinComponent lets the companion resolve BrandingUtils with get().
     */
    companion object : KoinComponent {
        private val log = Logger(VoWiFiHelper::class.java)

        // Shared by all VoWiFiHelper instances.
        private val lock = Any()

        /**
         * This is true whenever branding hides the switch; otherwise it is the stored choice,
         * which defaults to true when never set.
         */
        @JvmStatic
        val isVoWiFiEnabled: Boolean
            get() = !get<BrandingUtils>().showVoWiFiSwitch()
                    || Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.VoWiFi", true)

        /**
         * Removing the key restores the default, so VoWiFi reads as enabled again.
         */
        @JvmStatic
        fun clearUserPreferences() {
            Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.VoWiFi")
        }
    }
}
