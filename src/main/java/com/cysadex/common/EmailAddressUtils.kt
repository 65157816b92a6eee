package com.cysadex.common

import android.util.Patterns
import com.cysadex.log.Logger

object EmailAddressUtils {
    private val log = Logger(EmailAddressUtils::class.java)

    /**
     * Returns whether the passed in email address is valid
     * @param emailAddress The email address to check
     */
    @JvmStatic fun isValidEmailAddress(emailAddress: String?): Boolean {
        // Null and empty input return false before the pattern runs. Patterns.EMAIL_ADDRESS must
        // match the whole string.
        val isValid = !(emailAddress == null || emailAddress.isEmpty()) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
        log.d("Check email address: $emailAddress, valid: $isValid")
        return isValid
    }
}
