package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.call.OutgoingType
import com.cysadex.vm.exceptions.AccountException

/*
 * This interface represents the properties and methods that exist on the Account - which can be
 * thought of as the 'capabilities' of the Account. For the majority of account methods/properties
 * this could be implemented as mailbox methods. But there are a few on the Account which do not
 * conceptually belong on a Mailbox.
 */
interface AccountManagementInterface {
    /**
     * Method to refresh the current mailbox ID (and thus the settings held in the contentvalues) on
     * a background thread.
     *
     * @param forceUpdate true means update even if server not detected to have changed; false means
     * don't if server not detected to have changed
     */
    fun refreshSettings(forceUpdate: Boolean)

    fun uploadCriticalErrorToSas()

    fun setCurrentMailbox(mailboxId: Long)

    /**
     * getMailboxData is overloaded: this one looks up by mailbox ID, another by mailbox number,
     * and another takes no argument.
     */
    fun getMailboxData(mailboxId: Long): ContentValues?

    val currentMailbox: ContentValues?

    /**
     * A null result is possible as well as an AccountException, so callers must handle both.
     */
    @Throws(AccountException::class)
    fun getBCMData(): BCMData?

    fun setMailboxId(mailboxId: Long)

    @Throws(AccountException::class)
    fun isTrashAllowed(): Boolean

    @Throws(AccountException::class)
    fun isVoicemailAllowed(): Boolean

    @Throws(AccountException::class)
    fun isFaxesAllowed(): Boolean

    /**
     * Unlike its neighbours, this check declares no AccountException, so Java callers need no
     * try/catch.
     */
    fun isVoicemailTranscriptionAllowed(): Boolean

    @Throws(AccountException::class)
    fun isPhoneRemoteAllowed(): Boolean

    @Throws(AccountException::class)
    fun isIntegratedSmsAllowed(): Boolean

    @Throws(AccountException::class)
    fun isCallingPossible(): Boolean

    @Throws(AccountException::class)
    fun isDirectCallingPossible(): Boolean

    @Throws(AccountException::class)
    fun isCallHoldAllowed(): Boolean

    @Throws(AccountException::class)
    fun isThreeWayCallingAllowed(): Boolean

    @Throws(AccountException::class)
    fun isAttendedCallTransferAllowed(): Boolean

    @Throws(AccountException::class)
    fun isContactsTabAllowed(): Boolean

    @Throws(AccountException::class)
    fun isCallJumpAllowed(): Boolean

    @Throws(AccountException::class)
    fun isCallingAllowed(): Boolean

    @Throws(AccountException::class)
    fun isVoipAllowed(): Boolean

    @Throws(AccountException::class)
    fun isIMAllowed(): Boolean

    @Throws(AccountException::class)
    fun isGroupIMAllowed(): Boolean

    /**
     * Declares no AccountException, unlike the calling checks around it.
     */
    fun isNativeVoiceAllowed(): Boolean

    @Throws(AccountException::class)
    fun isMeetingAllowed(): Boolean

    @Throws(AccountException::class)
    fun isECMAllowed(): Boolean

    @Throws(AccountException::class)
    fun isICMAllowed(): Boolean

    @Throws(AccountException::class)
    fun isBCMAllowed(): Boolean

    @Throws(AccountException::class)
    fun useNetworkCallHistory(): Boolean

    @Throws(AccountException::class)
    fun isContactsIntegrationAllowed(): Boolean

    @Throws(AccountException::class)
    fun isCallJumpEnabled(): Boolean

    @Throws(AccountException::class)
    fun isPushToCellEnabled(): Boolean

    /**
     * Declares no AccountException, unlike isPushToCellEnabled above it.
     */
    fun isNativeVoiceEnabled(): Boolean

    @Throws(AccountException::class)
    fun isMessageCachingAllowed(): Boolean

    /**
     * @param newAvatar  The new avatar URL
     * @param callback   Will receive estimated time to completion
     *
     * API call: Notify server of new avatar URL on logged-in mailbox.
     * This sends the avatar as a POST body in the first 'Mailbox Update...' API.
     */
    fun changeAvatar(newAvatar: String, callback: KickData.KickCallback)

    /**
     * @param newPassword The new password to set
     * @param oldPassword The old password; needed for authentication
     * @param callback Callback which will receive estimated time to completion
     *
     * Triggers a 'Change Password' SIP request to Rhino, telling it to inform
     * the database of the changed password.
     * It will cause 401 responses from Mailbox until Rhino does that, hopefully
     * a few minutes hence.
     */
    fun changePassword(oldPassword: String, newPassword: String, callback: KickData.KickCallback)

    /**
     * @param mailboxNumber The mailbox number
     *
     * @return The data stored about the mailbox
     */
    fun getMailboxData(mailboxNumber: String): ContentValues?

    /**
     * @return The data stored about the mailbox
     */
    fun getMailboxData(): ContentValues?

    /**
     * Performs the API call to change the security e-mail address
     *
     * @param newSecurityEmail    The new security e-mail address
     * @param newAllowEmailLogin  Whether email-based logins are allowed
     * @param callback The callback to process the API response
     */
    fun changeSecurityEmail(newSecurityEmail: String, newAllowEmailLogin: Boolean, callback: KickData.KickCallback)

    /**
     * (Re)Start monitoring end time of current session, so we can fail out thereafter if device still isn't
     * properly registered.
     */
    fun checkSession()

    /**
     * Getter methods
     */
    val displayName: String?

    fun resetZoomUserIdAndToken()

    /**
     * The Zoom user ID and token are both nullable, so callers must cope with either being absent.
     */
    val zoomUserId: String?

    val zoomToken: String?

    /**
     * @return Returns the outgoing type specified in the ppstore.
     */
    @get:Throws(AccountException::class)
    val outgoingType: OutgoingType?

    val mailboxNumber: String?

    @Throws(AccountException::class)
    fun isPushToCellAllowed(): Boolean

    @Throws(AccountException::class)
    fun isVideoCallAllowed(): Boolean

    fun supportOver10kLines(): Boolean

    fun reconcileCaches()

    fun enableTranscriptions(enable: Boolean)

    /**
     * Returned as a StringBuilder, so callers can append to it directly.
     */
    fun getBaseSessionUrl(): StringBuilder?

    val primaryPhone: Boolean

    /**
     * Declares no AccountException, unlike most capability checks here.
     */
    fun isCometPollingAllowed(): Boolean

    /**
     * @return Returns the session ID specified in the ppstore
     */
    fun getSessionId(): String?

    /**
     * Logs out of an account.
     *
     * @param mailboxId The id of account to logout
     * @param reason    The reason for account logout
     */
    fun logoutAccount(mailboxId: Long, reason: String)

    /**
     * Delete all mailbox data and cache for the provided mailbox. If this is the current mailbox,
     * use preferences rather than MAILBOXNUMBER so that this works when called from the account
     * deleted authenticator callback.
     *
     * @param mailboxId
     */
    fun deleteMailbox(mailboxId: Long)

    fun refreshAdditionalIdentities()

    fun updateMailbox(values: ContentValues)
}
