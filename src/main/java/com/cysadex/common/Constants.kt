/*
 * Stores the key names for one private SharedPreferences file, PREFERENCES_NAME, and wraps typed
 * reads and writes to that file. Every read and write goes through the prefs getter, which looks
 * the file up from App.context, so App.context must be ready before any call. Each write uses its
 * own Editor and apply(), so the new value is visible in memory at once while the disk write
 * happens later. reset clears a small fixed set of keys. dumpSharedPreferences reads every file in
 * the app's shared_prefs directory, not only this one, into a readable text dump with some values
 * masked.
 */
package com.cysadex.common

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import com.cysadex.global.App
import java.io.File

/**
 * Constants used within the project which are not tied to a
 * particular class or module.
 */
object Constants {
    /* Preferences */
    const val PREFERENCES_NAME = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.VMSharedPrefs"

    /**
     * The key names do not share one scheme: some are plain words that can contain spaces, and
     * others use the long dotted prefix. Each string is the exact key stored on disk, so renaming
     * a constant leaves values already saved under the old key unreachable.
     */
    const val PREF_ACCESS_NUMBER = "access number"
    const val PREF_ACCESS_URL_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AccessUrl"
    const val PREF_AGREED_EULA = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsEULA"
    const val PREF_AGREED_CARRIER_EULA = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsCarrierEULA"
    const val PREF_BATTERY_OPTIMIZATION_WHITELIST_DISPLAYED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.BattOptWhitelistDisp"
    const val PREF_APP_EULA_REVISION = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AppEULARevision"
    const val PREF_CARRIER_EULA_REVISION = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.EULARevision"
    const val PREF_STANDALONE_MEETING = "standalone accession meeting"
    const val PREF_IM_ADDRESS = "im_address"
    /**
     * logPrefs masks this key by the literal "im_password", not by this constant, so changing this
     * string would let the stored password appear in dumps.
     */
    const val PREF_IM_PASSWORD = "im_password"
    const val PREF_XMPP_RESOURCE_ID = "xmpp resource id"
    const val PREF_IM_ENABLED = "isIMAllowed"
    const val PREF_GROUP_CHAT_ENABLED = "isGroupIMAllowed"
    const val PREF_SETTINGS_GROUP_MESSAGES_AS_MMS = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.GroupMessageAsMMS"
    const val PREF_AUTODETECTED_BUSINESS_SIM = "autodetectedBusinessSim"
    const val PREF_CONFIGURED_BUSINESS_SIM = ".ConfiguredBusinessSim"
    const val PREF_INTEGRATED_SMS_ENABLED = "isIntegratedSmsAllowed"
    /**
     * logPrefs also masks this key by its literal text "analytics base ID", so this string and
     * that check must change together.
     */
    const val PREF_ANALYTICS_BASE_ID = "analytics base ID"
    const val PREF_LAST_DAILY_ANALYTICS_DAY = "lastdailyanalyticsday"
    const val PREF_CREATE_ACCOUNT_URL_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.CreateAccountUrl"
    const val PREF_FORGOTTEN_DETAILS_URL_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ForgottenDetailsUrl"
    const val PREF_PROVISIONING_URL_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ProvisioningUrl"
    const val PREF_UPGRADE_URL_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.UpgradeUrl"
    const val PREF_STATUS_URL_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.StatusUrl"
    const val PREF_UNAVAILABLE_TEXT_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.UnavailableText"
    const val PREF_SPNAME_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.SPName"
    const val PREF_TUTORIALS_DISPLAYED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.TutorialsDisplayed"
    const val PREF_FIRST_LOGIN = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.FirstLogin"
    const val PREF_OVERLAY_PERMISSIONS_DISPLAYED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.OverlayPermDisp"

    const val PREF_MAILBOX_ID = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId"
    const val PREF_LAST_LOGGED_IN_IM_ADDRESS = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastLoggedInImAddress"
    const val PREF_HAS_LOGGED_IN = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.HasLoggedIn"

    const val PREF_SPEAKER_ON = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.SpeakerOn"
    const val PREF_SIP_CALL_ID = "SipCallID"

    const val PREF_NO_PHONE_SERVICE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.NoPhoneService"
    const val PREF_MCC_MNC_VALUES = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MccMncValues"

    // Signup completed variable
    const val PREF_AGREED_SIGNUP = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.Signup"

