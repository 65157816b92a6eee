package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where the Voicemail self-provisioning service
// was in an unknown state.
class VVMSelfProvUnknownStateException : VVMException() {

    /**
     * Reuses the temporary-failure text, so users see this state the same way as a temporary
     * failure.
     */
    init {
        msgId = R.string.ERROR_SELF_PROV_FAILED_TEMP
    }
}
