package com.cysadex.engine

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

// VVMSessionExpiredException is thrown when the session is invalid.
//
// When it is thrown with no "sync flags" set, WorkItem logs out of the session and
// asks to retry immediately. When "sync flags" are present (set through setSyncFlags),
// WorkItem adds these flags to the flags it returns.
class VVMSessionExpiredException(session: String?) : VVMSessionException(session) {

    // Extra "sync flags" bits may optionally be set here so that the given flags are
    // added to the flags to run.
    // Default to no flags.
    var syncFlags: Long = 0
        /**
         * Only setSyncFlags can change this; zero makes WorkItem log out and throw
         * RetryNowException.
         */
        private set

    init {
        msgId = R.string.ERROR_NO_PASSWORD
    }

    // Allows "sync flags" to be set in the exception and returns 'this' for use in a throw
    // statement.
    fun setSyncFlags(flags: Long): VVMSessionExpiredException {
        // Passing 0 is the same as never calling this: WorkItem still takes the logout path.
        log.d("Setting sync flags: $flags")
        syncFlags = flags
        return this
    }

    companion object {
        private val log = Logger(VVMSessionExpiredException::class.java)
    }
}
