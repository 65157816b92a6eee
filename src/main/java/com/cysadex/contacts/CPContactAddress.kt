/*
 * Holds a postal address read from JSON and prints it only through LogHasher. fromJson reads the
 * capitalised keys Street, PostalCode, Region, Locality and Country. toString joins the fields in
 * the order street, locality, region, postal code, country before hashing.
 */
package com.cysadex.contacts

import com.cysadex.log.LogHasher
import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

import org.json.JSONObject

data class CPContactAddress(val street: String?,
                            val postalCode: String?,
                            val region: String?,
                            val locality: String?,
                            val country: String?) {

    companion object {
        private val log = Logger(CPContactAddress::class.java)
        @JvmStatic fun fromJson(data: JSONObject) : CPContactAddress? {
            try {
                // optString gives an empty string for a missing key, so a partial object still
                // yields an address.
                return CPContactAddress(data.optString("Street"),
                        data.optString("PostalCode"),
                        data.optString("Region"),
                        data.optString("Locality"),
                        data.optString("Country"))
            } catch (e: Exception) {
                log.exception("Error parsing JSON user object", e)
            }
            // Null is reached only when building the address throws.
            return null
        }
    }

    override fun toString() : String {
        return LogHasher.logHasher("$street,$locality,$region,$postalCode,$country")
    }
}
