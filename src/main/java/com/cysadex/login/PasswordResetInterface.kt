package com.cysadex.login

/**
 * Starts the password reset by email for a phone number or email address.
 */
interface PasswordResetInterface {
    /**
     * Requests an email with a password reset link.
     *
     * @param phoneOrEmail the telephone number or email address identifying the user's account
     * @param callback the callback to inform with responses from the generate
     * email request
     */
    fun requestPasswordResetEmail(
        phoneOrEmail: String,
        callback: RequestPasswordResetEmailCallback?
    )
}
