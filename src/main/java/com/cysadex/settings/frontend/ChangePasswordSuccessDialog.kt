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
 * Shows a dialog saying "Change password succeeded" plus a title and an OK button.  On dismissal
 * the calling ChangePasswordDialog is reset and closed.
 */
class ChangePasswordSuccessDialog : MaxDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // The message is the argument set in newInstance.
        return AlertDialog.Builder(activity)
                .setTitle(R.string.change_password_success_title)
                .setMessage(arguments!!.getString("message"))
                .setPositiveButton(R.string.global_OK) { _, _ ->
                    log.user("Pressed OK from successful password change dialog")
                }
                .create()
    }

    /**
     * Runs on every dismissal. The caller is cleared before it is dismissed;
     * dismissAllowingStateLoss lets it close even after the activity's state has been saved.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // Reset and then close the ChangePasswordDialog that launched this one.
        (targetFragment as ChangePasswordDialog).clearChangePassword()
        super.onDismiss(dialog)
        (targetFragment as ChangePasswordDialog).dismissAllowingStateLoss()
    }

    companion object {

        val log = Logger(ChangePasswordSuccessDialog::class.java)

        /**
         * Shows a dialog box saying that the password change succeeded (plus a
         * title and OK button).  On closing, clears and dismisses the calling
         * ChangePasswordDialog.
         */
        fun newInstance(caller: Fragment, message: String): ChangePasswordSuccessDialog {
            val frag = ChangePasswordSuccessDialog()
            // Supply message input as an argument.
            val args = Bundle(1)
            args.putString("message", message)
            frag.arguments = args
            // onDismiss reaches the calling dialog through this target, so caller must be a
            // ChangePasswordDialog.
            frag.setTargetFragment(caller, 0)
            return frag
        }
    }
}
