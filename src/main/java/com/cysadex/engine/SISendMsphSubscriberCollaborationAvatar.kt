package com.cysadex.engine

import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

/**
 * Service indication for subscriber avatar post requests.
 */
class SISendMsphSubscriberCollaborationAvatar : ServiceIndicationToSend(DatatypesToSend.MSPH_SUB_COLLABORATION_AVATAR) {
    /**
     * Contains the new avatar.
     */
    var newAvatar: String? = null

    /**
     * Formats the new avatar as JSON to send to CommPortal
     */
    override fun getInnerPostData(): String {
        log.d("getInnerPostData")

        val data = JSONObject()
        try {
            // Set the picture as a jpeg.
            val picData = JSONObject()
            picData.put("_contentType", "image/jpeg")
            // If newAvatar is null, JSONObject.put removes the "_" key, leaving only the content
            // type.
            picData.put("_", newAvatar)

            val innerData = JSONObject()
            innerData.put("Data", picData)

            // Specify that this is an apply, and add this new file
            data.put("_Action", "apply")
            data.put("PicFile", innerData)
        } catch (jsone: JSONException) {
        }

        val si = data.toString()
        log.i("InnerPostData: $si")

        return si
    }

    override fun specificVersion(): String {
        return "9.1.10.06"
    }

    companion object {
        private val log = Logger(SISendMsphSubscriberCollaborationAvatar::class.java)
    }
}
