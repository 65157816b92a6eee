package com.cysadex.engine

import android.content.ContentValues

import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * A "Subscriber Account Settings" Customer Services service indication.  It is
 * used to query (only) the timezone setting for a subscriber account from the server,
 * and store it for the mailbox.
 */
class SIAccountSettings(parameters: SIParameters) : ServiceIndication("SubscriberAccountSettings", parameters) {
    companion object {
        private val log = Logger(SIAccountSettings::class.java)
    }

    // Date Parser used to convert strings to timestamps in the correct time zone.
    // Created after the SIAccountSettings retrieves the time zone
    private var dateParser: DateParser? = null

    @Throws(JSONException::class)
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // getString throws JSONException if Timezone is absent. In that case nothing is saved and
        // the previous parser stays in use.
        val timezone = data.getString("Timezone")
        log.d("timezone is $timezone")

        // Save the timezone to the database
        val values = ContentValues(1)
        values.put("timezone", timezone)
        // Throws if no mailbox exists for mailboxId. The timezone is then neither saved nor
        // applied to the parser.
        val mailbox = context.mailboxManager.getMailbox(mailboxId)!!
        // The parser is replaced only after the save, so a failed save leaves parseDate() using
        // the old timezone.
        mailbox.saveValues(values)

        // Update the cached date parser with the new timezone
        dateParser = DateParser(timezone)
    }

    // Delegate to the date parser to convert strings to timestamps.
    // If the date parser hasn't been created yet, it will throw a null pointer exception
    fun parseDate(timestamp: String): Long = dateParser!!.parse(timestamp)

}
