/*
 * Reads whether the subscriber has BCM from the SubscriberBCM indication and exposes it as
 * isSubscribed, which only processGetData can set.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONObject

/**
 * Get BCM settings from SubscriberBCM
 */
class SISubscriberBCM(parameters: SIParameters) : ServiceIndication("SubscriberBCM", parameters) {
    var isSubscribed = false
        private set

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // Reset first, so a response without a Subscribed object reports false rather than keeping
        // the previous value.
        isSubscribed = false

        val subed = data.optJSONObject("Subscribed")
        if (subed != null) {
            isSubscribed = subed.optBoolean("Value")
            log.d("User is ${if (isSubscribed) "" else " not"} using BCM")
        }
    }

    override fun specificVersion(): String {
        return "8.3.10"
    }

    companion object {
        private val log = Logger(SISubscriberBCM::class.java)
    }
}
