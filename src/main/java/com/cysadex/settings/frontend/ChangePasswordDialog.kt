package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.KickData
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationNotification
import com.cysadex.util.ChangePasswordUtils

/**
 * Shows a dialog for changing the user's password.  On clicking "OK" this dialog
 * checks that the fields look correct, disables its inputs, and passes the
 * passwords to a listener.  The inputs stay disabled until one of the callback
 * methods (onSuccess or onFailure) is subsequently called.  If the password
 * change succeeds, then a dialog pops up saying so and closes this one.  If it
 * fails, a dialog pops up to say so, and the user is allowed to have another go.
 */
class ChangePasswordDialog : SettingsDialog(), KickData.KickCallback {

    private lateinit var oldPasswordBox: EditText
    private lateinit var newPasswordBox1: EditText
    private lateinit var newPasswordBox2: EditText
    var listener: Listener? = null

    /**
     * A callback for controller classes to implement so they can receive password change
     * requests from ChangePasswordDialog.
     */
    interface Listener {
        /**
         * Called when the user submits passwords that pass the local checks.
         */
        fun onChangePassword(
                oldPassword: String,
                newPassword: String,
                callback: KickData.KickCallback): Boolean
    }

    override fun getAnalyticValue(): String = "Password"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Grab arguments supplied to newInstance.
        val isNumeric = arguments!!.getBoolean("numeric")

        // Inflate the dialog layout.
        val inflater: LayoutInflater =
                ContextCompat.getSystemService(activity!!,
                        LayoutInflater::class.java)!!
        // Null parent is used because the AlertDialog attaches the view through setView, not the
        // inflater.
        val v = inflater.inflate(R.layout.change_password_dialog, null)

        // Get the text boxes from the view.
        oldPasswordBox = v.findViewById(R.id.old_password_entry_box)
        newPasswordBox1 = v.findViewById(R.id.new_password_entry_box_1)
        newPasswordBox2 = v.findViewById(R.id.new_password_entry_box_2)

        // Use the builder method to be sure we're using the correct theme.
        val dialog_builder = createDialogBuilder()
                .setTitle(getString(R.string.change_password_title))
                .setView(v)
                .setPositiveButton(R.string.global_OK) { _, _ -> }

        // Set the typeface to the default so it actually shows the asterisks for passwords.
        oldPasswordBox.typeface = Typeface.DEFAULT
        newPasswordBox1.typeface = Typeface.DEFAULT
        newPasswordBox2.typeface = Typeface.DEFAULT

        // If requested, set the boxes to be numeric only.
        if (isNumeric) {
            ChangePasswordUtils.makeBoxNumeric(oldPasswordBox)
            ChangePasswordUtils.makeBoxNumeric(newPasswordBox1)
            ChangePasswordUtils.makeBoxNumeric(newPasswordBox2)
        }

