package com.cysadex.vm.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * A dialog fragment used as a popup that lets a user confirm that they wish to delete all messages
 * in their inbox
 */
class ConfirmDeleteAllDialogFragment : MaxDialogFragment() {

    @SuppressWarnings("EmptyFunctionBlock")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.menu_delete_all)
        builder.setMessage(R.string.confirm_delete_all)
        builder.setPositiveButton(R.string.global_OK,
                { _, which ->
                    log.user("Confirmed deletion of all messages")
                    // The cast and !! throw unless an InboxListFragment was set as the target
                    // fragment before this dialog is shown.
                    val list = (targetFragment as? InboxListFragment)!!
                    list.reallyDeleteAllMsgs()
                })
        builder.setNegativeButton(R.string.global_Cancel,
                { _, which -> log.user("Cancelled deletion of all messages") })

        return builder.create()
    }

    companion object {
        private val log = Logger(ConfirmDeleteAllDialogFragment::class.java)

        /**
         * The tag to identify the fragment with
         */
        const val TAG = "ConfirmDeleteAllDialog"

        @JvmStatic
        fun newInstance(): ConfirmDeleteAllDialogFragment {
            return ConfirmDeleteAllDialogFragment()
        }
    }
}
