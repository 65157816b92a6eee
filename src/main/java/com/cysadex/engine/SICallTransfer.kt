/*
 * Tracks whether call transfer is allowed. The flag starts from the cached "call_transfer_allowed"
 * value, defaulting to true, and is updated from server data. saveValues then writes the current
 * flag into the caller's ContentValues, so it reflects whichever value came last.
 */
package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.log.Logger
import com.cysadex.vm.common.DBUtils
import org.json.JSONObject

class SICallTransfer(parameters: SIParameters, cache: ContentValues) : MailboxServiceIndication(
    "Meta_Subscriber_CallTransfer", parameters) {
    
    // Defaults to true
    private var isSubscribed: Boolean = DBUtils.getValBool(cache, "call_transfer_allowed", true)

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        log.d("Extract Call Transfer data from JSON")
        // Look for a 'Subscribed' field - but if it's not present, retain the existing setting.
        data.optJSONObject("Subscribed")?.let {
            // A "Subscribed" object that has no "Value" field sets the flag to false rather than
            // keeping the cached value.
            isSubscribed = it.optBoolean("Value", false)
        }

    }
    
    override fun saveValues(values: ContentValues) {
        log.i("Put Call Transfer settings into provided ContentValues object")
        values.put("call_transfer_allowed", isSubscribed)
    }

    companion object {
        private val log = Logger(SICallTransfer::class.java)
    }
}
