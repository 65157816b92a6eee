package com.cysadex.login

/**
 * Receives the result of requestPasswordResetEmail. That call may also be given null instead of a
 * callback.
 */
interface RequestPasswordResetEmailCallback {
    /**
     * Tell the caller that the request for the password reset email succeeded.
     */
    fun handlePasswordResetEmailRequestSuccess()

    /**
     * Tell the caller that the request for the password reset email failed.
     * @param failureTitleId The title of the message to display.
     * @param failureMessageId The message to display
     */
    fun handlePasswordResetEmailRequestFailure(failureTitleId: Int, failureMessageId: Int)
}
