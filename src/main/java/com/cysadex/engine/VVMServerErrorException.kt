package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where the server returned an unknown
// error code.
open class VVMServerErrorException : VVMException {

    constructor() {
        msgId = R.string.ERROR_SERVER_ERROR
    }

    /**
     * Both constructors set the same msgId; errorString only goes to the base class.
     */
    constructor(errorString: String) : super(errorString) {
        msgId = R.string.ERROR_SERVER_ERROR
    }
}
