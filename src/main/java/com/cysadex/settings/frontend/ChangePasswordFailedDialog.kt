package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * Shows a dialog saying "Change password failed" plus a title and an OK button.  On dismissal
 * the calling ChangePasswordDialog is reset so the user can try again.
 */
class ChangePasswordFailedDialog : MaxDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // The message is the argument set in newInstance.
        return AlertDialog.Builder(activity)
                .setTitle(R.string.change_password_failed_title)
                .setMessage(arguments!!.getString("message"))
                .setPositiveButton(R.string.global_OK) { _, _ ->
                    log.user("Pressed OK button")
                }
                .create()
    }

    /**
     * Runs on every dismissal, not only OK, and resets the calling dialog so the user can retry.
     * The target must be a ChangePasswordDialog or the cast throws.
     */
    override fun onDismiss(dialog: DialogInterface) {
        (targetFragment as ChangePasswordDialog).clearChangePassword()
        super.onDismiss(dialog)
    }

    companion object {

        val log = Logger(ChangePasswordFailedDialog::class.java)

        /**
         * Shows a dialog box saying that the password change failed (plus a reason, and
         * an OK button).  Once the dialog has been dismissed calls ChangePasswordDialog's
         * clearChangePassword() method to reset the UI state.
         */
        fun newInstance(caller: Fragment, message: String): ChangePasswordFailedDialog {
            val frag = ChangePasswordFailedDialog()

            // Supply message input as an argument.
            val args = Bundle(1)
            args.putString("message", message)
            frag.arguments = args
            // onDismiss reaches the calling dialog through this target, so caller is typed
            // Fragment but must be a ChangePasswordDialog.
            frag.setTargetFragment(caller, 0)
            return frag
        }
    }
}
