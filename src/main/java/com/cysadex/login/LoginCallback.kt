package com.cysadex.login

import com.cysadex.engine.Mailbox

/**
 * Reports the outcome of a login attempt.
 */
interface LoginCallback {
    companion object {
        /**
         * failureCode values for onLoginFailure(String?, Int). -1 is used when the cause is not
         * known.
         */
        const val FAILURE_UNKNOWN_SOURCE = -1
        const val FAILURE_INVALID_SIM = 1
    }

    /**
     * Callback for a successful login
     * [mailbox] - the mailbox that was logged in to
     * [pat] - the PAT
     */
    fun onLoginSuccess(mailbox: Mailbox, pat: String)

    /**
     * Callback for a failed login
     * [errorMsgResource] - the string ID of the error message to show to a user
     */
    fun onLoginFailure(errorMsgResource: Int)

    /**
     * Callback for a failed login
     * [error] the error message to show to a user
     */
    fun onLoginFailure(error: String?, failureCode: Int)
}
