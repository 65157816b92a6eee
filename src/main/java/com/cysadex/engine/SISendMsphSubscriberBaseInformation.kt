package com.cysadex.engine

import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

class SISendMsphSubscriberBaseInformation : ServiceIndicationToSend(DatatypesToSend.MSPH_SUB_BASE_INFO) {
    /**
     * The new security email address to set.
     */
    var securityEmail: String? = ""

    /**
     * The new status of allowEmailLogin to set.
     */
    var allowEmailLogin = false

    /**
     * The commportal version to format the post data for.
     */
    var easVersion = CommPortalVersion("9.2")

    /**
     * Formats PostData to set the subscriber's security address.
     *
     * @see com.cysadex.engine.ServiceIndicationToSend.getInnerPostData
     */
    public override fun getInnerPostData(): String {
        log.d("getInnerPostData")

        val data = JSONObject()
        // Without an email neither field is sent, so allowEmailLogin is never posted alone and the
        // body is then "{}".
        if (!securityEmail.isNullOrEmpty()) {
            try {
                // Add the new security address.
                val securityAddress = JSONObject()
                securityAddress.put("_", securityEmail)

                // Add the new allowEmailLogin status.
                val allow = JSONObject()
                allow.put("_", allowEmailLogin)

                data.put("SecurityAddress", securityAddress)
                data.put("AllowEmailLogin", allow)
            } catch (e: JSONException) {
            }
        } else {
            log.e("Failed to set security address: email address was not provided to the SI before it was posted.")
        }

        val si = data.toString()
        log.i("InnerPostData: $si")

        return si
    }

    /**
     * Calculates the specific version required for the MsphSubscriberBaseInformation SI.
     */
    override fun specificVersion(): String {
        // The version is derived from easVersion, so easVersion must be set before the SI is sent.
        return MsphSubscriberBaseInformationUtils.calculateSpecificVersion(easVersion)
    }

    companion object {
        private val log = Logger(SISendMsphSubscriberBaseInformation::class.java)
    }
}