        // Set up the OK button handler once the dialog is shown, so that a click on "OK"
        // doesn't automatically dismiss the dialog.
        val dialog = dialog_builder.create()
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is shown. Setting a new click
            // listener replaces AlertDialog's own handler, which would dismiss the dialog after
            // the click.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                log.user("Clicked on OK button on the change password dialog")
                AnalyticsAgent.logEvent("Setting changed", "Setting changed", "Password")
                doChangePassword()
            }

            // Also handle the Done/Login button on the soft keyboard.
            val passwordBox: EditText = dialog.findViewById(R.id.new_password_entry_box_2)
            // Enter submits only on key down, only while this box has focus and only when it holds
            // text; in every other case false is returned so the key is handled as normal.
            passwordBox.setOnKeyListener { _, keyCode, event ->
                var consume = false
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // If the edit text box has the focus then press the button.
                    if (passwordBox.isFocused) {
                        if (passwordBox.text.isNotEmpty()) {
                            log.user("Clicked on Done button on the keyboard")
                            doChangePassword()
                            consume = true
                        }
                    }
                }
                consume
            }
        }

        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        log.user("Close and clear change password dialog via back button")
    }

    /**
     * Takes the password text boxes and checks that the user has filled them in
     * correctly. If there is an issue, shows it in a failure dialog. If there isn't,
     * passes the passwords to the change password flow.
     */
    fun doChangePassword() {
        log.d("doChangePassword")
        // Inputs and buttons are disabled first so repeated taps cannot submit twice. They come
        // back on a rejection below, or through clearChangePassword when the success or failure
        // dialog is dismissed.
        setChangePasswordEnabled(false)

        // Collect the passwords from the edit boxes.
        val currentPassword = oldPasswordBox.text.toString()
        val newPassword1 = newPasswordBox1.text.toString()
        val newPassword2 = newPasswordBox2.text.toString()

        // Check that the passwords will be accepted locally.
        val errorId =
                ChangePasswordUtils.checkPasswords(currentPassword, newPassword1, newPassword2)

        // Zero means all local checks passed; any other value is a string resource id for the
        // error.
        if (errorId != 0) {
            // If a local check fails then pop up a dialog describing the error.
            val errorString = getString(errorId)
            // The inputs stay disabled here; dismissing the failure dialog clears all three boxes
            // and re-enables them.
            onFailure(errorString)

            AnalyticsAgent.logEvent("Setting password",
                    "Password change succeeded?", false,
                    "Failure reason", errorString)
        } else {
            // Pass the new password to the engine to see if it's allowed.
            log.d("doChangePassword checked OK - passing to engine")
            // This dialog is passed as the KickCallback, so the engine's outcome arrives through
            // onSuccess or onFailure.
            val success = listener?.onChangePassword(currentPassword, newPassword1, this) ?: return
            // If the request was rejected, re-enable the inputs so the user can try again.
            if (success) {
                AnalyticsAgent.logEvent("Setting password",
                        "Password change succeeded?", true)
            } else {
                setChangePasswordEnabled(true)
                AnalyticsAgent.logEvent("Setting password",
                        "Password change succeeded?", false,
                        "Failure reason", "Server rejected")
            }
        }
    }

    /**
     * Called when the engine successfully changes the password.  Pops up a dialog to say
     * that the change succeeded and clears the PasswordExpirationNotification.
     */
    override fun onSuccess() {
        log.d("onChangePasswordSuccess")
        val activity = activity!!
        // The fragment is shown from the UI thread, so this callback may be called on any thread.
        activity.runOnUiThread {
            val message = getString(R.string.change_password_success)
            // This dialog becomes the target fragment, so the success dialog can clear and dismiss
            // it when closed.
            ChangePasswordSuccessDialog.newInstance(this,
                    message).show(requireFragmentManager(), "successDialog")
        }
        val passwordExpirationNotification = PasswordExpirationNotification(activity)
        passwordExpirationNotification.clear()
    }

    /**
     * On a failure, pops up a failure dialog and clears the state of the UI.
     *
     * @param errorString the reason we failed.
     */
    override fun onFailure(errorString: String?) {
        log.d("onChangePasswordFailure $errorString")
        val activity = activity!!
        activity.runOnUiThread {
            ChangePasswordFailedDialog
                    .newInstance(this, errorString ?: "")
                    .show(requireFragmentManager(), "changepwdfailed")
        }
    }

    /**
     * Locks or unlocks the whole form; the safe cast skips the buttons when no AlertDialog exists
     * yet.
     */
    private fun setChangePasswordEnabled(enable: Boolean) {
        log.d("setChangePasswordEnabled")
        oldPasswordBox.isEnabled = enable
        newPasswordBox1.isEnabled = enable
        newPasswordBox2.isEnabled = enable
        (dialog as? AlertDialog)?.let {
            it.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = enable
            it.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = enable
        }
    }

    /**
     * Clears the state of the ChangePasswordDialog UI, allowing the user to try
     * again and reallocating focus to the users current password input.
     */
    fun clearChangePassword() {
        log.d("clearChangePassword")
        // All three boxes are emptied after any failure, including the ones the user typed
        // correctly.
        oldPasswordBox.setText("")
        newPasswordBox1.setText("")
        newPasswordBox2.setText("")
        oldPasswordBox.requestFocus()
        setChangePasswordEnabled(true)
    }

    companion object {

        val log = Logger(ChangePasswordDialog::class.java)

        /**
         * Create a new change password dialog
         *
         * @param numeric whether the password boxes should accept numbers only.
         */
        @JvmStatic
        fun newInstance(numeric: Boolean): ChangePasswordDialog {
            val frag = ChangePasswordDialog()
            // Supply numeric input as an argument.
            val args = Bundle(1)
            // Read back under the same key in onCreateDialog.
            args.putBoolean("numeric", numeric)
            frag.arguments = args
            return frag
        }
    }
}
