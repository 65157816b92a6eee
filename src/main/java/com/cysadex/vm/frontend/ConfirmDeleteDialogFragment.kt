package com.cysadex.vm.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * A dialog fragment used as a popup that lets a user confirm that they wish to delete a given
 * message
 */
class ConfirmDeleteDialogFragment : MaxDialogFragment() {
    /**
     * The ID of the message which should be deleted if the user confirms
     */
    private var messageId: Long = 0

    @SuppressWarnings("EmptyFunctionBlock")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        messageId = arguments!!.getLong("messageId")

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.menu_delete)
        builder.setMessage(R.string.confirm_delete_msg)
        builder.setPositiveButton(R.string.global_OK,
                { _, which ->
                    log.user("Confirmed deletion of single message")
                    // The cast and !! throw unless an InboxListFragment was set as the target
                    // fragment before this dialog is shown.
                    val list = (targetFragment as? InboxListFragment)!!
                    list.deleteMsg(messageId)
                })
        builder.setNegativeButton(R.string.global_Cancel,
                { _, which -> log.user("Cancelled deletion of single message") })

        return builder.create()
    }

    companion object {
        private val log = Logger(ConfirmDeleteDialogFragment::class.java)

        /**
         * The tag used to identify the fragment with
         */
        const val TAG = "ConfirmDeleteDialogFragment"

        /**
         * Create a new instance of the Delete Dialog with the required arguments
         *
         * @param messageId  The ID of the message which should be deleted if confirmed
         */
        @JvmStatic
        fun newInstance(messageId: Long): ConfirmDeleteDialogFragment {
            val f = ConfirmDeleteDialogFragment()
            // The ID is kept in the arguments Bundle, so it survives the system recreating the
            // fragment through its no-argument constructor.
            val args = Bundle()
            args.putLong("messageId", messageId)
            f.arguments = args
            return f
        }
    }
}
