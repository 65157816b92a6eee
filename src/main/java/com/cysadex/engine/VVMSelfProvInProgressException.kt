package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

// This class represents an error where Voicemail self-provisioning
// was/is still in progress.
class VVMSelfProvInProgressException : VVMException() {

    /**
     * Set in init, so every instance carries the in-progress message.
     */
    init {
        msgId = R.string.ERROR_SELF_PROV_IN_PROGRESS
    }
}
