/*
 * Reads the over-10k-lines flag from the business group indication in processGetData, and
 * saveValues writes it into a ContentValues column. processGetData must run first for the saved
 * value to be current.
 */
package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.log.Logger
import org.json.JSONObject

/**
 * Get business group information from Msph_Subscriber_BusinessGroup service indication.
 */
class SISubscriberBusinessGroup(parameters: SIParameters) :
        MailboxServiceIndication("Msph_Subscriber_BusinessGroup", parameters) {

    // Default to false until the SI reports otherwise.
    private var supportOver10kLines = false

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        log.i("Process data for $name: $data")

        // optBoolean gives false when the key is missing, so an absent field clears an earlier
        // true.
        supportOver10kLines = data.optBoolean("SupportsOver10kLines")
    }

    override fun saveValues(values: ContentValues) {
        values.put("support_over_10k_lines", supportOver10kLines)
    }

    override fun specificVersion(): String {
        return "9.3.20.10"
    }

    companion object {
        private val log = Logger(SISubscriberBusinessGroup::class.java)
    }
}
