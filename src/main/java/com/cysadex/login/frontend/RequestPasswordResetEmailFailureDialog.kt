/*
 * Shows a failed password reset alert whose title and message come from two string resource IDs.
 * newInstance stores the IDs in the fragment's arguments bundle, and onCreateDialog reads them
 * back under the same keys to build the AlertDialog. Its one button only logs the press, and the
 * AlertDialog closes itself.
 */
package com.cysadex.login.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

class RequestPasswordResetEmailFailureDialog : MaxDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Requires the bundle set by newInstance: a fragment made with the bare constructor has no
        // arguments and this throws.
        val titleId = arguments!!.getInt("titleid")
        val messageId = arguments!!.getInt("messageid")

        return AlertDialog.Builder(activity)
            .setTitle(titleId)
            .setMessage(messageId)
            .setPositiveButton(R.string.try_again_button) { _, _ ->
                log.user("Pressed OK from failed password reset dialog")
            }
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(titleId: Int, messageId: Int):
                RequestPasswordResetEmailFailureDialog {
            val dialog = RequestPasswordResetEmailFailureDialog()
            val arguments = Bundle()
            // These keys must match the ones read in onCreateDialog, or getInt falls back to 0.
            arguments.putInt("titleid", titleId)
            arguments.putInt("messageid", messageId)
            dialog.arguments = arguments
            return dialog
        }
        private val log = Logger(RequestPasswordResetEmailFailureDialog::class.java)
    }
}
