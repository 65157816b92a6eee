package com.cysadex.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.PasswordStore
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.util.PasswordBox
import com.cysadex.util.Strings
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * A collection of static methods for use by all classes
 * related to the login ui flow
 */
object LoginUtils : KoinComponent {

    private val log: Logger = Logger(LoginUtils::class.java)

    /**
     * Sets up the forgotten details UI.
     *
     * If password reset is enabled, only the reset account link is shown. Otherwise, if
     * there is a forgotten details URL, the forgotten details link is shown; clicking it
     * either requests the self-prov parameters or opens the URL. If neither applies, only
     * the forgotten details text is shown.
     *
     * @param activity                      The activity which is being displayed (this is
     *                                      used to start a new activity to visit the URL).
     * @param forgottenDetailsLink          The UI which (when clicked) opens a link to
     *                                      the bespoke forgotten details URL.
     * @param forgottenDetailsText          The UI shown when there is neither a forgotten
     *                                      details URL nor password reset.
     * @param resetAccountLink              The UI which, when clicked, initiates the
     *                                      password reset process.
     * @param selfProvisioningInterface     Used to retrieve the self-prov parameters
     *                                      from self-prov.
     * @param callback                      Informs the caller of the status of the
     *                                      self-prov config request.
     * @param dialogListener                Shows the loading dialog while the self-prov
     *                                      config request is made.
     */
    @JvmStatic
    fun handleForgotPasswordUI(
        activity: Activity, forgottenDetailsLink: View,
        forgottenDetailsText: View, resetAccountLink: TextView,
        selfProvisioningInterface: SelfProvisioningInterface?,
        callback: SelfProvConfigCallback,
        dialogListener: LoadingDialogListener
    ) {
        // Resolved from Koin on each call.
        val brandingUtils: BrandingUtils = get()
        val forgottenDetailsUrl = brandingUtils.forgottenDetailsUrl

        // Password reset takes priority over any forgotten details URL.
        if (brandingUtils.isPasswordResetEnabled) {
            log.d("Password reset enabled - show the button and hide forgotten details URL")
            forgottenDetailsLink.visibility = View.GONE
            forgottenDetailsText.visibility = View.GONE
            resetAccountLink.visibility = View.VISIBLE
        } else if (!Strings.isEmpty(forgottenDetailsUrl)) {
            log.d("Found a forgotten details URL - displaying link and hiding password reset button")
            forgottenDetailsText.visibility = View.GONE
            forgottenDetailsLink.visibility = View.VISIBLE
            resetAccountLink.visibility = View.GONE
            forgottenDetailsLink.setOnClickListener {
                // "SELF_PROV" is a sentinel value. It means fetch parameters from self-prov
                // instead of opening the value as a URL.
                val selfProv = "SELF_PROV" == forgottenDetailsUrl
                AnalyticsAgent.logEvent(
                    "Password reset request",
                    "Retrieve with",
                    if (selfProv) "Self-prov" else
                        "Bespoke URL"
                )
                if (selfProv) {
                    log.user("Clicked forgotten details using self prov")
                    // selfProvisioningInterface must be non-null whenever the URL is the sentinel,
                    // or !! throws NullPointerException.
                    selfProvisioningInterface!!.requestUrlParameters(callback)
                    dialogListener.showLoadingDialog()
                } else {
                    log.user("Clicked forgotten details using bespoke URL")
                    // Any other non-empty value is parsed as a URI and opened with ACTION_VIEW.
                    val browserIntent = Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse(forgottenDetailsUrl)
                    )
                    activity.startActivity(browserIntent)
                }
            }
        } else {
            log.d("Did not find a forgotten details URL and password reset is disabled - hiding all UI")
            forgottenDetailsLink.visibility = View.GONE
            forgottenDetailsText.visibility = View.VISIBLE
            resetAccountLink.visibility = View.GONE
        }
    }

    /**
     * Puts the password box in "clear" mode if there is a stored
     * password, otherwise in "hide" mode.
     *
     * @param passwordBox     the password box view
     * @param password        the stored password
     */
    @JvmStatic
    fun adjustPasswordBox(passwordBox: PasswordBox, password: String) {
        // A stored password is shown in clear mode. An empty one switches the box to hide mode.
        if (password.isNotEmpty()) {
            log.i("There is a stored password. Auto-populate password field with stored password. User prevented from viewing their password.")
            passwordBox.clearMode()
        } else {
            log.i("Stored password is empty.")
            passwordBox.hideMode()
        }
    }

    /**
     * Checks if a number, ignoring dashes, has one of the lengths allowed by
     * BRAND_MAILBOX_LENGTH.
     */
    @JvmStatic
    fun isValidNumber(context: Context, number: String): Boolean {
        // dropLastWhile discards trailing empty entries, so "10,11," gives ["10", "11"]. Each
        // entry goes to parseInt, so spaces or non-digits throw NumberFormatException.
        val mailboxLength = context.getString(R.string.BRAND_MAILBOX_LENGTH).split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        val allowableMailboxLengths = IntArray(mailboxLength.size)
        for (i in allowableMailboxLengths.indices) {
            allowableMailboxLengths[i] = Integer.parseInt(mailboxLength[i])
        }
        // Only dashes are removed; spaces, '+' and brackets still count toward the length. With
        // "10,11", "555-123-4567" has 10 characters and is valid.
        val numberWithoutDashes = number.replace("-", "")
        for (allowableMailboxLength in allowableMailboxLengths) {
            if (allowableMailboxLength == numberWithoutDashes.length) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun getWrongPhoneNumberLengthMsg(context: Context): String {
        // With "10,11" and login_or "or", the message is "10 or 11".
        val mailboxLength = context.getString(R.string.BRAND_MAILBOX_LENGTH)
        val loginOr = context.getString(R.string.login_or)
        return mailboxLength.replace(",", " $loginOr ")
    }

    @JvmStatic
    fun removeDashesFromNumber(number: String): String {
        // "-" has no special meaning in a regex, so this matches number.replace("-", "").
        return Regex("-").replace(number, "")
    }

    @JvmStatic
    fun clearSavedPassword() {
        // Clears the flag, both saved entries and the stored password together, so none of them is
        // left behind on its own.
        Constants.putBoolean("remember password", false)
        Constants.remove("saved mailbox")
        Constants.remove("saved uri")
        PasswordStore.clearCommPortalPassword()
    }

    @JvmStatic
    fun savePassword(number: String, password: String, uri: String?) {
        Constants.putBoolean("remember password", true)
        Constants.putString("saved mailbox", number)
        // uri may be null and is passed through unchanged.
        Constants.putString("saved uri", uri)
        PasswordStore.storeCommPortalPassword(password)
    }

    @JvmStatic
    fun getStoredUri(): String? {
        return Constants.getString("saved uri")
    }

    @JvmStatic
    fun getStoredMailboxNumber(): String? {
        return Constants.getString("saved mailbox")
    }
}
