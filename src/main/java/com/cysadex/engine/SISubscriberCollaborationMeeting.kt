/*
 * Builds a request for the collaboration meeting indication tagged with the branded meeting name,
 * and records the meeting ID that comes back. requestString appends the URL-encoded topic option
 * to the indication name, and processGetData stores the ID from the response.
 */
package com.cysadex.engine

import com.cysadex.common.BrandingUtils
import com.cysadex.log.Logger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject
import org.koin.core.component.KoinComponent

/**
 * Get details of the users audio/web collaboration topic.
 */
class SISubscriberCollaborationMeeting(parameters: SIParameters) :
        ServiceIndication("Msph_Subscriber_CollaborationMeeting", parameters),
        KoinComponent {

    var id: String? = null
        private set
    /**
     * Fetched from BrandingUtils through Koin once, when the instance is built.
     */
    private val meetingName: String = getKoin().get<BrandingUtils>().getMeetingName()

    override val requestString: String get() {
        // If encoding throws, the options are dropped and the request is the indication name
        // alone.
        val requestOptions: String = try {
            URLEncoder.encode("?topic=$meetingName", "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            log.e("Failed to encode request options.", e)
            ""
        }

        return name + requestOptions
    }

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        val id = data.optString("ID")
        // An empty or missing ID keeps the earlier value instead of overwriting it, so id stays
        // null until a non-empty ID arrives.
        if (id.isNotEmpty()) {
            this.id = id
        }
        log.i("Scheduled meeting with ID: ${this.id}")
    }

    override fun specificVersion(): String {
        return "9.1.10"
    }

    companion object {
        private val log = Logger(SISubscriberCollaborationMeeting::class.java)
    }
}
