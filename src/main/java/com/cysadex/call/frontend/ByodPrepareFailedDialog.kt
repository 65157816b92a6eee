package com.cysadex.call.frontend

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.overlay.OverlayUtils

/**
 * Tells the user that a call could not be routed through the access number, because the
 * byod-prepare request to the server failed.
 *
 * The request's result arrives off the main thread and the context is often not an activity
 * (e.g. a broadcast receiver's), so the dialog is built on the main thread and, outside an
 * activity, shown as an overlay window.
 */
class ByodPrepareFailedDialog(private val context: Context, private val number: String) {
    companion object {
        private val log = Logger(ByodPrepareFailedDialog::class.java)
    }

    fun show() {
        Handler(Looper.getMainLooper()).post {
            log.i("Showing byod-prepare failed dialog")
            val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.byod_prepare_failed_title)
                    .setMessage(context.getString(R.string.byod_prepare_failed_message, number))
                    .setPositiveButton(R.string.global_OK) { dialogInterface, _ -> dialogInterface.dismiss() }
                    .create()
            if (context !is Activity) {
                dialog.window?.setType(OverlayUtils.getOverlayType(false))
            }
            dialog.show()
        }
    }
}
