/*
 * Shows a one-button alert that confirms a security email change. The title comes from resources
 * and the message from the caller. newInstance stores the message under "message" in the arguments
 * bundle, and onCreateDialog reads it back with arguments!!. The dialog must therefore be created
 * through newInstance, or the !! throws.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

class ChangeSecurityEmailSuccessDialog : MaxDialogFragment() {

    companion object {
        private val log = Logger(ChangeSecurityEmailSuccessDialog::class.java)

        fun newInstance(message: String): ChangeSecurityEmailSuccessDialog {

            val dialog = ChangeSecurityEmailSuccessDialog()
            val args = Bundle(1)
            args.putString("message", message)
            dialog.arguments = args

            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Pressing OK only logs the action, and the AlertDialog then closes itself as usual.
        return AlertDialog.Builder(activity)
                .setTitle(R.string.change_security_email_success_title)
                .setMessage(arguments!!.getString("message"))
                .setPositiveButton(R.string.global_OK
                ) { _, _ ->
                    log.user("Pressed OK from successful security email change dialog")
                }.create()
    }
}
