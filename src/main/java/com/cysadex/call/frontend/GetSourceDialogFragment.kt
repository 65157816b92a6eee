/*
 * Shows a dialog where the user picks which of their own phones the call should come from, then
 * places the call through the hosting MakeCallActivity. newInstance stores the target and the
 * phone list string in the fragment arguments. onCreateDialog reads them back, expands the string
 * into MyPhone entries and binds them to a list adapter. Picking a real phone hands its number and
 * name, plus the target, to makeFullySpecifiedCTDCall, while the extra add-new entry opens the
 * callback numbers screen. Either choice dismisses the dialog and finishes the activity, and both
 * cancel paths go to cancelGetSourceDialog.
 */
package com.cysadex.call.frontend

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import com.cysadex.common.Constants
import com.cysadex.common.ToastDisplayer
import com.cysadex.common.frontend.MaxDialogFragment
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.ctd.MyPhone
import com.cysadex.ctd.MyPhones
import com.cysadex.ctd.frontend.CallbackNumbersActivity
import com.cysadex.ctd.frontend.SelectSourceListAdapter
import com.cysadex.log.Logger

import kotlin.jvm.JvmStatic

class GetSourceDialogFragment : MaxDialogFragment() {

    companion object {
        const val TAG = "GetSourceDialogFragment"
        private const val TARGET_NUMBER = "target_number"
        private const val TARGET_NAME = "target_name"
        private const val MAILBOX_NUMBER = "mailbox_number"
        private const val MY_PHONES_STRING = "my_phones_string"

        private val log = Logger(GetSourceDialogFragment::class.java)

        /**
         * Use this rather than the constructor, because onCreateDialog requires these arguments
         * and throws if the fragment has none.
         */
        @JvmStatic
        fun newInstance(targetNumber: String, targetName: String?,
                        mailboxNumber: String?, myPhonesString: String): GetSourceDialogFragment {
            val fragment = GetSourceDialogFragment()
            val args = Bundle()
            args.putString(TARGET_NUMBER, targetNumber)
            args.putString(TARGET_NAME, targetName)
            args.putString(MAILBOX_NUMBER, mailboxNumber)
            args.putString(MY_PHONES_STRING, myPhonesString)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val args = arguments!!

        val targetNumber = args.getString(TARGET_NUMBER)
        val targetName = args.getString(TARGET_NAME)
        val mailboxNumber = args.getString(MAILBOX_NUMBER)
        val myPhonesString = args.getString(MY_PHONES_STRING)

        // Throws unless the host is a MakeCallActivity, since the dialog and its listeners call
        // methods that only that activity has.
        val activity = (activity as? MakeCallActivity)!!
        val myPhones = MyPhones.getPhonesArray(activity, myPhonesString, mailboxNumber)

        // With fewer than 5 phones, add a special entry at the end to mean
        // "Add a new number". We use a blank number to represent this.
        if (myPhones.size < 5) {
            log.d("less than 5 phones configured")
            val addNewPhoneText = getString(R.string.ctd_add_new_phone)
            // This entry is what takes the else branch in the click listener. With five or more
            // phones no such entry is added, so adding a number is not offered from this dialog.
            myPhones.add(MyPhone(addNewPhoneText, "", false))
        }

        val adapter = SelectSourceListAdapter(activity, myPhones)
        val mBuilder = AlertDialog.Builder(activity)
                .setTitle(R.string.call_me_on_title)
                .setNegativeButton(getString(R.string.global_Cancel),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                log.user("Pressed cancel to cancel select CTD source")
                                activity.cancelGetSourceDialog(dialog)
                            }
                        })
                .setAdapter(adapter,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                log.d("Clicked on My Phone entry " + which)
                                // which is the list position, and it indexes the same list the
                                // adapter was built from, so the appended entry is the last index.
                                val myPhone = myPhones[which]

                                if (myPhone.isPhoneReal()) {
                                    log.user("Chose a CTD source number: " + myPhone)
                                    // Copy the lookup uri across, if there is one
                                    val lookupUri = activity.intent.getParcelableExtra("lookup_uri") as Uri?
                                    activity.makeFullySpecifiedCTDCall(myPhone.number,
                                            myPhone.name, targetNumber!!, targetName, lookupUri)
                                } else {
                                    log.user("Chose to add a new phone")
                                    // The "add new phone" entry was chosen, so open the callback numbers page.
                                    activity.setResult(Activity.RESULT_FIRST_USER)
                                    val intent = Intent(activity, CallbackNumbersActivity::class.java)
                                    intent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AddMyPhone", true)
                                    startActivity(intent)
                                }
                                // Runs after either branch, so the activity finishes even when the
                                // callback numbers screen was just started.
                                dialog.dismiss()
                                activity.finish()
                            }
                        })

        val alertDialog = mBuilder.create()
        alertDialog.setOnShowListener(DialogInterface.OnShowListener {
            // Once the dialog has displayed, if the source phones have not yet been edited, 
            // display a hint to show that the entries can be edited from the settings screen.
            showSettingsHint(myPhonesString)
        })
        return alertDialog
    }

    /**
     * Covers back press or a touch outside, and goes to the same activity handler as the Cancel
     * button so both exits behave alike.
     */
    override fun onCancel(dialog: DialogInterface) {
        log.user("Pressed back to cancel select CTD source")
        val activity = (activity as? MakeCallActivity)!!
        activity.cancelGetSourceDialog(dialog)
    }

    private fun showSettingsHint(myPhonesString: String?) {
        val showMyPhonesSettingsHint = Constants.getBoolean(
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ShowMyPhonesHint", true)
        // The toast needs the stored flag to still be true and the phone list string to be
        // unedited.
        if (showMyPhonesSettingsHint && MyPhones.isSourceUnedited(myPhonesString)) {
            log.d("Show my phones setting hint")
            ToastDisplayer(activity!!).showToastAt(R.string.my_phones_settings_hint,
                    0, 250, Toast.LENGTH_LONG)
        }
        // The flag is written false after every check, whether or not the toast appeared, so a
        // later show reads false here unless something sets it back.
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ShowMyPhonesHint", false)
    }
}
