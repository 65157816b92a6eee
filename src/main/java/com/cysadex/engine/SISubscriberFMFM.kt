/*
 * Turns the SubscriberFMFM indication into a subscription flag and at most one of three ringing
 * modes, then calls maybeSendCallManagerChangedAction with lastObject.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONObject

/**
 * Get FMFM settings from SubscriberFMFM
 */
class SISubscriberFMFM(parameters: SIParameters) : ServiceIndication("SubscriberFMFM", parameters) {

    var isRingAccountPhone = false
        private set
    var isRingAllPhonesTogether = false
        private set
    var isRingAllPhonesInOrder = false
        private set

    var isSubscribed = false
        private set

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // The defaults mean ringing only the account phone. This also holds when the subscriber is
        // not subscribed or when Subscribed is absent.
        isRingAccountPhone = true
        isSubscribed = false
        isRingAllPhonesInOrder = false
        isRingAllPhonesTogether = false

        val subed = data.optJSONObject("Subscribed")

        if (subed != null) {
            isSubscribed = subed.optBoolean("Value")
            if (isSubscribed) {
                val enabled = data.optBoolean("Enabled")
                log.d("User is ${if (enabled) "" else "not "}using FMFM")
                isRingAccountPhone = !enabled
                // When FMFM is disabled the level is null, so both multi-phone modes stay false.
                val serviceLevels = if (enabled) data.optJSONObject("ServiceLevel") else null

                val level = serviceLevels?.optString("Value")

                // Example: enabled with Value "Enhanced" makes in-order true and the other two
                // false. An unknown level leaves all three false.
                isRingAllPhonesTogether = SERVICE_LEVEL_BASIC == level
                isRingAllPhonesInOrder = SERVICE_LEVEL_ENHANCED == level
            }
        }
        maybeSendCallManagerChangedAction(lastObject)
    }

    companion object {
        private val log = Logger(SISubscriberFMFM::class.java)
        private const val SERVICE_LEVEL_BASIC = "Basic (SimRing)"
        private const val SERVICE_LEVEL_ENHANCED = "Enhanced"
    }
}
