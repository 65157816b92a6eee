package com.cysadex.call.frontend

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.PhoneNumberUtils

import androidx.fragment.app.Fragment

import com.cysadex.call.OutgoingCellCallBroadcastReceiverRepository
import com.cysadex.call.OutgoingType
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The one way screens place a call: builds the intent for MakeCallActivity, which then places the
 * call by the chosen (or the account's default) outgoing type.
 */
class CallHelper(private val context: Context) {

    /**
     * Start a call to the given number.
     *
     * @param number the number to call
     * @param name   the display string for the target, may be null
     * @param from   where in the app the call is made from (for analytics)
     * @param format whether the number should be formatted as E.164 before dialling
     */
    fun startCall(number: String?, name: String?, from: String?, format: Boolean) {
        startCall(number, name, null, from, format)
    }

    /**
     * Start a call to the given number, naming the contact it was chosen from.
     */
    fun startCall(number: String?, name: String?, lookupUri: Uri?, from: String?, format: Boolean) {
        context.startActivity(makeCallIntent(number, name, lookupUri, from, format, null))
    }

    /**
     * Start a call to the given number, overriding the account's outgoing call type.
     */
    fun startCall(number: String?, name: String?, from: String?, format: Boolean, outgoingType: OutgoingType?) {
        context.startActivity(makeCallIntent(number, name, null, from, format, outgoingType))
    }

    /**
     * Start a call to the given number, overriding the outgoing call type, with the given flags
     * on the intent (e.g. when starting from outside an activity).
     */
    fun startCall(number: String?, name: String?, from: String?, format: Boolean, outgoingType: OutgoingType?,
                  intentFlags: Int) {
        val intent = makeCallIntent(number, name, null, from, format, outgoingType)
        intent.addFlags(intentFlags)
        context.startActivity(intent)
    }

    /**
     * Start a call for which the fragment receives MakeCallActivity's result, under requestCode.
     */
    fun startCallForResult(number: String?, name: String?, from: String?, format: Boolean,
                           fragment: Fragment, requestCode: Int) {
        fragment.startActivityForResult(makeCallIntent(number, name, null, from, format, null), requestCode)
    }

    private fun makeCallIntent(number: String?, name: String?, lookupUri: Uri?, from: String?, format: Boolean,
                               outgoingType: OutgoingType?): Intent {
        log.i("Start call to $number from $from, type $outgoingType")

        // A call made from the app must not be taken over by our own outgoing cell call handling.
        get<OutgoingCellCallBroadcastReceiverRepository>().dontInterceptNextCall()

        val intent = Intent(context, MakeCallActivity::class.java)
                .putExtra(MakeCallActivity.EXTRA_NUMBER, number)
                .putExtra(MakeCallActivity.EXTRA_DISPLAY_STRING, name)
                .putExtra(MakeCallActivity.EXTRA_CALL_FROM, from)
                .putExtra(MakeCallActivity.EXTRA_FORMAT_BEFORE_DIAL, format)
        if (lookupUri != null) {
            intent.putExtra(MakeCallActivity.EXTRA_LOOKUP_URI, lookupUri)
        }
        // MakeCallActivity only overrides the account's type when the extra is present.
        if (outgoingType != null) {
            intent.putExtra(MakeCallActivity.EXTRA_OUTGOING_CALL_TYPE, outgoingType)
        }
        return intent
    }

    companion object : KoinComponent {
        private val log = Logger(CallHelper::class.java)

        /**
         * Whether a number must be dialled by the native dialler: emergency numbers, and the
         * numbers and patterns that the provisioning (PPS) data lists.
         */
        @JvmStatic
        fun isNativeOnlyNumber(number: String?): Boolean {
            if (number.isNullOrEmpty()) {
                return false
            }

            if (PhoneNumberUtils.isEmergencyNumber(number)) {
                return true
            }

            val ppsData = get<SipStore>().getPPSData() ?: return false
            return ppsData.nativeNumbers.contains(number) ||
                    ppsData.nativeNumberRegexes.any { Regex(it).matches(number) }
        }
    }
}
