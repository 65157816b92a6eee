package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where Voicemail self-provisioning
// failed terminally.
class VVMSelfProvTerminallyFailedException : VVMException() {

    /**
     * Uses its own message, separate from the temporary-failure text.
     */
    init {
        msgId = R.string.ERROR_SELF_PROV_FAILED
    }
}
