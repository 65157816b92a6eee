package com.cysadex.engine

import org.json.JSONObject

/**
 * Get details of which subscriber capabilities are provisioned.
 */
class SISubscriberCapabilities(parameters: SIParameters) : ServiceIndication("SubscriberCapabilities", parameters) {

    /**
     * getJSONArray throws if the response has no "array" entry.
     */
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {

        // Scan the capabilities, stopping at the logic-based redirect one.
        val features = data.getJSONArray("array")
        // Walks from the last entry back to the first.
        for (i in features.length() - 1 downTo 0) {
            val capability = features.getJSONObject(i)
            if ("dclLogicBasedRedirect" == capability.opt("Name")) {
                break
            }
        }
    }
}
