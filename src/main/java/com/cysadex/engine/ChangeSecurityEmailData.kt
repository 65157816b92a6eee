package com.cysadex.engine

import com.cysadex.log.Logger

/**
 * Holds the data required to change the user's security/email address.
 */
class ChangeSecurityEmailData : BaseKickData("ChangeSecurityEmailData") {

    /**
     * @param newSecurityEmail the new security email address to set
     */
    /**
     * @return the new security email address to set
     */
    var newSecurityEmail: String = ""
        set(newSecurityEmail) {
            // Setting and reading both log the value at debug level, so each read by a work item
            // adds a log line. Email login stays disallowed unless set.
            log.d("setNewSecurityEmail ", newSecurityEmail)
            field = newSecurityEmail
        }
        get() {
            log.d("mNewSecurityEmail is ", field)
            return field
        }
    /**
     * Whether email login is allowed
     */
    @JvmField
    var newAllowEmailLogin: Boolean = false

    companion object {
        private val log = Logger(ChangeSecurityEmailData::class.java)
    }
}
