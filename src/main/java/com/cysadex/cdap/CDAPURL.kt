package com.cysadex.cdap

import android.content.Context
import android.net.Uri

import com.cysadex.common.Constants

/**
 * Builds CDAP request URLs for the stored service provider ID, on the development CDAP server once
 * the user has asked for it (Constants.PREF_USE_DEV_CDAP). This brand is not branded with a CDAP
 * server (CDAP is off), so the hosts are reserved names that never resolve.
 */
class CDAPURL(private val context: Context) : CDAPURLInterface {

    fun isDevCdap(): Boolean {
        return Constants.getBoolean(Constants.PREF_USE_DEV_CDAP, false)
    }

    override fun getCDAPUrl(type: String): String {
        val builder = Uri.Builder()
            .scheme("https")
            .authority(if (isDevCdap()) DEV_HOST else PRODUCTION_HOST)
            .appendPath(type)
        val serviceProviderId = Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID")
        if (serviceProviderId != null) {
            builder.appendQueryParameter("id", serviceProviderId)
        }
        return builder.build().toString()
    }

    companion object {
        private const val PRODUCTION_HOST = "cdap.invalid"
        private const val DEV_HOST = "cdap-dev.invalid"
    }
}
