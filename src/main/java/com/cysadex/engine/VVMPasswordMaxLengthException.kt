package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where a password was longer than the
// allowed maximum.
class VVMPasswordMaxLengthException(maxPasswordBound: Int) : VVMPasswordLengthException(maxPasswordBound) {

    /**
     * A plurals resource, so the wording is chosen by a count rather than fixed.
     */
    init {
        msgId = R.plurals.ERROR_CHANGE_PASSWORD_MAXLENGTH
    }
}
