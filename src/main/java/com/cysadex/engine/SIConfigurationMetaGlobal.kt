/*
 * Runs the shared sync-flag handling first, then maps the server's country code to a region code.
 * It stores that code and the access number in Constants, and only after both are stored asks
 * PhoneNumbers to refresh its region code.
 */
package com.cysadex.engine

import com.cysadex.common.Constants
import com.cysadex.common.PhoneNumbers
import com.cysadex.log.Logger
import org.json.JSONObject
import org.koin.core.component.KoinComponent

class SIConfigurationMetaGlobal(parameters: SIParameters) : SIConfiguration("Meta_Global_MetaSphere_Configuration", parameters), KoinComponent {
    
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        super.processGetData(data, objectIdentity, lastObject)
        // getString throws JSONException if "CountryCode" is missing, and toInt throws
        // NumberFormatException for non-numeric text. Neither is caught here, so storing and the
        // refresh are skipped in those cases.
        val countryCode = data.getString("CountryCode").toInt()
        var regionCode = getKoin().get<PhoneNumbers>().getRegionCodeForCountryCode(countryCode)

        // libphonenumber uses "ZZ" to signify unknown region. Assume the
        // user meant "US".
        regionCode = if ("ZZ".equals(regionCode, ignoreCase = true)) {
            log.w("Unknown country code for EAS - assume US")
            "US"
        } else {
            regionCode
        }
        
        Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RegionCode", regionCode)

        // Store the AccessNumber
        Constants.putString("access number", data.optString("AccessNumber"))

        // Notify the PhoneNumbers library that we've retrieved a new RegionCode
        getKoin().get<PhoneNumbers>().refreshRegionCode()
    }

    companion object {
        private val log = Logger(SIConfigurationMetaGlobal::class.java)
    }
}
