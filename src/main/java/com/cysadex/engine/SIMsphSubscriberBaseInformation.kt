package com.cysadex.engine

import android.content.ContentValues
import android.content.Context

import com.cysadex.common.BrandingUtils
import com.cysadex.engine.notifications.NotificationChannelManager
import com.cysadex.engine.notifications.SecurityEmailIntent
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper

import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * This class gets values from the `Msph_Subscriber_BaseInformation` service
 * indication and puts them into the mailbox database table. The values it
 * knows about are:
 *
 *  * `SecurityAddress` - this is the
 *  email address that is used if the user forgets their password.
 *  * `AllowEmailLogin` - this contains information about whether a
 *  user account has been configured to use a plausible username
 *  (i.e. an email address) or a phone number.
 *
 */
class SIMsphSubscriberBaseInformation(parameters: SIParameters,
                                      private val passwordExpirationHelper: PasswordExpirationHelper): MailboxServiceIndication("Msph_Subscriber_BaseInformation", parameters), KoinComponent {

    companion object {
        private val log = Logger(SIMsphSubscriberBaseInformation::class.java)
    }

    /* The value of the security email address */
    private var securityEmail = ""

    /* Whether the account has been configured to allow the use of a plausible username (e.g. an email address) */
    private var allowEmailLogin = false

    /* Whether the AllowEmailLogin field was present in the data */
    private var allowEmailLoginExists = false

    /* The date that the password was last changed. This may be empty if it was not provided by the server */
    private var passwordChangedDate = ""

    /* Whether password expiry is applied to this user */
    private var isPasswordAged = false

    /** CommPortal server version information, or the default value if this is not yet available */
    var easVersion: CommPortalVersion = CommPortalVersion("9.2")

    private val brandingUtils: BrandingUtils by inject()

    /**
     * The version string follows easVersion, which stays at the 9.2 default until a caller assigns
     * a newer one.
     */
    override fun specificVersion(): String {
        return MsphSubscriberBaseInformationUtils.calculateSpecificVersion(easVersion)
    }

    /**
     * Processes the data returned by Msph_Subscriber_BaseInformation from CommPortal.
     *
     * @param data The JSONObject slice of the whole response where the info we need it contained
     * @param objectIdentity Object identity containing state of server indicator
     * @param lastObject Whether this is the oldest returned object
     */
    @Throws(JSONException::class)
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {

        securityEmail = data.optString("SecurityAddress", "")
        allowEmailLogin = data.optBoolean("AllowEmailLogin", false)
        // optBoolean yields false both when the field is missing and when it is explicitly false,
        // so presence is checked separately. A missing field or an empty string counts as absent.
        val allowEmailLoginField = data.opt("AllowEmailLogin")
        allowEmailLoginExists = (allowEmailLoginField != null) && (allowEmailLoginField != "")
        passwordChangedDate = data.optString("PasswordChangedDate", "")
        isPasswordAged = data.optBoolean("IsPasswordAged", false)

        // Expiry notification channels are created only when the server sent at least one expiry
        // field. Otherwise opt returns null for both.
        if (NotificationChannelManager.useNotificationChannels() && (data.opt("PasswordChangedDate") != null || data.opt("IsPasswordAged") != null)) {
            NotificationChannelManager.createPasswordExpiredNotificationChannels(context as Context)
        }

        // This runs even when both fields are absent, with an empty date and false.
        passwordExpirationHelper.compare(passwordChangedDate, isPasswordAged)

        log.d("Extracted security email address '${securityEmail}' with allow email login value '${allowEmailLogin}' for mailbox id '${mailboxId}' from JSON: ${data}")

        // Without password reset branding, the security email notification is never sent or
        // cleared here.
        if (brandingUtils.isPasswordResetEnabled && mailboxId != -1L) {
            // Nothing is done while the mailbox id is still -1.
            if (securityEmail.isEmpty()) {
                log.d("No security email set, set persistent notification for mailbox ${mailboxId}")
                // An empty address, including one missing from the data, raises the persistent
                // notification. Any non-empty value clears it.
                SecurityEmailIntent.get().send(context as Context, mailboxId, mailboxNumber)
            } else {
                log.d("Security email set, clear persistent notification for mailbox ${mailboxId}")
                SecurityEmailIntent.get().clear(context as Context, mailboxId)
            }
        }
    }

    /**
     * Gets the ContentValues to store into the database for the subscriber_base_information.
     *
     * @param values A new empty ContentValues object to put values into
     */
    override fun saveValues(values: ContentValues) {
        log.d("Put security email address into provided ContentValues ${securityEmail}")
        // Each value is written whether or not it was present. allow_email_login_exists lets
        // readers tell a defaulted false from one the server sent.
        values.put("security_email", securityEmail)
        log.d("Put allow email login into provided ContentValues ${allowEmailLogin}")
        values.put("allow_email_login", allowEmailLogin)
        log.d("Put allow email login exists into provided ContentValues ${allowEmailLoginExists}")
        values.put("allow_email_login_exists", allowEmailLoginExists)
    }
}
