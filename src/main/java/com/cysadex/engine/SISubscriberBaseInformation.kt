package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONObject

/**
 * Retrieve base subscriber information. Not all fields from this SI are required,
 * this class only provides those for which it is actually read.
 */
class SISubscriberBaseInformation(parameters: SIParameters) : ServiceIndication(
        "Meta_Subscriber_BaseInformation", parameters) {

    /**
     * @return true if we retrieved details for a Business Group Line, false for an individual line.
     */
    var isBGLine: Boolean = false
        private set

    /**
     * @return the name of the business group, if relevant, an empty string if this concept doesn't apply.
     * Specifically, the business group is returned only for a business group line, for an
     * individual line it is empty.
     */
    var bgName: String = ""
        private set

    /**
     * Both fields are recomputed on every response, so a line that stops being a BG line also
     * clears bgName.
     */
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        log.d("Extract BG name from JSON: $data")

        // Find out if this is a BG Line and extract name accordingly
        isBGLine = "BusinessGroupLine" == data.optString("SubscriberType")
        // optString gives an empty string when the field is absent, so a BG line without
        // "BusinessGroupName" also ends up with an empty bgName.
        bgName = if (isBGLine) data.optString("BusinessGroupName") else ""
    }

    companion object {
        private val log = Logger(SISubscriberBaseInformation::class.java)
    }
}
