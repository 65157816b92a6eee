package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where a password contained illegal
// characters.
class VVMPasswordAllowedCharsException : VVMException() {

    /**
     * Set in init, so every instance carries this message without the thrower choosing one.
     */
    init {
        msgId = R.string.ERROR_CHANGE_PASSWORD_ILLEGAL_CHAR
    }
}
