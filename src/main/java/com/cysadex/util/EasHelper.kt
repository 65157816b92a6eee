/*
 * Saves an EAS version string in Constants and compares the stored value against a minimum.
 */
package com.cysadex.util

import com.cysadex.common.Constants
import com.cysadex.engine.CommPortalVersion

class EasHelper {
    companion object {
        const val MIN_EAS_AVATAR_CHANGE = "9.1.10.06"
    }

    /**
     * Re-read and parsed on every access, so a later setEasVersion takes effect at once.
     */
    private val easVersion: CommPortalVersion
        get() = CommPortalVersion(Constants.getString("EXTRA_EAS_VERSION"))

    fun setEasVersion(version: CommPortalVersion) {
        Constants.putString("EXTRA_EAS_VERSION", version.toString())
    }

    fun isEasVersionGreaterThan(minimumVersion: CommPortalVersion) : Boolean {
        return easVersion >= minimumVersion
    }
}
