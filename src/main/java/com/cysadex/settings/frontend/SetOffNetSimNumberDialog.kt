package com.cysadex.settings.frontend

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cysadex.common.Constants
import com.cysadex.common.PhoneNumbers
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Dialog for entering the off-net SIM number, kept under "off net sim number" in Constants.
 * successFunction runs only after a valid number has been saved. The default lets the system
 * recreate the dialog; a function cannot be saved, so a recreated dialog only saves the number.
 */
class SetOffNetSimNumberDialog(val successFunction: () -> Unit = {}) : SettingsDialog(),
                                                                  KoinComponent {
    companion object {
        private val log = Logger(SetOffNetSimNumberDialog::class.java)

        /**
         * Gets a new SetOffNetSimNumberDialog instance.
         *
         * @param successFunction Callback that is called once a valid number
         *                        has been entered and saved.
         *
         * @return a new SetOffNetSimNumberDialog.
         */
        @JvmStatic
        fun newInstance(successFunction: () -> Unit): SetOffNetSimNumberDialog {
            return SetOffNetSimNumberDialog(successFunction)
        }
    }

    override fun getAnalyticValue() = "DEMO SET SIM NUMBER"

    private lateinit var offNetSimNumberEntryBox: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Inflated with a null root because the AlertDialog hosts this view through setView.
        val inflater: LayoutInflater? = ContextCompat.getSystemService(activity!!, LayoutInflater::class.java)
        val dialogView = inflater!!.inflate(R.layout.set_off_net_sim_number_dialog, null)

        offNetSimNumberEntryBox = dialogView.findViewById(R.id.offNetSimNumberEntryBox)
        // Prefills the box with the stored number, if any, so it can be edited rather than
        // retyped.
        offNetSimNumberEntryBox.setText(Constants.getString("off net sim number"))

        // This negative button replaces the one set by createDialogBuilder, so its listener only
        // logs the click.
        val dialog = createDialogBuilder()
            .setTitle(getString(R.string.set_off_net_sim_number_dialog_title))
            .setMessage(getString(R.string.set_off_net_sim_number_dialog_explanation))
            .setView(dialogView)
            .setNegativeButton(R.string.global_Cancel) { _, _ -> log.user("Clicked cancel") }
            .setPositiveButton(R.string.global_OK) { _, _ -> }
            .create()

        // When the dialog is shown, set an onclick listener to its positive
        // button, that doesn't close the dialog. This lets us validate
        // the input and show an error dialog if the input isn't valid.
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                doChangeDemoSimNumber()
            }
        }

        return dialog
    }

    /**
     * Back or outside-tap cancel. The super call records the cancel analytic event.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        log.user("Close and clear Set Demo SIM Number dialog via back button")
    }

    /**
     * Validates the formatted number. If valid, saves it, dismisses, then calls successFunction.
     * If not, leaves this dialog open and shows an error.
     */
    internal fun doChangeDemoSimNumber() {
        val enteredDestination = offNetSimNumberEntryBox.text.toString()
        log.i("Entered SIM number '$enteredDestination'")

        val phoneNumbers = get<PhoneNumbers>()
        val formattedDestination = phoneNumbers.formatNumberToStore(enteredDestination)

        if (isValidSimNumber(formattedDestination)) {
            log.user("Clicked OK to set off-net SIM number to '$formattedDestination'")
            Constants.putString("off net sim number", formattedDestination)
            dismiss()
            successFunction()
        } else {
            log.user("Clicked OK with invalid SIM number '$formattedDestination'")
            // An invalid entry also clears any previously saved number.
            Constants.remove("off net sim number")

            val context: Context = activity!!

            AlertDialog.Builder(context)
                .setTitle(R.string.set_off_net_sim_number_dialog_invalid_input_title)
                .setMessage(R.string.set_off_net_sim_number_dialog_invalid_input_explanation)
                .setPositiveButton(R.string.global_OK) { _, _ ->
                    log.user("Clicked OK to clear error message")
                }.show()
        }
    }

    /**
     * Valid only if it starts with "+", has at least 8 characters and does not contain cpUsername.
     * "+1234567" (8 chars) passes the length check; "+123456" fails it.
     */
    private fun isValidSimNumber(simNumber: String?): Boolean {
        var validSimNumber = true

        if (simNumber.isNullOrEmpty() || !simNumber.startsWith("+") || simNumber.length < 8) {
            validSimNumber = false
        } else {
            val sipStore = get<SipStore>()
            val username = sipStore.cpUsername

            if (simNumber.contains(username)) {
                validSimNumber = false
            }
        }

        return validSimNumber
    }
}