    // Dynamic credentials
    const val PREF_DYNAMIC_CDAP_ID = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicCdapId"
    const val PREF_DYNAMIC_SUBSCRIBER = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicSubscriber"
    /**
     * logPrefs masks this key by the constant, so renaming it keeps its value hidden in dumps.
     */
    const val PREF_DYNAMIC_PASSWORD = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.dynamicPassword"

    const val PREF_OTP_AUTH_COMPLETE = "otpAuthComplete"

    const val PREF_AMEET_DISPLAY_NAME = "accession meeting display name"

    const val PREF_REGION_CODE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.RegionCode"
    const val PREF_USE_DEV_CDAP = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.UseDevCdap"
    const val PREF_REMEMBER_PASSWORD = "remember password"
    const val PREF_URI_FOR_SAVED_PASSWORD = "saved uri"
    const val PREF_MAILBOX_FOR_SAVED_PASSWORD = "saved mailbox"
    const val PREF_ERROR_REPORT_EMAIL = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorReportEmail"
    const val PREF_OFF_NET_SIM_NUMBER = "off net sim number"
    const val PREF_MOBILE_NUMBER = "mobilenumber"

    const val PREF_IM_SIGNED_OUT = "signed out"
    const val PREF_HAVE_ASKED_TO_BECOME_DEFAULT_MESSAGING_APP = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DefaultMessagingAppRequest"
    const val PREF_SHOW_MY_PHONES_HINT = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ShowMyPhonesHint"
    const val PREF_CELL_ENTRY_DISPLAYED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.CellEntryDisplayed"
    const val PREF_SETTINGS_3G_CALLS = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.UserStored3GCalls"
    const val PREF_ERROR_MESSAGE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ErrorMessage"
    const val PREF_DEFAULT_SMS_APP = "defaultSmsApp"

    // The following are the Schedule Meeting options dialog preferences
    const val PREF_SCHEDULE_MEETING_PARTICIPANT_VIDEO_OFF = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.ParticipantVideoOff"
    const val PREF_SCHEDULE_MEETING_HOST_VIDEO_OFF = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.HostVideoOff"
    const val PREF_SCHEDULE_MEETING_JOIN_BEFORE_HOST = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.JoinBeforeHost"
    const val PREF_SCHEDULE_MEETING_AUDIO_OPTION = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.AudioOption"
    const val PREF_DONT_ASK_FOR_BAN_PARTICIPANT = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskBanParticipant"
    const val PREF_DONT_ASK_FOR_LEAVE_CONVERSATION = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskLeaveConversation"
    const val PREF_DONT_ASK_FOR_DELETE_CONVERSATION = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskDeleteConversation"
    const val PREF_ORIGINATING_IDENTITY_RESTRICTION_ENABLED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.OirEnabled"
    const val PREF_TERMINATING_IDENTITY_RESTRICTION_ENABLED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.TirEnabled"
    const val PREF_AUDIO_PROCESSING_SOFTWARE_ENABLED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingSoftwareEnabled"
    const val PREF_AUDIO_PROCESSING_HARDWARE_ENABLED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AudioProcessingHardwareEnabled"
    const val PREF_ANALYTICS_ENABLED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AnalyticsEnabled"
    /**
     * This string is the exact prefix, plus a dot, of the schedule-meeting keys and the other
     * AMeetOptions keys around it, so changing it does not rename those keys.
     */
    const val PREF_AMEET_OPTIONS_BASE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions"
    const val PREF_AMEET_OPTIONS_DIAL_OUT_ENABLED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.DialOutEnabled"
    const val PREF_AMEET_OPTIONS_VANITY_URL = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.VanityUrl"
    const val PREF_AMEET_OPTIONS_DIAL_IN_INFO_1 = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.DialIn1"
    const val PREF_AMEET_OPTIONS_DIAL_IN_INFO_2 = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.DialIn2"
    const val PREF_AMEET_OPTIONS_KEY = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.Key"
    /**
     * Its value is shown as <hidden> in dumpSharedPreferences output because logPrefs checks this
     * constant.
     */
    const val PREF_AMEET_OPTIONS_SECRET = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.Secret"
    const val PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.RepeatedKillsPauseUntil"
    const val PREF_SYNC_PIN_AND_PASSWORD = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.SyncPINAndPassword"
    const val PREF_BRANDING_REVISION = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.BrandingRevision"
    const val PREF_LAST_CDAP_UPDATE_TIME = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastCDAPUpdateTime"
    const val PREF_LAST_ARCHIVED_MESSAGE_RECEIVED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastArchivedMessageReceived"
    const val PREF_VM_AUDIO_ROUTE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.VMAudioRoute"
    const val PREF_CDAP_IM_TLS_DISABLED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.IMTLSDisabled"
    const val PREF_CDAP_ALLOW_FOLLOWUP_EMAIL = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.CanSendFollowUpEmailForErrorReports"
    const val PREF_CDAP_USING_PASSWORD_RESET = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.UsingPasswordReset"
    const val PREF_CDAP_VOIP_ALLOWED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.VoipAllowed"
    const val PREF_CDAP_AUTO_ADD_IM_ADDRESS = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.AutoAddImAddress"

