package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where the server has returned 'Too Busy'.
class VVMServerBusyException : VVMException() {

    /**
     * Set in init, so every instance carries the server-busy message.
     */
    init {
        msgId = R.string.ERROR_SERVER_BUSY
    }
}
