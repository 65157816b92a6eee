package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where a password was shorter than the
// allowed minimum.
class VVMPasswordMinLengthException(minPasswordBound: Int) : VVMPasswordLengthException(minPasswordBound) {

    /**
     * A plurals resource, so the wording is chosen by a count rather than fixed.
     */
    init {
        msgId = R.plurals.ERROR_CHANGE_PASSWORD_MINLENGTH
    }
}
