package com.cysadex.telephony

import android.telephony.TelephonyManager

enum class PhoneState {
    IDLE,
    RINGING,
    OFF_HOOK;

    /**
     * Raised by fromString for any string other than the three TelephonyManager values, empty
     * included.
     */
    class UnrecognizedPhoneStateException(message: String) : Exception(message)

    companion object {
        /**
         * Returns the PhoneState enum representation of a string. The string representation of the
         * enum values here are defined in TelephonyManager as:
         *     public static final String EXTRA_STATE_IDLE = "IDLE";
         *     public static final String EXTRA_STATE_RINGING = "RINGING";
         *     public static final String EXTRA_STATE_OFFHOOK = "OFFHOOK";
         *
         * See TelephonyManager#EXTRA_STATE for more details.
         */
        @JvmStatic
        @Throws(UnrecognizedPhoneStateException::class)
        fun fromString(state: String): PhoneState =
            when (state) {
                TelephonyManager.EXTRA_STATE_IDLE -> IDLE
                TelephonyManager.EXTRA_STATE_RINGING -> RINGING
                // Maps "OFFHOOK" to OFF_HOOK, so valueOf on the raw extra would not work for this
                // state.
                TelephonyManager.EXTRA_STATE_OFFHOOK -> OFF_HOOK
                else -> throw UnrecognizedPhoneStateException("AndroidTelephony phone state not recognized: $state")
            }
    }
}
