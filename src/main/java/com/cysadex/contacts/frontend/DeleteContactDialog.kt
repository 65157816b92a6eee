package com.cysadex.contacts.frontend

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.contacts.ContactEditUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.im.ChatConnectionResult
import com.cysadex.im.IMUtils
import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Confirmation dialog for deleting a contact. Its arguments must be set through newInstance,
 * because onCreateDialog reads the "uri" and "mailboxNumber" keys with a non-null assertion on
 * arguments.
 */
class DeleteContactDialog : MaxDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val uri = arguments!!.getParcelable<Uri>("uri")
        val mailboxNumber = arguments!!.getString("mailboxNumber")

        // With no activity and no jid, only the CommPortal branch of buildDialog can run, and no
        // activity is finished after deletion.
        return buildDialog(this.activity, uri, mailboxNumber, activity=null, jid=null)
    }

    /**
     * Back-button dismissal is logged to analytics as "Cancelled", the same as pressing the Cancel
     * button.
     */
    override fun onCancel(dialog: DialogInterface) {
        log.user("Dismiss delete contact dialog via back button")
        AnalyticsAgent.logEvent("Contact deleting", "Action completed", "Cancelled")
    }

    companion object : KoinComponent {
        internal val log = Logger(DeleteContactDialog::class.java)

        /**
         * Returns an instance of this fragment that can be
         * safely displayed. For displaying this fragment, this method should be used instead of the
         * constructor.
         *
         * @param lookupUri String: The lookup URI of the contact to be deleted.
         * @param mailboxNumber String: The mailbox number of the contact to be deleted.
         * @return DeleteContactDialog: An instance of the dialog fragment.
         */
        @JvmStatic
        fun newInstance(lookupUri: Uri, mailboxNumber: String): DeleteContactDialog {
            val fragment = DeleteContactDialog()
            val args = Bundle(2)
            args.putParcelable("uri", lookupUri)
            args.putString("mailboxNumber", mailboxNumber)
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns a dialog to confirm deletion of a contact, and deletes the contact when the
         * user chooses to.
         *
         * @param context                 Context: The context of the frontend hosting this dialog
         * @param contactLookupUri        Uri: The uri of the contact to delete from the
         * local contacts manager (e.g Android) and the CommPortal contacts
         * system. This parameter should be non-null if the contact is to be deleted from CommPortal
         * @param mailboxNumber           String: The mailbox Number of the contact that is to be
         * deleted. This should only be populated if the intention is to delete from
         * CommPortal.
         * @param activity                Activity: A reference to the activity that displays this dialog,
         *                                so that it can be finished when the contact is deleted. This parameter is
         *                                optional
         * @param jid                     String: The chat address of the contact that is to be
         *                                deleted from the chat system.
         * @return AlertDialog Returns the created dialog.
         */
        @JvmStatic
        fun buildDialog(context: Context?,
                        contactLookupUri: Uri?,
                        mailboxNumber: String?,
                        activity: Activity?,
                        jid: String?): AlertDialog {
            // Work out whether chat or CommPortal data is being deleted
            val deleteChatData = ((jid != null) && (contactLookupUri == null))

            // Chat strings are shown only for a chat-only deletion, which means a jid with no
            // lookup URI.
            val title =
                    if (deleteChatData) R.string.im_contacts_delete_contact else R.string.contacts_delete_contact
            val confirm =
                    if (deleteChatData) R.string.im_contacts_confirm_delete else R.string.contacts_confirm_delete
            // The activity, when given, is preferred over the context to host the dialog.
            val builder =
                    AlertDialog.Builder(activity ?: context).setTitle(title)
                            .setMessage(confirm)
                            .setNegativeButton(R.string.global_Cancel) { _, _ ->
                                log.user("Cancelled deletion of contact: " +
                                        (contactLookupUri ?: jid))
                                AnalyticsAgent.logEvent("Contact deleting",
                                        "Action completed", "Cancelled")
                            }
                            .setPositiveButton(R.string.global_OK) { _, _ ->
                                log.user(
                                        "Confirmed delete: " +
                                                (contactLookupUri ?: jid))
                                // The chat contact is deleted whenever a jid is given, even if a
                                // lookup URI is also given. This path requires a non-null
                                // activity, or the assertion throws.
                                if (jid != null) {
                                    val deleteContactReceiver =
                                            object : ResultReceiver(Handler()) {
                                                override fun onReceiveResult(
                                                        resultCode: Int,
                                                        resultData: Bundle
                                                ) {
                                                    // The result code is used as an ordinal of
                                                    // ChatConnectionResult. A code outside its range
                                                    // throws here.
                                                    if (ChatConnectionResult.values()[resultCode].isSuccess) {
                                                        log.i("Chat contact deleted")

                                                        // If deleting chat contacts, we will always
                                                        // want to close the activity to avoid having
                                                        // a screen for that contact.
                                                        if (deleteChatData) {
                                                            // Only chat-only deletions finish the activity here.
                                                            // When a lookup URI is also present, the CommPortal
                                                            // branch finishes it instead.
                                                            activity!!.finish()
                                                        }
                                                    }
                                                }
                                            }
                                    IMUtils.deleteContact(activity!!, jid, deleteContactReceiver)
                                }

                                // Both the URI and the mailbox number are required. Without
                                // either, nothing is deleted from CommPortal and the activity is
                                // not finished here.
                                if ((contactLookupUri != null) && (mailboxNumber != null)) {
                                    try {
                                        get<ContactEditUtils>().deleteContact(contactLookupUri,
                                                mailboxNumber)
                                        log.i("CommPortal contact deleted")
                                        AnalyticsAgent.logEvent("Contact deleting",
                                                "Action completed", "Completed")
                                    } catch (e: Exception) {
                                        // A failure is only logged, and the "Completed" analytics
                                        // event is skipped.
                                        log.exception("Exception deleting contact", e)
                                    }

                                    // This runs even when the deletion above threw.
                                    if (activity != null) {
                                        log.v("Finishing activity after deletion")
                                        activity.finish()
                                    }
                                }
                            }
            return builder.create()
        }
    }
}
