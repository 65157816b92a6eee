package com.cysadex.groupcontacts.frontend

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.groupcontacts.GroupContactManager
import com.cysadex.log.Logger

/**
 * Confirmation dialog to prompt the user before deleting a group contact. If
 * the group contact is being deleted when viewing it, the dialog will finish()
 * the given activity.
 */
class DeleteGroupContactDialog : MaxDialogFragment() {
    companion object {
        private val log = Logger(DeleteGroupContactDialog::class.java)

        /**
         * The id travels in the arguments bundle so it survives the fragment being recreated.
         * onCreateDialog reads it back under the same key.
         */
        @JvmStatic
        fun newInstance(groupContactId: Long): DeleteGroupContactDialog {
            val dialog = DeleteGroupContactDialog()

            val args = Bundle(1)
            args.putLong("groupContactId", groupContactId)

            dialog.arguments = args

            return dialog
        }

        /**
         * Build a dialog to confirm the delete of a group contact.  If the
         * activity is non-null, the given activity will be finished once the group
         * contact is deleted.
         */
        @JvmStatic
        fun buildDialog(
            context: Context?,
            groupContactId: Long,
            activity: Activity?
        ): AlertDialog {
            // When an activity is given, it is used as the builder's context in place of the
            // context.
            val dialog = AlertDialog.Builder(activity ?: context)
                .setTitle(R.string.menu_delete_group_contact)
                .setMessage(R.string.group_contact_confirm_delete_dialog_text)
                .setNegativeButton(
                    R.string.global_Cancel
                ) { _, _ ->
                    log.user("Cancelled deletion of group contact: $groupContactId")
                }
                .setPositiveButton(
                    R.string.global_OK
                ) { _, _ ->
                    log.user("Confirmed delete of group contact: $groupContactId")
                    AnalyticsAgent.logEvent("Group Contact deleting")

                    // Deletion always uses the context argument, even when an activity is given.
                    // The activity is finished only after this call returns.
                    GroupContactManager.deleteGroupContact(context, groupContactId)

                    activity?.let {
                        log.v("Finishing activity after deletion")
                        it.finish()
                    }
                }
                .create()

            return dialog
        }
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Arguments are set only by newInstance, so a dialog created any other way fails here.
        val args = arguments!!
        val groupContactId = args.getLong("groupContactId")

        // Passing no activity means confirming from this fragment never finishes the hosting
        // activity. The fragment's activity serves only as the builder context.
        return buildDialog(activity, groupContactId, null)
    }

    /**
     * Cancel covers back presses, not the Cancel button, whose click listener logs separately.
     */
    override fun onCancel(dialog: DialogInterface) {
        log.user("Dismiss delete group contact dialog via back button")
    }
}
