package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where Voicemail self-provisioning
// temporarily failed.
class VVMSelfProvTempFailedException : VVMException() {

    /**
     * This text is shared with VVMSelfProvUnknownStateException.
     */
    init {
        msgId = R.string.ERROR_SELF_PROV_FAILED_TEMP
    }
}
