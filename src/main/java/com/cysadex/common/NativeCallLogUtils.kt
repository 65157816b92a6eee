/*
 * Translates call types and durations between the Android call log's constants and the app's
 * numeric codes listed above, returning CALL_TYPE_ERROR for values outside either mapping.
 */
package com.cysadex.common

import android.provider.CallLog

import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

/* App call types: 1 = incoming, 2 = outgoing, 3 = missed, 4 = rejected */
object  NativeCallLogUtils {
    private val log = Logger(NativeCallLogUtils::class.java)
    /**
     * Both call-type conversions return this for unmapped inputs.
     */
    const val CALL_TYPE_ERROR = -1

    @JvmStatic fun callTypeAndroidToMax(androidCallType: Int): Int {
        val callType = when(androidCallType) {
            CallLog.Calls.INCOMING_TYPE     ->  1
            CallLog.Calls.OUTGOING_TYPE     ->  2
            // Four Android types collapse to app code 3, so converting back always yields
            // MISSED_TYPE; for example, VOICEMAIL_TYPE → 3 → MISSED_TYPE.
            CallLog.Calls.MISSED_TYPE,
            CallLog.Calls.VOICEMAIL_TYPE,
            CallLog.Calls.BLOCKED_TYPE,
            CallLog.Calls.ANSWERED_EXTERNALLY_TYPE  ->  3
            CallLog.Calls.REJECTED_TYPE     ->  4
            else -> { log.i("Unknown Android call type"); CALL_TYPE_ERROR }
        }

        return callType
    }

    @JvmStatic
    fun callTypeMaxToAndroid(maxCallType: Int ): Int {
        val androidCallType = when (maxCallType) {
            1   ->  { log.i("Incoming call type"); CallLog.Calls.INCOMING_TYPE }
            2   ->  { log.i("Outgoing call type"); CallLog.Calls.OUTGOING_TYPE }
            3   ->  { log.i("Missed call type"); CallLog.Calls.MISSED_TYPE }
            4   ->  { log.i("Rejected call type"); CallLog.Calls.REJECTED_TYPE }
            else -> {log.i("Unknown app Call Type"); CALL_TYPE_ERROR }
        }

        return androidCallType
    }

    @JvmStatic
    fun durationAndroidToMax(duration: Long): Long {
        // Android call log durations are in seconds and the app uses milliseconds; for example, 90
        // → 90000.
        return duration * 1000
    }

    @JvmStatic
    fun durationMaxToAndroid(duration: Long): Long {
        // Integer division truncates; for example, 1999 → 1 second.
        return duration / 1000
    }
}
