/*
 * Holds collaboration credentials from the CollaborationSettings indication and copies them into
 * ContentValues for the mailbox record. processGetData overwrites both fields on each response.
 * saveValues writes them only as a pair, and clearValues writes nulls to the same two columns.
 */
package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.log.Logger
import org.json.JSONObject

/**
 * Get details of the users audio/web collaboration settings.
 */
class SISubscriberCollaborationSettings(parameters: SIParameters) :
        MailboxServiceIndication("Msph_Subscriber_CollaborationSettings", parameters) {

    private var webCollabId: String? = null
    private var token: String? = null

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        // optString returns an empty string for missing keys, so after a response these fields
        // hold empty strings rather than null.
        webCollabId = data.optString("WebCollabID")
        token = data.optString("Token")
        log.i("Retrieved collaboration authentication ID: $webCollabId and token")
    }

    override fun saveValues(values: ContentValues) {
        log.d("Putting collaboration authentication details into provided ContentValues object $webCollabId")

        // We don't want to override existing values with nulls if the SI returns empty results
        if (!webCollabId.isNullOrEmpty() && !token.isNullOrEmpty()) {
            values.put("web_collab_id", webCollabId)
            values.put("web_collab_token", token)
        }
    }

    fun clearValues(values: ContentValues) {
        log.d("Put null collaboration authentication details into provided ContentValues object")

        values.put("web_collab_id", null as String?)
        values.put("web_collab_token", null as String?)
    }

    override fun specificVersion(): String {
        return "9.1.10"
    }

    companion object {
        private val log = Logger(SISubscriberCollaborationSettings::class.java)
    }
}
