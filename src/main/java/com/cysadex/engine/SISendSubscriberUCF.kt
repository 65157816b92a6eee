package com.cysadex.engine

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.callmanager.frontend.BCMFragment
import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * Each of the two fields is posted only when it has been set.
 */
class SISendSubscriberUCF : ServiceIndicationToSend(DatatypesToSend.UCF) {

    private var forwardingNumber: String? = null
    private var enabled: Boolean? = null

    override fun getInnerPostData(): String {
        val sb = StringBuilder()
        sb.append("{")
        // Null fields are left out, e.g. only a number gives {"Number":"123"}, and neither gives
        // "{}".
        if (forwardingNumber != null && enabled != null) {
            addNumberString(sb)
            sb.append(",")
            addEnabledString(sb)
        } else if (forwardingNumber != null) {
            addNumberString(sb)
        } else if (enabled != null) {
            addEnabledString(sb)
        }
        sb.append("}")
        return sb.toString()
    }

    private fun addEnabledString(sb: StringBuilder) {
        sb.append("\"Enabled\":")
        sb.append(enabled)
    }

    private fun addNumberString(sb: StringBuilder) {
        sb.append("\"Number\":\"")
        sb.append(forwardingNumber)
        sb.append("\"")
    }

    fun setBCMData(data: ChangeBCMData): Boolean {
        // A null action leaves enabled null, so Enabled is not sent. Any action other than
        // RING_FORWARD sends false.
        enabled = data.action?.let { it == BCMFragment.BCMRadioButton.RING_FORWARD }
        forwardingNumber = data.forwardingNumber

        // True for any action other than null, DEFAULT or DND, or whenever a forwarding number was
        // supplied.
        return (data.action != null && data.action != BCMFragment.BCMRadioButton.DEFAULT && data.action != BCMFragment.BCMRadioButton.DND) || forwardingNumber != null
    }

    companion object {
        private val log = Logger(SISendSubscriberUCF::class.java)

        /**
         * Process an error response from the CommPortal server for SISendSubscriberUCF.
         *
         *
         * If the response is the error saying the number is invalid, an intent will be broadcast.
         *
         *
         * Warning: If this function is called with a different type of error, it will just log that
         * an unexpected error was received.
         *
         * @param ctxt Application Context
         * @param data Response data containing the error from the CommPortal server
         */
        fun processErrorResponse(ctxt: Context, data: JSONObject) {
            try {
                // Only the first update error of the first data entry is examined. A missing array
                // or index ends in the JSONException handler.
                val updateErrorObj = data
                    .getJSONArray("data")
                    .getJSONObject(0)
                    .getJSONArray("updateErrors")
                    .getJSONObject(0)

                // optString returns "" for absent keys, so a missing type or field reaches the
                // unexpected-error log instead of throwing.
                val type = updateErrorObj.optString("type")
                val field = updateErrorObj.optString("field")

                if ("invalidValue" == type && "Number" == field) {
                    var resultDetail = updateErrorObj.optString("resultDetail")

                    // resultDetail comes from JSON and needs this processing to display the message in
                    // a friendlier format
                    resultDetail = resultDetail.replace("\\n", "\n")

                    log.i("Server complained about the forwarding number: $resultDetail")

                    val intent = Intent("com.cysadex.cp.Cable_Bahamas_Ltd_5126.FORWARDING_NUMBER_REJECTED")
                    // The broadcast carries no extras, so resultDetail is only logged here.
                    LocalBroadcastManager.getInstance(ctxt).sendBroadcast(intent)
                } else {
                    log.e("Unexpected error we don't know how to handle $data")
                }
            } catch (e: JSONException) {
                log.w("Unexpected error processing UCF error response")
            }
        }
    }
}
