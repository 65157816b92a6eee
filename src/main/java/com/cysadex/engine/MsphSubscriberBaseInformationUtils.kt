package com.cysadex.engine

import com.cysadex.log.Logger

object MsphSubscriberBaseInformationUtils {
    private val log = Logger(MsphSubscriberBaseInformationUtils::class.java)

    private const val EMAIL_LOGIN_VERSION = "9.5.10"
    const val DEFAULT_VERSION = "9.2"

    /**
     * Calculates the specific version of the API (version suffix) based on the supplied EAS version.
     * If the EAS server version is lower than introduction of the email login, version 9.2 will be
     * used.
     * @returns calculated specific version of the API.
     */
    @JvmStatic
    fun calculateSpecificVersion(easVersion: CommPortalVersion): String {
        val emailLoginVersion = CommPortalVersion(EMAIL_LOGIN_VERSION)
        // Only two suffixes are ever returned: 9.5.10 for any server at or above that version,
        // otherwise 9.2. A newer server does not get its own version string.
        return if (emailLoginVersion <= easVersion) {
            log.i("EAS version ($easVersion) is higher or equal $EMAIL_LOGIN_VERSION. Application will use " +
                    "$EMAIL_LOGIN_VERSION version.")
            EMAIL_LOGIN_VERSION
        } else {
            DEFAULT_VERSION
        }
    }
}
