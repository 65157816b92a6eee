/*
 * Runs the shared sync-flag handling, then hands the server's latest API version to the session.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import org.json.JSONObject

class SIConfigurationMsphPublic(parameters: SIParameters, private val session: CommPortalSession) : SIConfiguration("Msph_Public_Global_Configuration", parameters) {
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        super.processGetData(data, objectIdentity, lastObject)
        val version = data.optString("LatestAPIVersion")
        // A missing field gives an empty string to the version parser. Any exception from parsing
        // or setting is logged rather than propagated, so the sync flag already stored by the
        // superclass stays in effect.
        try {
            session.setLatestAPIVersion(CommPortalVersion(version))
        } catch (e: Exception) {
            log.exception("Failed to parse CommPortal API Version: $version", e)
        }
    }

    companion object {
        private val log = Logger(SIConfigurationMsphPublic::class.java)
    }
}
