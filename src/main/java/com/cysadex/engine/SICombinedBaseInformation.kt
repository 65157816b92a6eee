/*
 * Reads the subscriber name from server data and later copies it into a ContentValues under
 * "display_name". The name is passed through LogHasher before it reaches the log.
 */
package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import org.json.JSONObject

class SICombinedBaseInformation(parameters: SIParameters) : MailboxServiceIndication("Msrb_Subscriber_BaseInformation", parameters) {
    
    private var displayName: String? = null

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        displayName = data.optString("SubscriberName")
        log.d("Extracted display name from JSON " + LogHasher.logHasher(displayName))
    }
    
    override fun saveValues(values: ContentValues) {
        log.d("Putting display name into provided ContentValues object " + LogHasher.logHasher(displayName))
        // optString returns an empty string when "SubscriberName" is absent. This check therefore
        // writes no key when the name is missing or when no data has been processed yet.
        if (!displayName.isNullOrEmpty()) values.put("display_name", displayName)
    }

    companion object {
        private val log = Logger(SICombinedBaseInformation::class.java)
    }
}
