/*
 * Shows a fixed success alert after a password reset email is requested, with its title and
 * message taken from string resources. newInstance takes no arguments and stores nothing. The one
 * button closes the alert and finishes the hosting activity, which returns the user from the reset
 * screen.
 */
package com.cysadex.login.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

class RequestPasswordResetEmailSuccessDialog : MaxDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        return AlertDialog.Builder(activity)
                .setTitle(R.string.reset_password_via_email_success_title)
                .setMessage(R.string.reset_password_via_email_success_message)
                .setPositiveButton(R.string.return_to_login_button) { _, _ ->
                    log.user("Pressed OK from successful password reset dialog")
                    // Throws if the fragment is no longer attached to an activity when the button
                    // is pressed.
                    activity!!.finish()
                }
                .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(): RequestPasswordResetEmailSuccessDialog {
            return RequestPasswordResetEmailSuccessDialog()
        }
        private val log = Logger(RequestPasswordResetEmailSuccessDialog::class.java)
    }
}