    const val PREF_VOWIFI = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.VoWiFi"
    const val PREF_CONTACT_DELETED = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactDeleted"
    const val PREF_AVATAR_HASH = "avatarHash"
    const val PREF_AVATAR_PATH = "avatarPath"
    const val PREF_LAST_CP_CONTACTS_UPDATE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastCPContactsUpdateTime"
    const val PREF_NUM_CP_CONTACTS = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.NumberCpContacts"
    const val PREF_LAST_BG_CONTACTS_UPDATE = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.LastBGContactsUpdateTime"
    const val PREF_HIDE_CONTACTS_ACCOUNTS = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.HideContactsAccounts"
    const val PREF_SERVICE_PROVIDER_ID = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.ServiceProviderID"
    const val NO_AVATAR_PATH = "noAvatarPath"

    const val PREF_DISPLAY_CONTACTS_WITHOUT_ACCOUNT = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DisplayContactsWithoutAccount"

    /**
     * Changing this also changes ACCOUNT_TYPE below and the FileProvider authority. For example,
     * the regex drops the "cp." segment, so ACCOUNT_TYPE becomes
     * "com.cysadex.Cable_Bahamas_Ltd_5126.account".
     */
    const val AUTHORITY = "com.cysadex.cp.Cable_Bahamas_Ltd_5126"

    /* Standard Android account type, built from the authority without its cp/vm segment */
    @JvmField val ACCOUNT_TYPE: String = Regex("com\\.metaswitch\\.(cp|vm)\\.").replace(AUTHORITY, "com.cysadex.") + ".account"

    /**
     * Return the requested preference value
     */
    @JvmStatic fun getString(preferenceName: String): String? {
        // Returns null when the key is absent. SharedPreferences throws ClassCastException if the
        // key holds a non-String value.
        return prefs.getString(preferenceName, null)
    }

    /**
     * Return the requested preference value
     */
    @JvmStatic fun getString(preferenceName: String, defaultValue: String): String {
        // The default is returned when the key is absent. Storing null through putString removes
        // the key, so a present key holds a String and the !! does not fire.
        return prefs.getString(preferenceName, defaultValue)!!
    }

    /**
     * Return the requested preference value
     */
    @JvmStatic fun getLong(preferenceName: String, defaultValue: Long): Long {
        // This throws ClassCastException if the key holds another type. For example, a value
        // stored with putInt and read here fails instead of widening to Long.
        return prefs.getLong(preferenceName, defaultValue)
    }

    /**
     * Return the requested preference value
     */
    @JvmStatic fun getInt(preferenceName: String, defaultValue: Int): Int {
        // The stored type must be Int. Reading a key written by putLong or putBoolean throws
        // ClassCastException rather than converting it.
        return prefs.getInt(preferenceName, defaultValue)
    }

    /**
     * Return the requested preference value
     */
    @JvmStatic fun getBoolean(preferenceName: String, defaultValue: Boolean): Boolean {
        // When the key is absent, defaultValue is returned unchanged. When the key holds a String
        // such as "true", this throws ClassCastException instead of parsing it.
        return prefs.getBoolean(preferenceName, defaultValue)
    }

