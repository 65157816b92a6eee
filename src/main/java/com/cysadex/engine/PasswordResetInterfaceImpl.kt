/*
 * Implements the password reset interface by handing each reset-email request to a task built from
 * the shared engine context.
 */
package com.cysadex.engine

import com.cysadex.log.Logger
import com.cysadex.login.PasswordResetInterface
import com.cysadex.login.RequestPasswordResetEmailCallback

class PasswordResetInterfaceImpl(private val context: EngineContext) : PasswordResetInterface {

    companion object {
        private val log = Logger(PasswordResetInterfaceImpl::class.java)
    }

    override fun requestPasswordResetEmail(phoneOrEmail: String,
                                           callback: RequestPasswordResetEmailCallback?) {
        log.d("requestPasswordResetEmail")

        // The phone number or email and the optional callback go straight to the task; nothing is
        // returned here.
        RequestPasswordResetEmailTask(context, callback, phoneOrEmail).execute()
    }
}
