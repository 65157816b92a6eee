/*
 * Asks the user to confirm removing the IM account and, if they confirm, tears down that account's
 * state. The message text travels through the fragment arguments set by newInstance and is read
 * back when the dialog is built. Only the positive button does any work: it deletes the account,
 * tells the host through the listener, clears IM notifications, and then starts AppService with a
 * logout action. Cancel only writes a log line.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.AppService
import com.cysadex.im.IMNotification
import com.cysadex.im.IMUtils
import com.cysadex.log.Logger

/**
 * Confirmation dialog for removing IM account
 */
class IMAccountDialog : MaxDialogFragment() {

    /**
     * Lets the host react to the deletion. It is called after IMUtils.deleteAccount and before the
     * notifications are cleared and the logout service is started.
     */
    interface Listener {
        fun onDeleteAccount()
    }

    /**
     * Held only in this field and not in the arguments, so a recreated fragment has it null until
     * the host sets it again.
     */
    var listener: Listener? = null

    companion object {
        private val log = Logger(IMAccountDialog::class.java)

        @JvmStatic
        fun newInstance(message: String): IMAccountDialog {
            val dialog = IMAccountDialog()
            val args = Bundle()
            // The "message" key must match the one read in onCreateDialog; if it is missing, the
            // dialog shows no message text.
            args.putString("message", message)
            dialog.setArguments(args)
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val context = activity
        return AlertDialog.Builder(context)
                .setTitle(R.string.settings_im_title)
                .setMessage(arguments!!.getString("message"))
                .setPositiveButton(R.string.im_delete_button) { _, _ ->
                    log.user("Delete IM address")
                    AnalyticsAgent.logEvent("IM delete account")
                    IMUtils.deleteAccount()
                    listener?.onDeleteAccount()
                    IMNotification(context!!).clearAllNotifications()
                    // The logout request goes last and carries two extras, "user signed out" and
                    // "remove account", both set to true.
                    activity!!.startService(Intent(context, AppService::class.java)
                            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT")
                            .putExtra("user signed out", true)
                            .putExtra("remove account", true))
                }
                .setNegativeButton(R.string.global_Cancel) { _, _ ->
                    log.user("Cancelling having viewed IM address")
                }
                .create()
    }
}
