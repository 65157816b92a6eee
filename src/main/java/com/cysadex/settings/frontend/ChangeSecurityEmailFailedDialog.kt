package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * Shows a failure title and message read from its arguments. Build it with newInstance so both
 * keys are present.
 */
class ChangeSecurityEmailFailedDialog : MaxDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(activity)

        // Throws if the arguments are missing. "title" must hold a string resource ID.
        val dialog = builder.setTitle(arguments!!.getInt("title"))
                .setMessage(arguments!!.getString("message"))
                .setPositiveButton(R.string.global_OK) { _, _ ->
                    // Logging only - actual behaviour is in the default dismiss action
                    log.user("Pressed OK button")
                }.create()

        return dialog
    }

    companion object {
        internal val log = Logger(ChangeSecurityEmailFailedDialog::class.java)

        /**
         * Present a change security email failed dialog with the default title and the
         * specified message.
         *
         * The message should be passed as plain text.
         */
        fun newInstance(message: String): ChangeSecurityEmailFailedDialog {
            // Uses the standard failure title. Both factories write the same two keys that
            // onCreateDialog reads.
            val frag = ChangeSecurityEmailFailedDialog()
            val args = Bundle()
            args.putInt("title",
                    R.string.change_security_email_failed_title)
            args.putString("message", message)
            frag.arguments = args
            return frag
        }

        /**
         * Present a change security email failed dialog with the specified title and message.
         *
         * The title should be provided as a string resource ID.
         */
        fun newInstance(title: Int, message: String): ChangeSecurityEmailFailedDialog {
            val frag = ChangeSecurityEmailFailedDialog()
            val args = Bundle()
            args.putInt("title", title)
            args.putString("message", message)
            frag.arguments = args
            return frag
        }
    }
}
