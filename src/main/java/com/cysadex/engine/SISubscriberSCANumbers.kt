/*
 * Parses a service indication response into the user's SCA number list, then passes the
 * last-object flag on to maybeSendCallManagerChangedAction.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SISubscriberSCANumbers(parameters: SIParameters) : ServiceIndication("SubscriberSCANumbers", parameters) {
    var numbers: Array<String>? = null
        private set

    @Throws(JSONException::class)
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        val scaNumbers: JSONArray? = data.optJSONArray("Number")
        // A missing or empty Number array both leave numbers null, so callers never see an empty
        // array.
        if (scaNumbers != null && scaNumbers.length() > 0) {
            log.d("User has " + scaNumbers.length() + " SCA numbers defined")
            numbers = (0 until scaNumbers.length()).map { scaNumbers.getString(it) }.toTypedArray()
        } else {
            log.d("User has no SCA numbers defined")
            numbers = null
        }
        maybeSendCallManagerChangedAction(lastObject)
    }

    companion object {
        private val log = Logger(SISubscriberSCANumbers::class.java)
    }
}
