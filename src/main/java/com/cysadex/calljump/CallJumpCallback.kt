package com.cysadex.calljump

interface CallJumpCallback {
    // The statuses that can be returned for a call jump
    enum class CallJumpStatus {
        SUCCESS,
        NO_RESPONSE,
        NO_CALL,
        FAILED,
        EXISTING,
        NETWORK,
        INVALID_TARGET,
        FEATURE_ALREADY_SET,
        SERVICE_NOT_SUPPORTED
    }

    /**
     * Receives the outcome of a call jump as one CallJumpStatus value.
     */
    fun onCallJumpStatusReturned(jumpStatus: CallJumpStatus)
}
