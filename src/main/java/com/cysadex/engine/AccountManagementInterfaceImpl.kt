/*
 * Serves account-level queries and commands for one selected mailbox. It reads and writes mailbox
 * records through MailboxDBAdapter. It decides feature availability by combining the
 * class-of-service options from MailboxManager with SIP store, device and native-voice state. It
 * turns account changes into work by kicking MailboxManager with a WorkRequest and an optional
 * payload. The mutable mailboxId field picks the mailbox for every lookup that takes no explicit
 * ID; it starts from MailboxId.get(), setMailboxId replaces it, and logoutAccount sets it to -1.
 */
package com.cysadex.engine

import android.content.ContentValues
import android.content.Intent

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.EmergencyCallUtils
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.call.OutgoingType
import com.cysadex.common.Banana
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.MailboxId
import com.cysadex.common.compat.DeviceCompatibility
import com.cysadex.common.frontend.AppReceivers
import com.cysadex.contacts.ContactManager
import com.cysadex.contacts.LargeBGContactManager
import com.cysadex.engine.notifications.PasswordIntent
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationNotification
import com.cysadex.login.expiration.PasswordExpirationPreferences
import com.cysadex.login.expiration.PasswordExpirationWorker
import com.cysadex.pjsip.PPSData
import com.cysadex.pps.SipStore
import com.cysadex.settings.frontend.VoWiFiHelper
import com.cysadex.vm.common.DBUtils
import com.cysadex.vm.exceptions.AccountException

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AccountManagementInterfaceImpl(
    private val context: EngineContext,
    private val mailboxManager: MailboxManager,
    private val db: MailboxDBAdapter
) : AccountManagementInterface, KoinComponent {

    /**
     * Shared selector for getMailbox, getMailboxData(), isMessageCachingAllowed and the log
     * messages; -1 after logout, so mailbox lookups made after that have no valid ID to use.
     */
    private var mailboxId: Long = MailboxId.get()
    // Injected lazily via Koin
    private val brandingUtils: BrandingUtils by inject()
    private val sipStore: SipStore by inject()

    /**
     * Returns null when MailboxManager has no mailbox for the current ID, which is why callers
     * either null-check or use !!.
     */
    private fun getMailbox(): Mailbox? = mailboxManager.getMailbox(mailboxId)

    /**
     * Read on every access rather than cached, so permission checks always see MailboxManager's
     * current options.
     */
    private val cosOptions: CosOptions
        get() = mailboxManager.cosOptions

    override fun setMailboxId(mailboxId: Long): Unit {
        this.mailboxId = mailboxId
    }

    override fun getMailboxData(): ContentValues? = getMailboxData(mailboxId)

    override fun getMailboxData(mailboxId: Long): ContentValues? = db.getMailboxDataContentValues(mailboxId)

    override fun getMailboxData(mailboxNumber: String): ContentValues? = db.getMailboxDataContentValues(mailboxNumber)

    override val mailboxNumber: String? get() = getMailbox()?.number

    /**
     * Reading this property has a side effect: each read that finds no current mailbox in the
     * database also removes accounts from the native account manager.
     */
    override val currentMailbox: ContentValues? get() {
        val mailboxFromDb = db.currentMailbox
        if (mailboxFromDb == null) {
            // No current mailbox, so clear any accounts left in the native account manager
            mailboxManager.removeAccountsFromNative()
        }
        return mailboxFromDb
    }

    override fun setCurrentMailbox(mailboxId: Long): Unit = db.setCurrentMailbox(mailboxId)

    override fun updateMailbox(values: ContentValues) {
        // Requires a loaded mailbox for the current ID; the !! throws instead of silently dropping
        // the values.
        getMailbox()!!.saveValues(values)
    }

    override fun deleteMailbox(mailboxId: Long) {
        log.i("Deleting mailbox, ID:$mailboxId")
        // -1 is the value logoutAccount stores as "no mailbox", so it is never passed on to the
        // database delete.
        if (mailboxId != -1L) {
            db.deleteMailbox(mailboxId)
        }
    }

    override fun enableTranscriptions(enable: Boolean) {
        val mboxUpdate = ContentValues(2)
        // The client_changed_show_stt flag is written together with the new show_stt value in one
        // save, and only then is the SEND_MAILBOX_COMMANDS request kicked, so the queued work sees
        // both values.
        mboxUpdate.put("client_changed_show_stt", true)
        mboxUpdate.put("show_stt", enable)
        getMailbox()!!.saveValues(mboxUpdate)
        mailboxManager.kick(WorkRequest.SEND_MAILBOX_COMMANDS)
    }

    override fun reconcileCaches(): Unit = context.caches.reconcileAllCaches()

    /**
     * Packs the passwords and callback into one ChangePasswordData payload and queues it; nothing
     * is returned here, so any outcome has to come back through the callback.
     */
    override fun changePassword(oldPassword: String, newPassword: String, callback: KickData.KickCallback) {
        log.d("Change password")
        val data = ChangePasswordData().apply {
            setOldPassword(oldPassword)
            setNewPassword(newPassword)
            setCallback(callback)
        }
        mailboxManager.kick(WorkRequest.CHANGE_PASSWORD, data)
    }

    override fun changeSecurityEmail(newSecurityEmail: String, newAllowEmailLogin: Boolean, callback: KickData.KickCallback) {
        log.d("Change security email")
        val data = ChangeSecurityEmailData().apply {
            this.newSecurityEmail = newSecurityEmail
            this.newAllowEmailLogin = newAllowEmailLogin
            this.callback = callback
        }
        mailboxManager.kick(WorkRequest.CHANGE_SECURITY_EMAIL, data)
    }

    override fun changeAvatar(newAvatar: String, callback: KickData.KickCallback) {
        log.d("Change avatar to $newAvatar")
        val data = ChangeAvatarData().apply {
            this.newAvatar = newAvatar
            this.callback = callback
        }
        mailboxManager.kick(WorkRequest.CHANGE_AVATAR, data)
    }

    override fun isMessageCachingAllowed(): Boolean = db.isMessageCachingAllowed(mailboxId)

    override fun isVoicemailAllowed(): Boolean = cosOptions.isVoicemailAllowed

    override fun isFaxesAllowed(): Boolean = cosOptions.isFaxesAllowed

    /**
     * Reads the cos_allow_stt column straight from the mailbox row rather than from cosOptions,
     * passing true as the default; throws if the current mailbox has no data.
     */
    override fun isVoicemailTranscriptionAllowed(): Boolean =
            DBUtils.getValBool(getMailboxData()!!, "cos_allow_stt", true)

    /**
     * Needs all four conditions; with native voice enabled, video is refused even when the service
     * options, SIP store and device all allow it.
     */
    override fun isVideoCallAllowed(): Boolean =
            cosOptions.isVideoCallAllowed &&
                    sipStore.isVideoAllowed &&
                    DeviceCompatibility.isVideoSupported &&
                    !isNativeVoiceEnabled()

    override fun isCallJumpAllowed(): Boolean = cosOptions.isCallJumpAllowed

    /**
     * Allowed-versus-enabled split: the option alone is not enough, VoIP must be usable and native
     * voice off.
     */
    override fun isCallJumpEnabled() : Boolean = isCallJumpAllowed() && isVoipAllowed() && !isNativeVoiceEnabled()

    override fun isPhoneRemoteAllowed(): Boolean = cosOptions.isPhoneRemoteAllowed

    override fun isECMAllowed(): Boolean = cosOptions.isECMAllowed

    override fun isICMAllowed(): Boolean = cosOptions.isICMAllowed

    override fun isBCMAllowed(): Boolean = cosOptions.isBCMAllowed

    override fun isContactsTabAllowed(): Boolean = cosOptions.isContactsTabAllowed

    /**
     * Returns false both when there is no mailbox and when the lookup throws, so a failure reads
     * as "not allowed" and is only logged.
     */
    override fun isCometPollingAllowed(): Boolean {
        var result = false
        try {
            getMailbox()?.let {
                result = it.workRequestManager.mainWorkThread.isAutoSyncEnabled(15)
            }
        } catch (e: Exception) {
            log.exception("Failed to check whether COMET polling allowed ", e)
        }
        return result
    }

    override fun isContactsIntegrationAllowed(): Boolean = cosOptions.isContactsIntegrationAllowed

    override fun isTrashAllowed(): Boolean = cosOptions.isTrashAllowed

    /**
     * This and the next two messaging checks are turned off whenever the mailbox reports
     * supportOver10kLines.
     */
    override fun isIMAllowed(): Boolean = cosOptions.isIMAllowed && !supportOver10kLines()

    override fun isGroupIMAllowed(): Boolean = cosOptions.isGroupIMAllowed && !supportOver10kLines()

    override fun isIntegratedSmsAllowed(): Boolean = cosOptions.isIntegratedSmsAllowed && !supportOver10kLines()

    /**
     * VoIP and native voice exclude each other: enabling native voice makes VoIP unavailable
     * regardless of the service options.
     */
    override fun isVoipAllowed(): Boolean = !isNativeVoiceEnabled() && cosOptions.isVoipAllowed

    /**
     * True if any calling path exists; device telephony support alone is enough even when every
     * account option is off.
     */
    override fun isCallingAllowed(): Boolean = isNativeVoiceEnabled() || isVoipAllowed() ||
            isPhoneRemoteAllowed() || NativeTelephonyUtils.supportsTelephony()

    /**
     * A SIM on its own makes calling possible; otherwise VoIP or phone remote must be allowed.
     */
    override fun isCallingPossible(): Boolean =
        (isNativeVoiceAllowed() && EmergencyCallUtils.hasSIM()) ||
            isVoipAllowed() ||
            isPhoneRemoteAllowed() ||
            EmergencyCallUtils.hasSIM()

    /**
     * Same as isCallingPossible but without phone remote; native voice only counts when a SIM is
     * present.
     */
    override fun isDirectCallingPossible(): Boolean =
        (isNativeVoiceEnabled() && EmergencyCallUtils.hasSIM()) ||
            isVoipAllowed() ||
            EmergencyCallUtils.hasSIM()

    /**
     * Enabled means allowed by the service options and switched on in the native_voice_enabled
     * column; missing mailbox data gives false.
     */
    override fun isNativeVoiceEnabled(): Boolean {
        val mailboxData = getMailboxData()
        return isNativeVoiceAllowed() && mailboxData != null &&
                DBUtils.getValBool(mailboxData, "native_voice_enabled", false)
    }

    /**
     * Unlike the other option getters, an AccountException here becomes false, so
     * isNativeVoiceEnabled and the checks built on it do not throw for this reason.
     */
    override fun isNativeVoiceAllowed(): Boolean =
        try {
            cosOptions.isNativeVoiceAllowed
        }
        catch (e: AccountException) {
            false
        }

    override fun useNetworkCallHistory(): Boolean = cosOptions.useNetworkCallHistory()

    override fun isPushToCellAllowed(): Boolean = cosOptions.isPushToCellAllowed

    override fun isPushToCellEnabled(): Boolean = isPushToCellAllowed() && isVoipAllowed() && !isNativeVoiceEnabled()

    override fun isAttendedCallTransferAllowed(): Boolean = cosOptions.isAttendedCallTransferAllowed()

    override fun isCallHoldAllowed(): Boolean = cosOptions.isCallHoldAllowed()

    override fun isThreeWayCallingAllowed(): Boolean = cosOptions.isThreeWayCallingAllowed()

    override fun isMeetingAllowed(): Boolean = cosOptions.isMeetingAllowed

    /**
     * Provisioned data wins: when PPS data exists and forbids the user from choosing, its setting
     * is returned; otherwise the user's stored incoming_primary_phone value is used, defaulting to
     * false.
     */
    override val primaryPhone: Boolean get() {
        var primaryPhone: Boolean
        val ppsData: PPSData? = sipStore.ppsData

        if (ppsData != null && !ppsData.userCanSetPrimaryPhone) {
            log.d("getPrimaryPhone, user not allowed to set")
            primaryPhone = ppsData.primaryPhoneSetting
        } else {
            log.d("getPrimaryPhone, user allowed to set")
            primaryPhone = DBUtils.getValBool(getMailboxData()!!, "incoming_primary_phone", false)
        }

        return primaryPhone
    }

    override fun uploadCriticalErrorToSas() {
        // Kick the mailbox to process the critical upload request
        mailboxManager.kick(WorkRequest.UPLOAD_CRITICAL_ERROR_TO_SAS)
    }

    override val outgoingType: OutgoingType? get() {
        if (!isCallingAllowed()) {
            return null
        }

        var data = getMailboxData()
        val types = OutgoingType.values()
        // The column stores the enum ordinal, so reordering OutgoingType would change the meaning
        // of saved rows.
        val dbOutgoingType = types[data!!.getAsInteger("outgoing_type")!!]
        var changedToDefault = false
        var outgoingType: OutgoingType? = dbOutgoingType

        // Example: stored VOIP, VoIP now disallowed, native voice off gives CTD; if phone remote
        // is also disallowed the next check turns CTD into MOBILE, and both changes mark the value
        // for saving.
        if (outgoingType == OutgoingType.VOIP && !isVoipAllowed()) {
            // Make sure we don't still think our outgoing type is VoIP when it no longer is
            if (isNativeVoiceEnabled()) outgoingType = OutgoingType.MOBILE else outgoingType = OutgoingType.CTD
            changedToDefault = true
        }

        if (outgoingType == OutgoingType.CTD && !isPhoneRemoteAllowed()) {
            // Make sure we don't still think our outgoing type is CTD when it no longer is
            outgoingType = OutgoingType.MOBILE
            changedToDefault = true
        }

        // Losing telephony yields null but does not set changedToDefault, so the stored type is
        // left untouched and can apply again if telephony returns.
        if (outgoingType == OutgoingType.MOBILE && !NativeTelephonyUtils.supportsTelephony()) {
            // Make sure we don't still think our outgoing type is MOBILE when telephony isn't
            // supported
            outgoingType = null
        }

        // Persists the fallback so later reads start from it; a null result is never written.
        if (changedToDefault && outgoingType != null) {
            data = ContentValues(1)
            data.put("outgoing_type", outgoingType.ordinal)
            updateMailbox(data)
        }

        return outgoingType
    }

    override fun getBCMData(): BCMData? {
        return mailboxManager.getBCMData()
    }

    /**
     * This getter and the two below it log an error and return null when the mailbox is missing
     * instead of throwing.
     */
    override val displayName: String? get() {
        val mailbox = getMailbox()
        return when (mailbox) {
            null -> {
                log.e("Failed getting mailbox with ID:$mailboxId")
                null
            }
            else -> mailbox.displayName
        }
    }

    override val zoomUserId: String? get() {
        val mailbox = getMailbox()
        return when (mailbox) {
            null -> {
                log.e("Failed getting mailbox with ID:$mailboxId")
                null
            }
            else -> mailbox.webCollabId
        }
    }

    override val zoomToken: String? get() {
        val mailbox = getMailbox()
        return when (mailbox) {
            null -> {
                log.e("Failed getting mailbox with ID:$mailboxId")
                null
            }
            else -> mailbox.webCollabToken
        }
    }

    /**
     * Requires a loaded mailbox; clears the same webCollabId and webCollabToken values that
     * zoomUserId and zoomToken return.
     */
    override fun resetZoomUserIdAndToken() {
        log.i("Resetting Zoom user ID and token")
        getMailbox()!!.resetWebCollabIdAndToken()
    }

    override fun getBaseSessionUrl(): StringBuilder? {
        return getMailbox()?.baseSessionUrl
    }

    override fun getSessionId(): String? {
        return getMailbox()?.sessionId
    }

    /**
     * A missing mailbox is logged and treated as false, which leaves the IM, group IM and SMS
     * checks to the service options.
     */
    override fun supportOver10kLines(): Boolean {
        val result: Boolean
        val mailbox = getMailbox()

        result = when (mailbox) {
            null -> {
                log.e("Failed getting mailbox with ID:$mailboxId")
                false
            }
            else -> mailbox.supportOver10kLines()
        }

        return result
    }

    /**
     * Refresh the latest settings if it past the re-poll time since the last download
     * or when force update is true
     * @param forceUpdate true to force settings download without checking the last download timestamp
     */
    override fun refreshSettings(forceUpdate: Boolean) {
        log.d("refreshSettings")

        var lastUpdateSettingsTimestamp: Long = 0
        try {
            // If an AccountException is thrown, the timestamp stays 0, so the elapsed time equals
            // the current clock value and will exceed any shorter period.
            lastUpdateSettingsTimestamp = mailboxManager?.findWorkRequestManager()!!.mainWorkThread.lastUpdateSettingsRetrievalTimeMs
        } catch (e: AccountException) {
            log.exception("Unable to retrieve settings retrieval time", e)
        }

        val timeSinceLastUpdateSettings = context.currentTimeMillis() - lastUpdateSettingsTimestamp
        // Example: last retrieval at 1,000,000 ms, now 1,500,000 ms, period 600,000 ms gives
        // 500,000, which is not greater, so only forceUpdate would kick.
        val needsUpdate = timeSinceLastUpdateSettings > brandingUtils.postLoginPeriodMs

        if (forceUpdate || needsUpdate) {
            // Kick the mailbox to download settings
            log.d("Kick mailbox to download settings, forced:$forceUpdate")
            mailboxManager.kick(WorkRequest.UPDATE_SETTINGS)
        }
    }

    override fun refreshAdditionalIdentities() {
        // Kick the mailbox to retrieve additional identities
        mailboxManager.kick(WorkRequest.UPDATE_ADDITIONAL_IDENTITIES)
    }

    override fun checkSession() {
        mailboxManager.kick(WorkRequest.CHECK_SESSION)
    }

    override fun logoutAccount(
        mailboxId: Long,
        reason: String
    ) {
        // When this check reports LOGOUT as blocked, the method returns before any state is
        // touched.
        if (Banana.blocked(Banana.Peel.LOGOUT)) {
            return
        }

        log.i("Log out account with mailbox ID:$mailboxId")

        if (brandingUtils.isVoWiFiOnlyClient) {
            // Reset the global OTP authentication flag for VoWiFi-only clients
            Constants.putBoolean("otpAuthComplete", false)
        }

        ContactManager.stopAllActions()
        LargeBGContactManager.stopAllActions()
        AppReceivers.stopAllInterceptionsOnLogout(context)
        val meetingProcessor = context.meetingProcessor
        meetingProcessor?.onAccountLogout()

        // Unregister and clear PPS data if VoIP is allowed
        try {
            // isVoipAllowed reads cosOptions, which can throw AccountException; the catch lets
            // logout carry on without the unregister intent.
            if (isVoipAllowed()) {
                val intent = Intent(context, AppService::class.java)
                intent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.UNREGISTER_AND_CLEAR_PPS_DATA"
                context.startService(intent)
            }
        } catch (e: AccountException) {
            log.i("Account exception logging out")
        }

        // Sent for every logout, independent of whether VoIP was allowed.
        context.startService(Intent(context, AppService::class.java).setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT"))

        // Reset the default tab on logout.
        PrimaryUIManager.clearDefaultTab()

        //Log the logout event
        AnalyticsAgent.logEvent("Logout")

        // Looks up by the parameter, not by the field, so logging out a mailbox other than the
        // selected one still works.
        val mailbox = mailboxManager.getMailbox(mailboxId)
        if (mailbox != null) {
            mailbox.logout(context.messageListInterface, reason)
        } else {
            log.d("Unknown mailbox on logout")
            // Fallback when no loaded mailbox exists: if a database row remains, its number is
            // sent with a PasswordIntent.
            val mailboxData = getMailboxData(mailboxId)
            if (mailboxData != null) {
                val mboxNumber = mailboxData.getAsString("number")
                PasswordIntent.get().send(context, mailboxId, mboxNumber, true)
            }
        }

        // Stored and in-memory IDs are both reset only after the mailbox has been logged out with
        // the old ID.
        MailboxId.setInSharedPrefs(-1L)

        this.mailboxId = -1L

        // These preference resets happen before AppService is stopped.
        Constants.putBoolean(Constants.PREF_FIRST_LOGIN, true)
        Constants.putBoolean(Constants.PREF_HAVE_ASKED_TO_BECOME_DEFAULT_MESSAGING_APP, false)
        Constants.remove("avatarPath")
        Constants.remove("avatarHash")
        Constants.remove(Constants.PREF_MCC_MNC_VALUES)
        Constants.remove(Constants.PREF_HAS_LOGGED_IN)

        // Clear VoWiFi related user preferences.
        VoWiFiHelper.clearUserPreferences()

        AppService.stopService(context)

        log.i("Canceling password expiration check due to user logging out")
        // Password-expiration state is cleared in three places: the scheduled worker, the stored
        // preferences and any shown notification.
        PasswordExpirationWorker.cancel()
        PasswordExpirationPreferences().reset()
        PasswordExpirationNotification(context).clear()
    }

    companion object {
        /**
         * Shared by every instance; the companion keeps the logger out of per-instance state.
         */
        private val log = Logger(AccountManagementInterfaceImpl::class.java)
    }
}
