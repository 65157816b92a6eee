package com.cysadex.cdap

import com.cysadex.common.Constants

/**
 * The URL types in the "urls" object of the CDAP branding. Keys there start with urlType and end
 * with a locale or "default" (e.g. "access-default"); each value is stored under
 * "<preferencesBase>.<suffix>".
 */
enum class CDAPUrls(val urlType: String, val preferencesBase: String) {
    ACCESS("access", Constants.PREF_ACCESS_URL_BASE),
    CREATE_ACCOUNT("createaccount", Constants.PREF_CREATE_ACCOUNT_URL_BASE),
    FORGOTTEN_DETAILS("forgottendetails", Constants.PREF_FORGOTTEN_DETAILS_URL_BASE),
    STATUS("status", Constants.PREF_STATUS_URL_BASE),
    UPGRADE("upgrade", Constants.PREF_UPGRADE_URL_BASE),
    PROVISIONING("provisioning", Constants.PREF_PROVISIONING_URL_BASE)
}
