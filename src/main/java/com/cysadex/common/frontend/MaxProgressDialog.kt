/*
 * Fragment showing a blocking "please wait" progress dialog that the user cannot dismiss.
 */
package com.cysadex.common.frontend

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R

class MaxProgressDialog : MaxDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Called so the base class logs the creation; the dialog it returns is discarded.
        super.onCreateDialog(savedInstanceState)

        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage(getString(R.string.please_wait))
        // Neither back nor an outside touch closes it; the dismissal has to come from code.
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        return progressDialog

    }

    companion object {
        @Suppress("unused")
        @JvmStatic
        fun create(): MaxProgressDialog {
            // Each call returns a new, unshown fragment.
            return MaxProgressDialog()
        }
    }
}
