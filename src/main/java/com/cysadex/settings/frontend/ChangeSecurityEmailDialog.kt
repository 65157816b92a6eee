package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.EmailAddressUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.engine.CommPortalVersion
import com.cysadex.engine.KickData
import com.cysadex.log.Logger

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Collects a new security email and the email-login flag and hands them to the Listener. The
 * engine's result comes back through the KickData.KickCallback methods below. Initial values come
 * from the arguments set in newInstance.
 */
class ChangeSecurityEmailDialog : SettingsDialog(), KickData.KickCallback, KoinComponent {
    interface Listener {
        fun onChangeSecurityEmail(newSecurityEmail: String, newAllowEmailLogin: Boolean, callback: KickData.KickCallback): Boolean
        fun onUpdateSecurityEmailView(securityEmail: String?, allowEmailLogin: Boolean)
    }

    private var listener: Listener? = null

    private lateinit var emailEntryBox: EditText
    private var newSecurityEmail: String? = null
    private var oldAllowEmailLogin = false
    private var newAllowEmailLogin = false
    private lateinit var emailLoginCheckbox: CheckBox
    private lateinit var emailLoginText: TextView

    override fun getAnalyticValue(): String
        = "Security email"

    fun getListener(): Listener? {
        return listener
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * False when there are no arguments or the key is absent.
     */
    val isArgOldAllowEmailLogin: Boolean
        get() {
            val args = arguments
            return if (args != null && args.containsKey(ARG_OLD_ALLOW_EMAIL_LOGIN)) {
                args.getBoolean(ARG_OLD_ALLOW_EMAIL_LOGIN)
            } else false
        }

    /**
     * Falls back to an empty string only when the key is absent. A null stored by newInstance
     * comes back as null.
     */
    private val argOldSecurityEmail: String?
        get() {
            val args = arguments
            return if (args != null && args.containsKey(ARG_OLD_SECURITY_EMAIL)) {
                args.getString(ARG_OLD_SECURITY_EMAIL)
            } else ""
        }

    /**
     * False unless the caller reported the server property as present. The checkbox stays hidden
     * while this is false.
     */
    val allowEmailLoginExists: Boolean
        get() {
            val args = arguments
            return if (args != null && args.containsKey(ARG_ALLOW_EMAIL_LOGIN_EXISTS)) {
                args.getBoolean(ARG_ALLOW_EMAIL_LOGIN_EXISTS)
            } else false
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Throws if the fragment is not attached to an activity.
        val inflater = ContextCompat.getSystemService(activity!!, LayoutInflater::class.java)!!
        val layout = inflater.inflate(R.layout.change_security_email_dialog, null)

        emailEntryBox = layout.findViewById(R.id.security_email_entry_box)
        emailLoginCheckbox = layout.findViewById<View>(R.id.checkbox_email_login) as CheckBox
        emailLoginText = layout.findViewById<View>(R.id.text_email_login) as TextView

        // Fill in the old security email and whether email login was allowed
        emailEntryBox.setText(argOldSecurityEmail)
        oldAllowEmailLogin = isArgOldAllowEmailLogin
        emailLoginCheckbox.setChecked(oldAllowEmailLogin)

        setupEmailLoginSettings()

        val builder = createDialogBuilder()
                .setTitle(getString(R.string.change_security_email_title))
                .setMessage(getString(R.string.security_email_not_set_text))
                .setView(layout)
                .setPositiveButton(R.string.global_OK) { _, _ -> }

        val alert = builder.create()

        alert.setOnShowListener {
            // Replacing the button's click listener after show stops the dialog from dismissing on
            // OK. It stays open while the request is checked and sent.
            alert.getButton(AlertDialog.BUTTON1).setOnClickListener {
                log.user("Clicked on OK button on the change security email dialog")
                AnalyticsAgent.logEvent("Setting changed",
                        "Setting changed",
                        "Security email")
                doChangeSecurityEmail()
            }

            // Setup ENTER button for keyboard
            emailEntryBox.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // A press of the enter key is treated as the OK button being pressed,
                    // but only if there's something in the edit box.
                    if (emailEntryBox.text.length > 0) {
                        log.user("Clicked on Done button on the keyboard")
                        doChangeSecurityEmail()
                        // Consuming the key stops the default Enter handling. An empty box falls
                        // through to return false.
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }

        return alert
    }


    /**
     * Set up the interface for the email login checkbox, showing it only
     * if shouldShowEmailLogin allows it
     */
    private fun setupEmailLoginSettings() {
        // Throws if the constant is not present.
        val easVersion = Constants.getString("EXTRA_EAS_VERSION")!!
        val brandingUtils = get<BrandingUtils>()
        val brandingAllows = brandingUtils.isEmailLoginAllowed()
        val show = shouldShowEmailLogin(brandingAllows, easVersion)
        if (show) {
            emailLoginCheckbox.setVisibility(View.VISIBLE)
            emailLoginText.setVisibility(View.VISIBLE)
        } else {
            emailLoginCheckbox.setVisibility(View.GONE)
            emailLoginText.setVisibility(View.GONE)
        }
    }


    /**
     * Decide whether we should show the email login checkbox
     * @param emailLoginAllowed True if the branding allows email login
     * @param easVersion The user's CommPortal version
     */
    fun shouldShowEmailLogin(emailLoginAllowed: Boolean, easVersion: String): Boolean {
        // Passes only when easVersion compares at or above 9.5.10 under CommPortalVersion's
        // ordering.
        val versionAllowed = CommPortalVersion(easVersion) >= CommPortalVersion("9.5.10")

        // Only show the email login checkbox if we allow email login on this app,
        // if security email allow email login server property exists,
        // and if the user's comm portal version is 9.5.10 or higher
        return (emailLoginAllowed && versionAllowed &&
                allowEmailLoginExists)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        log.user("Closing and clearing change security email dialog via back button")
    }

    /**
     * Actually apply the requested change.
     *
     * We request engine to perform the change for us.
     */
    fun doChangeSecurityEmail() {
        log.d("doChangeSecurityEmail")

        // Widgets are disabled before validation so OK or Enter cannot submit twice while a
        // request is pending. onFailure and a refused request re-enable them.
        setChangeSecurityEmailEnabled(false)

        newSecurityEmail = emailEntryBox.text.toString()
        newAllowEmailLogin = emailLoginCheckbox.isChecked

        // Zero means the input passed validation. A validation error goes through onFailure, so it
        // is logged as an "Other" failure and this dialog is dismissed.
        val stringId = checkChangeSecurityEmail()
        if (stringId != 0) {
            val failureString = getString(stringId)
            onFailure(failureString)
            return
        }

        log.d("doChangeSecurityEmail checked OK - passing to engine")
        AnalyticsAgent.logEvent("Security email change request")

        // A false return means the request was not handed on: the widgets come back and the dialog
        // stays open. A true return leaves them disabled until onSuccess or onFailure runs.
        listener?.let {
           // Non-null here, since it was set from the edit box above.
           if(!it.onChangeSecurityEmail(newSecurityEmail!!, newAllowEmailLogin, this)) {
               setChangeSecurityEmailEnabled(true)
               AnalyticsAgent.logEvent("Setting security email",
                       "Security email change succeeded?",
                       false,
                       "Failure reason",
                       "Network")
           }
        }
    }

    // KickData.KickCallback implementation
    /**
     * This is the callback that the engine calls us back on when the change security email request
     * succeeds
     */
    override fun onSuccess() {
        log.d("onChangeSecurityEmailSuccess")
        AnalyticsAgent.logEvent("Setting security email",
                "Security email change succeeded?",
                true)

        // Post back to the Main thread to show the resulting dialog
        val a = activity!!
        a.runOnUiThread {
            // Uses the values captured when the request was submitted, not the current widget
            // state. With no listener nothing is shown and this dialog stays open.
            listener?.let {
                // Set the security email and allow email login setting
                // here because we are reasonably sure that it worked (since we just
                // got a success back from the engine)
                it.onUpdateSecurityEmailView(newSecurityEmail, newAllowEmailLogin)

                // put up a success dialogue.
                val dialog = ChangeSecurityEmailSuccessDialog.newInstance(
                        getString(R.string.change_security_email_success))
                // The success dialog is shown through this fragment's manager before this dialog
                // is dismissed.
                dialog.show(requireFragmentManager(), "successDialog")

                // We're done, so close this dialog.
                dismiss()
            }
        }
    }

    /**
     * This is the callback that the engine calls back on when the change security email request
     * fails.
     */
    override fun onFailure(errorString: String?) {
        log.d("onChangeSecurityEmailFailure " + errorString)

        AnalyticsAgent.logEvent("Setting security email",
                "Security email change succeeded?",
                false,
                "Failure reason",
                "Other")

        // Post back to the Main thread to show the resulting dialog
        val a = activity!!
        a.runOnUiThread {
            val secEmailInUseError = getString(R.string.change_security_email_in_use_message)
            // The in-use case is recognised only by exact match with the localized resource text,
            // so the error must carry that same string. Inside this branch errorString equals a
            // non-null string, so it cannot be null.
            if (secEmailInUseError == errorString) {
                // Special-case the error that a supplied security alert email address is already
                // in use
                val dialog = ChangeSecurityEmailFailedDialog.newInstance(
                        R.string.change_security_email_in_use_title, errorString!!)
                dialog.show(requireFragmentManager(), "changesecemailfailed")
            } else {
                // Generic failure
                val dialog = ChangeSecurityEmailFailedDialog.newInstance(errorString ?: "")
                // A null error becomes an empty message.
                dialog.show(requireFragmentManager(), "changesecemailfailed")
            }

            // Re-enable widgets, as the change security email process is now over.
            setChangeSecurityEmailEnabled(true)

            // Closes the dialog after any failure, including local validation, so the user reopens
            // it to try again.
            dismiss()
        }
    }

    /**
     * Toggles the edit box and the dialog buttons together. The buttons are touched only once the
     * dialog is an AlertDialog.
     */
    private fun setChangeSecurityEmailEnabled(enable: Boolean) {
        log.d("setChangeSecurityEmailEnabled")
        emailEntryBox.setEnabled(enable)
        val d = dialog
        if (d is AlertDialog) {
            val b = d.getButton(DialogInterface.BUTTON_POSITIVE)
            b.setEnabled(enable)
            val c = d.getButton(DialogInterface.BUTTON_NEGATIVE)
            c.setEnabled(enable)
        }
    }

    /**
     * Check that the new security email settings are valid.
     *
     * @return the string resource ID of the error, or 0 if the settings are valid
     */
    private fun checkChangeSecurityEmail(): Int {
        log.d("checkChangeSecurityEmail")

        // Only the address format is checked here. Other rejections arrive from the engine through
        // onFailure.
        if (!EmailAddressUtils.isValidEmailAddress(newSecurityEmail)) {
            // Not valid by standard.
            return R.string.ERROR_CHANGE_SECURITY_EMAIL_INVALID
        }

        return 0
    }

    companion object {

        internal val log = Logger(ChangeSecurityEmailDialog::class.java)

        // Constants used for serializing the arguments
        private const val ARG_OLD_SECURITY_EMAIL = "oldSecurityEmail"
        private const val ARG_OLD_ALLOW_EMAIL_LOGIN = "oldAllowEmailLogin"
        private const val ARG_ALLOW_EMAIL_LOGIN_EXISTS = "allowEmailLoginExists"

        /**
         * Values are stored in the arguments Bundle so they survive the fragment being recreated.
         * The getters above read them back with defaults.
         */
        @JvmStatic
        fun newInstance(oldSecurityEmail: String?, oldAllowEmailLogin: Boolean,
                        allowEmailLoginExists: Boolean): ChangeSecurityEmailDialog {
            val frag = ChangeSecurityEmailDialog()
            val args = Bundle(1)
            args.putString(ARG_OLD_SECURITY_EMAIL,
                    oldSecurityEmail)
            args.putBoolean(ARG_OLD_ALLOW_EMAIL_LOGIN,
                    oldAllowEmailLogin)
            args.putBoolean(ARG_ALLOW_EMAIL_LOGIN_EXISTS, allowEmailLoginExists)
            frag.arguments = args
            return frag
        }
    }
}