    /**
     * Set the requested preference value as a string
     */
    @JvmStatic fun putString(preferenceName: String, value: String?) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getString right after this sees the new value. A null value removes the key.
        prefs.edit().putString(preferenceName, value).apply()
    }

    /**
     * Set the requested preference value as a long
     */
    @JvmStatic fun putLong(preferenceName: String, value: Long) {
        // Each put opens a fresh Editor and applies it alone, so several puts in a row make
        // separate background writes rather than one batch.
        prefs.edit().putLong(preferenceName, value).apply()
    }

    /**
     * Set the requested preference value as an int
     */
    @JvmStatic fun putInt(preferenceName: String, value: Int) {
        // Values are stored as Int. Callers reading the same key must use getInt, or they get
        // ClassCastException.
        prefs.edit().putInt(preferenceName, value).apply()
    }

    /**
     * Set the requested preference value as a boolean
     */
    @JvmStatic fun putBoolean(preferenceName: String, value: Boolean) {
        // Later getBoolean calls on this key return the stored value and ignore their default
        // until remove is called.
        prefs.edit().putBoolean(preferenceName, value).apply()
    }

    /**
     * Test whether a preference exists
     */
    @JvmStatic fun contains(preferenceName: String): Boolean {
        // This is true for a key of any type, so it does not show that a later typed getter will
        // succeed.
        return prefs.contains(preferenceName)
    }

    @JvmStatic fun remove(preferenceName: String) {
        // Removing a key that is absent changes nothing. After removal, each typed getter returns
        // its default.
        prefs.edit().remove(preferenceName).apply()
    }

    /**
     * Only these four keys are cleared. Credentials, EULA flags and every other setting stay as
     * they were.
     */
    @JvmStatic fun reset() {
        remove(PREF_CELL_ENTRY_DISPLAYED)
        remove(PREF_CONFIGURED_BUSINESS_SIM)
        remove(PREF_SETTINGS_3G_CALLS)
        remove(PREF_MOBILE_NUMBER)
    }

    /**
     * The getter runs on every access. Android caches SharedPreferences per name within the
     * process, so repeated calls return the same object instead of reloading the file.
     */
    @JvmStatic val prefs: SharedPreferences
        get() = App.context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)

    // Log all our shared preferences to a string
    @JvmStatic fun dumpSharedPreferences(): String {
        val sb = StringBuilder()
        try {
            // The path points to the app's private data directory, and shared_prefs is the folder
            // where SharedPreferences XML files are kept.
            val prefsDirectory = File(App.context.applicationInfo.dataDir, "shared_prefs")
            val prefsList: Array<String>

            // Look for the shared prefs directory before polling its list of files
            if (prefsDirectory.exists() && prefsDirectory.isDirectory) {
                // list() returns null when the directory cannot be read. The !! then throws, and
                // the catch below records it in the dump.
                prefsList = prefsDirectory.list()!!
                // Every file found is dumped, including ones not opened through this object, in
                // whatever order list() returns.
                for (prefsName in prefsList) {
                    logPrefs(sb, prefsName)
                }
            }
        } catch (e: Exception) {
            // The exception text is added after whatever was already written, so the dump can hold
            // complete files followed by the error.
            sb.append("Exception while logging shared preferences: ")
            sb.append(e)
        }
        // When the directory is missing, this returns an empty string with no message.
        return sb.toString()
    }

    // Log the sharedPreferences specified in pref_name including the name of the file and all of the
    // values stored in that file, into sb
    private fun logPrefs(sb: StringBuilder, pref_name: String) {
        // Remove the .xml suffix from the pref_name, as this is not used in the SharedPreferences
        val localPrefName = pref_name.replace(".xml", "")
        // replace removes every ".xml" in the name, so "settings.xml" becomes "settings", the name
        // getSharedPreferences expects.
        sb.append(localPrefName)
        sb.append("\n")
        // Opening each file by name through the context also loads it into the process cache for
        // the rest of the app's life.
        val prefs = App.context.getSharedPreferences(localPrefName, MODE_PRIVATE)
        val all = prefs.all
        // all is a map snapshot of every entry, whatever its type, and it is walked in the map's
        // own order.
        for ((key, value) in all) {
            // Ensure that we don't log out passwords
            if (key == "im_password" || key == "analytics base ID" ||
                    key == PREF_DYNAMIC_PASSWORD || key == PREF_AMEET_OPTIONS_SECRET) {
                // Masking works on the key name alone, so a key with one of these names is hidden
                // in every dumped file. Keys are padded to 66 characters so the values line up in
                // a column.
                sb.append("  " + key.padEnd(66) + " <hidden>\n")
            } else {
                // Values are shown through their string form, so a string set appears as "[a, b]"
                // and a missing value never occurs because all holds only stored entries.
                sb.append("  " + key.padEnd(66) + " " + value + "\n")
            }
        }
    }
}
