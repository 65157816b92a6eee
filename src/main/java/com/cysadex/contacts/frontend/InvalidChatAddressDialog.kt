package com.cysadex.contacts.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger

/**
 * Tells the user a chat address was rejected, then reopens AddNewChatAddressDialog with that
 * address.
 */
class InvalidChatAddressDialog : MaxDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // TAG is the argument key for the address, not a fragment tag.
        val chatAddress = arguments!!.getString(TAG)

        val builder =
                AlertDialog.Builder(activity).setTitle(R.string.chat_invalid_address)

        builder.setPositiveButton(android.R.string.ok)
        { dialog, _ ->
            log.user("Dismiss invalid address popup")
            dialog.dismiss()
            // The rejected address is passed on so the user can correct it rather than retype it.
            val addNewChatAddressDialog =
                AddNewChatAddressDialog.newInstance(chatAddress)
            // The fragment must still be attached when OK is pressed, or the activity assertion
            // throws.
            addNewChatAddressDialog.show(activity!!.supportFragmentManager,
                    "AddNewChatAddressDialog")
}

        val alertDialog = builder.create()
        // Tapping outside cancels without reopening the add-address dialog.
        alertDialog.setCanceledOnTouchOutside(true)
        return alertDialog
    }

    companion object {
        private val log = Logger(InvalidChatAddressDialog::class.java)
        private const val TAG = "chatAddress"

        /**
         * Returns an instance of this fragment that can be
         * safely displayed. For displaying this fragment,
         * this method should be used instead of the constructor.
         *
         * @param address String: The address that we failed to add as a
         * contact.
         * @return InvalidChatAddressDialog: An instance of the dialog fragment.
         */
        @JvmStatic
        fun newInstance(address: String): InvalidChatAddressDialog {
            val args = Bundle(1)
            args.putString(TAG, address)
            val fragment = InvalidChatAddressDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
