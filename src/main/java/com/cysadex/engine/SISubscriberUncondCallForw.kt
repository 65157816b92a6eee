/*
 * Reads the unconditional call forwarding state from a response, then calls
 * maybeSendCallManagerChangedAction with the last-object flag. The state read is whether the user
 * subscribes, whether forwarding is on, and the target number.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONException
import org.json.JSONObject

class SISubscriberUncondCallForw(parameters: SIParameters) : ServiceIndication("SubscriberUncondCallForw", parameters) {
    var isForwardToAnotherNumber: Boolean = false
        private set
    var forwardingNumber: String? = null
        private set
    var isSubscribed: Boolean = false
        private set

    @Throws(JSONException::class)
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // All three fields are reset first, so a response without a true Subscribed.Value leaves
        // the user unsubscribed, with forwarding off and no number.
        isSubscribed = false
        isForwardToAnotherNumber = false
        forwardingNumber = null
        // Check to see if the subscriber has access to Unconditional
        // Call Forwarding. If so, get data.
        val subscribed = data.optJSONObject("Subscribed")
        if (subscribed != null) {
            isSubscribed = subscribed.optBoolean("Value")
            if (isSubscribed) {
                isForwardToAnotherNumber = data.optBoolean("Enabled")
                log.d("User is " + (if (isForwardToAnotherNumber) "" else "not ") + "using UCF")
                // optString yields an empty string rather than null when Number is absent.
                forwardingNumber = data.optString("Number")
            }
        }
        maybeSendCallManagerChangedAction(lastObject)
    }

    companion object {
        private val log = Logger(SISubscriberUncondCallForw::class.java)
    }
}
