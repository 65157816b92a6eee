/*
 * Describes which calling modes a subscriber may use from three flags, and derives the
 * exclusive-mode flags from them. The constructor is private, so instances come only from the
 * companion: one factory reads the flags from an account and logs the result, and the other takes
 * them as arguments.
 */
package com.cysadex.settings

import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger
import org.koin.core.component.KoinComponent

data class CallingModeCosOption private constructor (val supportsVoip: Boolean,
                                                     val supportsNativeVoice: Boolean,
                                                     val supportsCallback: Boolean) : KoinComponent {
    val voipOnly = supportsVoip && !supportsNativeVoice
    val nativeVoiceOnly = !supportsVoip && supportsNativeVoice
    val userCanToggleBetweenVoipAndNativeVoice = supportsVoip && supportsNativeVoice
    /**
     * True only for callback with neither VoIP nor native voice, for example (false, false, true).
     */
    val callbackOnly = supportsCallback && !supportsVoip && !supportsNativeVoice

    fun supportsAdvancedOptions(): Boolean {
        // True when callback is supported, or when native voice is off and NativeTelephonyUtils
        // reports telephony support.
        return supportsCallback ||
               (!supportsNativeVoice && NativeTelephonyUtils.supportsTelephony())
    }

    companion object {
        private val log = Logger(CallingModeCosOption::class.java)

        fun getForSubscriber(account: AccountManagementInterface): CallingModeCosOption {
            return CallingModeCosOption(account.isVoipAllowed(),
                                        account.isNativeVoiceEnabled(),
                                        account.isPhoneRemoteAllowed())
                    .apply { log.i("Got calling mode CoS option: $this") }
        }

        fun getForUnitTest(supportsVoip: Boolean, supportsNativeVoice: Boolean, supportsCallback: Boolean)
            = CallingModeCosOption(supportsVoip, supportsNativeVoice, supportsCallback)
    }
}
