/*
 * Decides whether IM, group chat and integrated SMS are available, whether the user counts as
 * signed into IM, and starts AppService actions. isEnabled computes all three flags under the
 * IMSystemHolder class lock. After login it uses the account settings, stores the result in
 * Constants and caches it until resetIMEnabled clears the determined flag. Before login it reads
 * the stored values on every call. The other getters trigger that computation lazily.
 * isEnabledAndSignedIn checks, in order, the login state, the IM flag, a stored "signed out" flag
 * and whether the IM system has an IM address. The remaining helpers decide roster and SMS
 * behaviour from these checks and the SIP PPS data.
 */
package com.cysadex.im.frontend

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.cysadex.common.Constants
import com.cysadex.common.MailboxId
import com.cysadex.common.ResourceVariants
import com.cysadex.engine.AppService
import com.cysadex.global.App
import com.cysadex.im.IMSystemHolder
import com.cysadex.im.sms.SMSIMSystem
import com.cysadex.log.Logger
import com.cysadex.pjsip.PPSData
import com.cysadex.pps.SipStore
import com.cysadex.vm.exceptions.AccountException
import org.json.JSONArray
import org.json.JSONException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object IMHelper : KoinComponent {

    private val log = Logger(IMHelper::class.java)

    //
    // IMAllowed and GroupChatAllowed are determined from the account
    // settings, if available, else from the stored settings or defaulted.
    //
    private const val DEFAULT_GROUP_CHAT_ENABLED = true
    private const val DEFAULT_INTEGRATED_SMS_ENABLED = true
    /**
     * Set true only after the account settings are read without error. While logged out it stays
     * false, so each call reads the stored settings again.
     */
    private var determined = false
    private var imEnabled: Boolean = false
    private var groupChatEnabled: Boolean = DEFAULT_GROUP_CHAT_ENABLED
    private var integratedSmsEnabled: Boolean = DEFAULT_INTEGRATED_SMS_ENABLED

    /**
     * @return  true   if the IM feature is enabled, as determined from the
     * account settings or, before login, from the stored settings
     */
    @JvmStatic
    val isEnabled: Boolean
        get() {
            // Locks the IMSystemHolder class, the same monitor used by resetIMEnabled and
            // isGroupChatEnabled, so these never see a half-finished determination.
            synchronized(IMSystemHolder::class.java) {
                if (!determined) {
                    val accountInterface = App.accountInterface
                    // Starts from true. Once logged in, the account path below replaces it with
                    // the account's IM allowance.
                    imEnabled = true

                    if (!imEnabled) {
                        log.i("IM is branded out")
                        groupChatEnabled = false
                        integratedSmsEnabled = false
                        determined = true
                    } else if (accountInterface != null && MailboxId.loggedIn()) {
                        // If an AccountException is thrown, determined stays false and nothing is
                        // persisted, so the next call tries again. Flags read before the exception
                        // keep their new values.
                        try {
                            // Get our session information
                            imEnabled = accountInterface.isIMAllowed()
                            groupChatEnabled = accountInterface.isGroupIMAllowed()
                            // Integrated SMS needs both the account permission and CommPortal IM
                            // provisioning in the SIP PPS data. When the PPS data is missing, the
                            // provisioning check returns false and integrated SMS is turned off.
                            integratedSmsEnabled = (accountInterface.isIntegratedSmsAllowed()
                                    && isCommPortalProvisioningMethod)
                            log.i(
                                "IM is " + (if (imEnabled) "en" else "dis") + "abled "
                                        + "based on account settings"
                            )
                            log.i(
                                "GroupIM is " + (if (groupChatEnabled) "en" else "dis") + "abled based on "
                                        + "account settings"
                            )
                            log.i(
                                "Integrated SMS is " + (if (integratedSmsEnabled) "en" else "dis") + "abled "
                                        + "based on account settings and SIP PS data"
                            )
                            determined = true
                        } catch (e: AccountException) {
                            log.exception("Failed to check", e)
                        }
                        // Need to invoke IMSystemHolder.getIMSystem() so
                        // that we can be sure that whatever IM system gets initialised will be using the
                        // settings we have fetched above.
                        if (determined) {
                            IMSystemHolder.getIMSystem()
                            log.i("Determined IM as $imEnabled, GroupIM as $groupChatEnabled")
                            // Persist these in account-independent settings so that we have something to use
                            // before the account settings are available
                            Constants.putBoolean("isIMAllowed", imEnabled)
                            Constants.putBoolean("isGroupIMAllowed", groupChatEnabled)
                            Constants.putBoolean("isIntegratedSmsAllowed", integratedSmsEnabled)
                        }
                    } else {
                        // User not yet logged in. If nothing has been stored yet, default to
                        // allowing IM; later checks will fix the setting.
                        if (!Constants.contains("isIMAllowed")) {
                            // Nothing stored yet: IM is reported as allowed without setting
                            // determined, and imEnabled is already true from the start of this
                            // block, so later reads agree.
                            log.e("Cannot determine whether IM allowed")
                            groupChatEnabled = DEFAULT_GROUP_CHAT_ENABLED
                            integratedSmsEnabled = DEFAULT_INTEGRATED_SMS_ENABLED
                            return true
                        }
                        imEnabled = Constants.getBoolean(
                            "isIMAllowed",
                            true
                        )
                        // Group chat is forced off when IM is off. For example, stored
                        // isIMAllowed=false with isGroupIMAllowed=true gives
                        // groupChatEnabled=false. Integrated SMS is not tied to imEnabled here.
                        groupChatEnabled = imEnabled && Constants.getBoolean(
                            "isGroupIMAllowed",
                            true
                        )
                        integratedSmsEnabled = Constants.getBoolean(
                            "isIntegratedSmsAllowed",
                            DEFAULT_INTEGRATED_SMS_ENABLED
                        )
                        log.i(
                            "Got IMEnabled setting " + (if (imEnabled) "en" else "dis") +
                                    "abled from sharedPrefs - assume this is boot time"
                        )
                        log.i(
                            "Got GroupChatEnabled setting " + (if (groupChatEnabled) "en" else "dis") +
                                    "abled from sharedPrefs - assume this is boot time"
                        )
                        log.i(
                            "Got Integrated SMS Enabled setting " + (if (integratedSmsEnabled) "en" else "dis") +
                                    "abled from sharedPrefs - assume this is boot time"
                        )
                    }
                    // Runs only after a successful account-based determination, never on the
                    // logged-out path. It then switches resource variants unless the active IM
                    // system is the SMS-only one.
                    if (determined && IMSystemHolder.getIMSystem() !is SMSIMSystem) {
                        if (integratedSmsEnabled) {
                            log.i("Initialize resource variants for integrated SMS")
                            ResourceVariants.initializeResourceVariantsForIntegratedSms()
                        } else {
                            log.i("No resources variants required")
                            ResourceVariants.clearResourceVariants()
                        }
                    }
                }
                return imEnabled
            }
        }

    @JvmStatic
    fun resetIMEnabled() {
        log.i("resetIMEnabled")
        synchronized(IMSystemHolder::class.java) {
            // Only the flag is cleared. The cached values are still returned until the next
            // isEnabled call recomputes them.
            determined = false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun isEnabledAndSignedIn(doLog: Boolean = true): Boolean {
        // The reason text is built on every call but logged only for a false result.
        val reason = StringBuilder("Should not be signed in because ")
        val result: Boolean

        // The checks are ordered so that a logged-out app never triggers isEnabled, and with it
        // the IMSystemHolder start-up, from here.
        if (!MailboxId.loggedIn()) {
            // The App isn't logged in.
            reason.append("app not logged in")

            result = false
        } else if (!isEnabled) {
            reason.append("IM not enabled")

            result = false
        } else if (Constants.getBoolean("signed out", false)) {
            reason.append("user has signed out")

            result = false
        } else {
            // Throws if no IM system is available at this point.
            result = IMSystemHolder.getIMSystem()!!.haveIMAddress()
            if (!result) {
                reason.append("no IM address")
            }
        }
        // Log the reason only when not signed in.
        if (doLog && !result) {
            log.i(reason)
        }
        return result
    }

    @JvmStatic
    fun setSignedOutState(state: Boolean) {
        // Read by isEnabledAndSignedIn. True makes it report false even when the app is logged in
        // and IM is enabled.
        Constants.putBoolean("signed out", state)
    }

    @JvmStatic
    val isGroupChatEnabled: Boolean
        get() {
            synchronized(IMSystemHolder::class.java) {
                // Calling isEnabled here only fills the cached flags. The lock is re-entrant, so
                // taking it again on the same thread does not block.
                if (!determined) {
                    // nothing is yet determined, do it
                    isEnabled
                }
                return groupChatEnabled
            }
        }

    @JvmStatic
    @get:Synchronized
    val isIntegratedSmsEnabled: Boolean
        get() {
            // @get:Synchronized locks the IMHelper object rather than the IMSystemHolder class.
            // The isEnabled call still takes the class lock inside.
            if (!determined) {
                isEnabled
            }
            return integratedSmsEnabled
        }

    /**
     * True only when integrated SMS is allowed and the IM sign-in checks pass. It may start the IM
     * determination as a side effect.
     */
    @JvmStatic
    @get:Synchronized
    val isIntegratedSmsEnabledAndSignedIn: Boolean
        get() = isIntegratedSmsEnabled && isEnabledAndSignedIn()

    /**
     * Gives the same value as isIntegratedSmsEnabled.
     */
    @JvmStatic
    @get:Synchronized
    val isSmsEnabled: Boolean
        get() = isIntegratedSmsEnabled

    @JvmStatic
    fun maybeStartIMService(context: Context) {
        if (isEnabledAndSignedIn()) {
            log.i("Signed into IM so start AppService")

            // Start the service with the login action.
            val intent =
                Intent(context.applicationContext, AppService::class.java).apply {
                    action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGIN"
                }
            // With startForegroundService, the platform requires AppService to call
            // startForeground shortly after it starts on Android versions that enforce foreground
            // services.
            ContextCompat.startForegroundService(context, intent)
        } else {
            log.i("Not signed into IM, so don't start AppService")
        }
    }

    @JvmStatic
    val isCommPortalProvisioningMethod: Boolean
        get() {
            // The SipStore is looked up through Koin on every read of this property.
            val sipStore: SipStore by inject()
            return isCommPortalProvisioningMethod(sipStore.ppsData)
        }

    @JvmStatic
    fun isCommPortalProvisioningMethod(ppsData: PPSData?): Boolean {
        if (ppsData == null) log.w("Checking pps data when it is not available")
        // A null value logs a warning and gives false. Only an exact, case-sensitive "CommPortal"
        // counts.
        return (ppsData != null
                && "CommPortal" == ppsData.imProvisioningMethod)
    }

    @JvmStatic
    fun includeBGContactsInIMRoster(): Boolean {
        // BG contacts join the roster only when the user is signed into IM and IM is provisioned
        // through CommPortal.
        return (IMHelper.isEnabledAndSignedIn()
                && IMHelper.isCommPortalProvisioningMethod)
    }

    @JvmStatic
    fun conversationIdForSmsNumber(number: String): String {
        // Throws if no IM system is available. The conversation id comes entirely from that
        // system.
        return IMSystemHolder.getIMSystem()!!.conversationIdForSmsNumber(number)
    }

    @JvmStatic
    fun setGroupChatSubject(
        context: Context,
        conversationId: String,
        subject: String
    ) {
        val intent = Intent(context, AppService::class.java).apply {
            action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SET_GROUP_CHAT_SUBJECT"
            putExtra("conversation id", conversationId)
            putExtra("subject", subject)
        }

        context.startService(intent)
    }

    @JvmStatic
    fun isGroupContactsEnabled(): Boolean {
        // Always false, whatever the state.
        return false
    }

    @JvmStatic
    fun getRecipientsFromSharedPrefs(pref: String): ArrayList<IMRecipient>? {
        // The named preference holds a JSON array of recipient objects as a string.
        val recipientsJSONArrayStr: String? =
            com.cysadex.common.Constants.getString(pref)
        var recipients: ArrayList<IMRecipient>? = null
        // A missing preference returns null. If the array itself fails to parse, null is also
        // returned. If a later element fails, the list built so far is returned with only the
        // entries before it.
        if (null != recipientsJSONArrayStr) {
            try {
                log.d("parse JSON to get participants")
                val recipientJSONArray = JSONArray(recipientsJSONArrayStr)
                recipients = ArrayList(recipientJSONArray.length())
                for (i in 0 until recipientJSONArray.length()) {
                    val json = recipientJSONArray.getJSONObject(i)
                    recipients.add(IMRecipient.fromJson(json, false))
                }
            } catch (e: JSONException) {
                log.e("Corrupted recipients $recipientsJSONArrayStr")
            }
        }
        return recipients
    }
}
