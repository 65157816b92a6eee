/*
 * Exposes the client's branding configuration. Most values are read from the context's string,
 * bool and drawable resources on every access. Feature switches are compile-time constants in the
 * companion object. Many capability properties derive from isSoftphoneAllowed, and the hold,
 * transfer and three-way properties chain through isCallWaitingAllowed. The init block checks a
 * stored EULA revision in Constants each time an instance is built. provisioningServerUrl prefers
 * the refresh URL from SipStore's PPS data, obtained through Koin, and otherwise builds a URL from
 * branding resources. Several URL getters turn an empty resource string into null, so callers test
 * for null rather than for emptiness.
 */
package com.cysadex.common

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.cysadex.cdap.CDAPUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.log.Logger
import com.cysadex.login.frontend.TermsActivity
import com.cysadex.pps.PPSRetrievalException
import com.cysadex.pps.SipStore
import com.cysadex.util.Strings

import kotlin.jvm.Throws

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Utilities to expose information about how the client is branded.
 */
class BrandingUtils(private val context: Context) : KoinComponent {
    /**
     * Captured once at construction. Getters using resources and those using context.getString
     * read the same resource table, so the two styles are interchangeable.
     */
    private val resources: Resources = context.resources
    private val cdapUtils: CDAPUtils? = null

    init {
        // Force the EULA to be re-accepted if the stored app EULA revision is out of date.
        val appEulaVersion = Constants.getInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AppEULARevision", 0)
        // Only a negative stored revision triggers the reset. When nothing is stored, the default
        // 0 leaves preferences untouched. For example, a stored -1 clears the EULA-accepted flag
        // and writes 0, so the reset runs once and later constructions skip it.
        if (appEulaVersion < 0) {
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.PrefsEULA", false)
            Constants.putInt("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AppEULARevision", 0)
        }
    }

    val serviceProviderId: String
        get() = context.getString(R.string.BRAND_PPS_SP_ID)

    /**
     * Nothing is cached; each access re-reads the resource and writes a debug log line.
     */
    val commPortalHost: String
        get() {
            val host = context.getString(R.string.BRAND_HOST)
            log.d("CommPortal host from branding file: $host")
            return host
        }

    val commPortalCustomization: String
        get() {
            val customization = context.getString(R.string.BRAND_CUST)
            log.d("CommPortal customization from branding file: $customization")
            return customization
        }

    val useCommPortalOverSSL: Boolean
        get() {
            log.d("Non-CDAP -  using SSL")
            return true
        }

    /**
     * Call jump, call waiting, push-to-cell and video all follow isSoftphoneAllowed. With USE_EAS
     * set to true, all of them evaluate to true.
     */
    val isCallJumpAllowed: Boolean
        get() = isSoftphoneAllowed()

    val isCallWaitingAllowed: Boolean
        get() = isSoftphoneAllowed()

    /**
     * Attended transfer, three-way calling and hold derive from isCallWaitingAllowed, so changing
     * that one property changes all three.
     */
    val isAttendedCallTransferAllowed: Boolean
        get() = isCallWaitingAllowed

    val isThreeWayCallingAllowed: Boolean
        get() = isCallWaitingAllowed

    val isCallHoldAllowed: Boolean
        get() = isCallWaitingAllowed

    val isPushToCellAllowed: Boolean
        get() = isSoftphoneAllowed()

    val isVideoCallsAllowed: Boolean
        get() = isSoftphoneAllowed()

    val serviceProviderName: String
        get() {
            val name = context.getString(R.string.BRAND_SERVICE_PROVIDER_NAME)
            log.d("Got SP name '$name' from branding")
            return name
        }

    /**
     * An empty resource value becomes null. forgottenDetailsUrl, createAccountUrl, upgradeUrl and
     * getMyAccountUrl use the same pattern, so a brand disables a link by leaving its string
     * blank.
     */
    val statusUrl: String?
        get() {
            var url: String? = context.getString(R.string.BRAND_SERVICE_STATUS_URL)
            log.d("CommPortal status URL from branding file: $url")
            if ("" == url) {
                log.d("Got empty status URL - treat this as null")
                url = null
            }
            return url
        }

    val forgottenDetailsUrl: String?
        get() {
            var url: String? = context.getString(R.string.BRAND_FORGOTTEN_DETAILS_URL)
            log.d("CommPortal forgotten details URL from branding file: $url")
            if ("" == url) {
                log.d("Got empty forgotten details URL - treat this as null")
                url = null
            }
            return url
        }

    val createAccountUrl: String?
        get() {
            var url: String? = context.getString(R.string.BRAND_CREATE_ACCOUNT_URL)
            log.d("CommPortal create account URL from branding file: $url")
            if ("" == url) {
                log.d("Got empty create account URL - treat this as null")
                url = null
            }
            return url
        }

    /**
     * Fixed at false; it does not read the PASSWORD_RESET constant.
     */
    val isPasswordResetEnabled: Boolean
        get() = false

    val upgradeUrl: String?
        get() {
            var url: String? = context.getString(R.string.BRAND_UPGRADE_URL)
            log.d("CommPortal upgrade URL from branding file: $url")
            if ("" == url) {
                log.d("Got empty upgrade URL - treat this as null")
                url = null
            }
            return url
        }

    // This method can not return null
    @get:Throws(PPSRetrievalException::class)
    val provisioningServerUrl: String?
        get() {
            // Starting at null lets the fallback run in two cases: when no PPS data is stored, and
            // when stored data has a null refreshURL.
            var url: String? = null
            // If we have SIP data from PPS, we will have previously obtained a redirected
            // refresh URL from the PPS server.
            val sipstore = get<SipStore>()
            // The SipStore is resolved from Koin on every access, so a refresh URL stored after
            // login is picked up without rebuilding this object.
            val sip = sipstore.ppsData
            if (sip != null) {
                log.d("Looking for PPS URL from stored PPS data")
                url = sip.refreshURL
            }
            if (url == null) {
                log.d("No stored PPS URL")
                log.d("Not using CDAP so use host and PPS cust")
                val builder = StringBuilder(if (useCommPortalOverSSL) "https://" else "http://")
                builder.append(context.getString(R.string.BRAND_PPS_URL))
                builder.append("/accession/login")
                url = builder.toString()
            }
            return url
        }

    /**
     * Unlike the other URL getters, this one returns the resource as is, so an empty value stays
     * an empty string.
     */
    val helpUrl: String
        get() = resources.getString(R.string.BRAND_HELP_URL)

    val appNotAllowedText: String
        get() = context.getString(R.string.ERROR_NOT_CONFIGURED)

    fun getMyAccountUrl(): String? {
        var url: String? = context.getString(R.string.BRAND_MY_ACCOUNT_URL)
        log.d("MyAccount URL from branding file: $url")
        if ("" == url) {
            log.d("Got empty URL - treat this as null")
            url = null
        }
        return url
    }

    fun getOutboundProxy(): String {
        return resources.getString(R.string.BRAND_OUTBOUND_PROXY)
    }

    fun getDomain(): String {
        return resources.getString(R.string.BRAND_DOMAIN)
    }

    fun getAccountTypeLabel(): String {
        return resources.getString(R.string.BRAND_ACCOUNT_TYPE_LABEL)
    }

    fun getHelpdeskNumber(): String {
        return resources.getString(R.string.BRAND_HELPDESK_NUMBER)
    }

    fun getName(): String {
        return resources.getString(R.string.BRAND_NAME)
    }

    fun getVersion(): String {
        return resources.getString(R.string.BRAND_VERSION)
    }

    fun getExtraVersionText(): String {
        return resources.getString(R.string.BRAND_EXTRA_VERSION_TEXT)
    }

    fun getApplicationID(): String {
        return resources.getString(R.string.BRAND_APPLICATION_ID)
    }

    fun getCpVersion(): String {
        return resources.getString(R.string.BRAND_CP_VERSION)
    }

    fun getCpCometVersion(): String {
        return resources.getString(R.string.BRAND_CP_COMET_VERSION)
    }

    fun getUserAgent(): String {
        return resources.getString(R.string.BRAND_USER_AGENT)
    }

    fun getTermsOfUseURL(): String {
        return resources.getString(R.string.BRAND_TERMS_OF_USE_URL)
    }

    /**
     * When Strings.isEmpty reports no URL, the intent opens the in-app TermsActivity with buttons
     * hidden and the carrier EULA off. Otherwise it is an ACTION_VIEW on the parsed URI, so the
     * system chooses the handler.
     */
    fun getIntentForAppTerms(): Intent {
        val appTermsURL = getTermsOfUseURL()

        val intent: Intent
        if (Strings.isEmpty(appTermsURL)) {
            // Only use the internal page if no URL is defined
            intent = Intent(context, TermsActivity::class.java)
            intent.putExtra("ShowButtons", false)
            intent.putExtra("ShowCarrierEula", false)
        } else {
            intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(appTermsURL))
        }

        return intent
    }

    /**
     * Always targets TermsActivity. It differs from the internal app-terms intent only in setting
     * ShowCarrierEula to true.
     */
    fun getIntentForCarrierTerms(): Intent {
        val intent = Intent(context, TermsActivity::class.java)
        intent.putExtra("ShowButtons", false)
        intent.putExtra("ShowCarrierEula", true)
        return intent
    }

    fun getErrorReportEmail(): String {
        return resources.getString(R.string.BRAND_ERROR_EMAIL)
    }

    fun getSipUserAgentSuffix(): String {
        return resources.getString(R.string.BRAND_SIP_USER_AGENT_SUFFIX)
    }

    /**
     * All four meeting resources must be non-empty. A single blank value turns off meetings and,
     * through isDialOutAllowed, dial-out as well.
     */
    val isMeetingAllowed: Boolean
        get() = getMeetingAppKey().isNotEmpty() && getMeetingAppDomain().isNotEmpty() &&
                getMeetingAppSecret().isNotEmpty() && getMeetingScheme().isNotEmpty()

    /**
     * Dial-out also needs the stored DialOutEnabled preference, which defaults to false when
     * absent.
     */
    val isDialOutAllowed: Boolean
        get() = isMeetingAllowed &&
                Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.DialOutEnabled", false)

    fun getMeetingAppKey(): String {
        return resources.getString(R.string.BRAND_AMEET_APP_KEY)
    }

    fun getMeetingAppDomain(): String {
        return resources.getString(R.string.BRAND_AMEET_APP_DOMAIN)
    }

    fun getMeetingAppSecret(): String {
        return resources.getString(R.string.BRAND_AMEET_APP_SECRET)
    }

    fun getMeetingScheme(): String {
        return resources.getString(R.string.BRAND_AMEET_SCHEME)
    }

    fun getMeetingName(): String {
        return resources.getString(R.string.BRAND_AMEET_MEETING_NAME)
    }

    fun getDialInNumbers(): List<String> {
        // Each number prefers the stored preference and falls back to the branding resource. The
        // list always holds exactly two entries, which the log line relies on when indexing 0 and
        // 1.
        val numbers =
                listOf(Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.DialIn1", resources.getString(R.string.BRAND_AMEET_DIAL_IN_1)),
                        Constants.getString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.AMeetOptions.DialIn2", resources.getString(R.string.BRAND_AMEET_DIAL_IN_2)))
        log.i("Read dial in numbers from preferences: ${numbers[0]}, ${numbers[1]}")
        return numbers
    }

    /**
     * ContextCompat.getDrawable is called on every access, so each read returns a drawable loaded
     * at that moment.
     */
    val otpValidationFailedImage: Drawable?
        get() = ContextCompat.getDrawable(context, R.drawable.validation_failed)

    val otpValidationSuccessImage: Drawable?
        get() = ContextCompat.getDrawable(context, R.drawable.validation_succeeded)

    val otpLoginURL: String
        get() = resources.getString(R.string.BRAND_OTP_LOGIN_URL)

    fun isEmailLoginAllowed(): Boolean {
        return resources.getBoolean(R.bool.BRAND_ALLOW_EMAIL_LOGIN)
    }

    val tutorialOrdering: String
        get() = resources.getString(R.string.BRAND_TUTORIAL_ORDERING)

    /**
     * Delegates to AssetUtils with the asset name "terms"; the result is nullable.
     */
    val appEulaFilepath: String?
        get() = AssetUtils.getFileUrl(context, "terms")

    fun getSmscAddress(): String {
        return resources.getString(R.string.BRAND_SMS_SMSC)
    }

    fun getSmscPsi(): String {
        return resources.getString(R.string.BRAND_SMS_SMSC_PSI)
    }

    /**
     * Evaluated once when the instance is built, from constants only. With USE_EAS true (and
     * USE_IMS false) it is true.
     */
    val isCallLogAllowed: Boolean = (USE_EAS || USE_NETWORK_CALL_HISTORY || USE_CDAP || !USE_IMS)

    /**
     * Always loads the sp_logo drawable; the window manager plays no part in the result.
     */
    private fun getServiceProviderLogo(windowManager: WindowManager): Drawable? {
        log.d("Using non-CDAP logo")
        return ContextCompat.getDrawable(context, R.drawable.sp_logo)
    }

    /**
     * A null logo sets the view to GONE, so it takes no layout space rather than showing an empty
     * frame.
     */
    fun drawServiceProviderLogo(spLogoImageView: ImageView, windowManager: WindowManager) {
        val spLogo = getServiceProviderLogo(windowManager)

        if (spLogo != null) {
            log.d("Displaying service provider logo")
            spLogoImageView.setImageDrawable(spLogo)
        } else {
            log.d("No SP logo - hiding")
            spLogoImageView.visibility = View.GONE
        }
    }

    /**
     * Always null, so callers never receive an intent asking to become the default SMS app.
     */
    fun needToBecomeDefaultSmsApp(): Intent? {
        return null
    }

    /**
     * ORs five companion flags. With the current values, USE_EAS alone makes this true. Clearing
     * USE_EAS would turn this false unless another flag is set, and that would also switch off
     * every capability property built on it.
     */
    fun isSoftphoneAllowed(): Boolean {
        return (USE_EAS || USE_IMS || USE_CDAP || CALLMANAGER_TRIAL || SIP_URI_LOGIN)
    }

    /**
     * Chains to SHOW_VOWIFI_SWITCH, which equals USE_IMS, so this is currently false.
     */
    val isVoWiFiOnlyClient: Boolean
        get() = showVoWiFiSwitch()

    // Optional resource accessors
    private fun getOptionalResourceId(resName: String, resType: String): Int {
        // Looks the resource up by name at run time, so a brand can omit it without a compile-time
        // R reference. Resources.getIdentifier returns 0 when no match exists.
        return resources.getIdentifier(resName, resType, context.packageName)
    }

    /**
     * An id of 0 skips the drawable load and returns null. The outcome is logged either way.
     */
    fun getOptionalDrawable(drawableName: String): Drawable? {
        var logo: Drawable? = null
        val id = getOptionalResourceId(drawableName, "drawable")
        if (id != 0) {
            logo = ContextCompat.getDrawable(context, id)
        }
        log.i("Looked for $drawableName found $logo")

        return logo
    }

    fun emitMidcallDetailedStats(): Boolean {
        return false
    }

    val canSendFollowUpEmailForErrorReports: Boolean
        get() = false

    val cdapEulaFilepath: String?
        get() = null

    val cdapVersionOfPhoneLocale: String?
        get() = null

    /**
     * POST_LOGIN_PERIOD is 24 × 60 × 60 × 1000 = 86,400,000, the number of milliseconds in one
     * day.
     */
    val postLoginPeriodMs: Int
        get() = POST_LOGIN_PERIOD

    val isCdapEulaRequired: Boolean
        get() = false

    val isDynamicLinksEnabled: Boolean
        get() = false

    val isUserFeedbackEnabled: Boolean
        get() = true

    fun showAudioProcessingOptions(): Boolean {
        return false
    }

    fun showVoWiFiSwitch(): Boolean {
        return SHOW_VOWIFI_SWITCH
    }

    fun useNativeCallLog(): Boolean {
        return USE_NATIVE_CALL_LOG
    }

    fun useOtpLogin(): Boolean {
        return false
    }

    fun useSipKeepAlive(): Boolean {
        return false
    }

    companion object {
        /**
         * All values below are compile-time constants, so derived ones such as
         * FORCE_SERVICE_NUMBER_CALLING are fixed when the app is built. Constants may refer to
         * ones declared further down.
         */
        private val log = Logger(BrandingUtils::class.java)

        /**
         * Mirrors USE_CDAP, so it is currently false.
         */
        const val AUTHENTICATE_OUTGOING_CALLS = BrandingUtils.USE_CDAP
        const val SHOW_NUMBER_IN_DIALER = BrandingUtils.USE_IMS
        const val ALLOW_DIAL_OUT = false
        /**
         * Each operand is false, so the result is false. Setting any one of them to true makes it
         * true.
         */
        const val FORCE_SERVICE_NUMBER_CALLING = BrandingUtils.USE_IMS || BrandingUtils.USE_CDAP || BrandingUtils.CALLMANAGER_TRIAL
        const val PPS_CONFIG_REFRESH_OVERRIDE_PERIOD = 0
        const val PPS_DATA_FROM_FILE = false
        /**
         * COMET_MIN_POLL (300000) is below COMET_INITIAL_POLL (600000), which is below
         * COMET_MAX_POLL (890000). The step sizes are COMET_DECREMENT (10000) and COMET_INCREMENT
         * (30000).
         */
        const val COMET_DECREMENT = 10000
        const val COMET_INCREMENT = 30000
        const val COMET_INITIAL_POLL = 600000
        const val COMET_MAX_POLL = 890000
        const val COMET_MIN_POLL = 300000
        const val COMET_SOCKET_DELTA = 10000
        const val COMET_GROWTH_PAUSE = 3600000
        const val MAX_NET_FAILURES = 10
        const val MAX_NET_BACKOFF = 5
        const val NET_FAILURE_SLEEP = 30000
        const val NET_SOFT_FAILURES_PER_HARD_FAILURE = 5
        const val TEST_FEEDBACK_TIMESCALE = false
        const val PASSWORD_RESET = false
        const val SAS_ANALYTICS = false

        /**
         * 24 × 60 × 60 × 1000 evaluates to 86,400,000.
         */
        const val GET_CONTACTS_PERIOD = 24 * 60 * 60 * 1000
        const val POST_LOGIN_PERIOD = 24 * 60 * 60 * 1000
        const val GET_INBOX_PERIOD = 60 * 1000

        const val IM_KEEP_ALIVE_TIME = 0

        const val IM_JUST_NOW_LIMIT = 60 * 1000
        /**
         * 3 × 60 × 1000 = 180,000, which is three times IM_JUST_NOW_LIMIT.
         */
        const val IM_GROUPED_MESSAGE_LIMIT = 3 * 60 * 1000

        const val USE_NETWORK_CALL_HISTORY = true
        const val USE_NATIVE_CALL_LOG = false
        const val USE_NATIVE_DIALER = false

        const val CALLS_OVER_WIFI_ONLY = false

        const val CAN_MAKE_EMERGENCY_CALLS_WWAN = false
        const val CAN_MAKE_EMERGENCY_CALLS_WIFI = false
        const val EMERGENCY_CALLS_MAX_ELAPSED_TIME_SINCE_LOCATION_UPDATE = 120
        const val EMERGENCY_CALLS_MIN_LOCATION_PRECISION = 500
        /**
         * True only if either emergency calling flag is true; both are false, so this is false.
         */
        const val EMERGENCY_CALLS_PROVIDE_LOCATION_DATA = CAN_MAKE_EMERGENCY_CALLS_WWAN || CAN_MAKE_EMERGENCY_CALLS_WIFI
        const val PREFER_EMERGENCY_CALLS_USING_DATA = false
        const val EMERGENCY_CALLS_PREFER_WIFI_IF_NO_NETWORK = false

        const val ORIGINATING_IDENTITY_PRESENTATION_ENABLED = false
        const val ORIGINATING_IDENTITY_RESTRICTION_AVAILABLE = false
        const val TERMINATING_IDENTITY_PRESENTATION_ENABLED = false
        const val TERMINATING_IDENTITY_RESTRICTION_AVAILABLE = false

        const val SIP_URI_LOGIN = false

        const val IM_SYSTEM_TYPE_IM = true
        const val IM_SYSTEM_TYPE_STANDALONE_SMS = false

        const val ALLOW_SOFTPHONE = true
        const val ALLOW_VOICEMAIL = true
        const val ALLOW_PHONE_REMOTE = true
        const val ALLOW_ICM = true
        const val ALLOW_ECM = true
        const val ALLOW_CHANGE_PASSWORD = true
        const val ALLOW_TUTORIALS_FROM_SETTINGS = true
        const val VOICEMAIL_LAUNCHER = false
        const val CHAT_LAUNCHER = false
        const val IM_AUTOPOPULATE_FROM_BG_CONTACTS = true
        const val IM_FILE_TRANSFER_ENABLED = true
        const val IM_ENABLED = true
        const val IM_ALLOW_MAM = false
        const val ALLOW_BCM = true
        const val ALLOW_CALL_LOG_TAB = true
        const val ALLOW_CONTACTS_TAB = true
        const val ALLOW_CONTACTS_INTEGRATION = true
        const val SIP_SMS_WITH_NATIVE_INTEGRATION = false
        const val IM_ALLOW_GROUP_CONTACTS = false
        const val IM_ALLOW_EXPORT = true
        const val IM_ALLOW_BAN_PARTICIPANT = false
        const val MMS_GROUP_MESSAGES_ALLOWED = false
        const val MMS_ATTACHMENTS_ALLOWED = false
        /**
         * 2097152 equals 2 × 1024 × 1024; the image limit below uses the same value.
         */
        const val MMS_AUDIO_VIDEO_ATTACHMENT_SIZE_LIMIT_BYTES = 2097152
        const val MMS_IMAGE_ATTACHMENT_SIZE_LIMIT_BYTES = 2097152
        const val MMS_VIDEO_ATTACHMENT_DURATION_LIMIT = 20
        const val IM_VALIDATE_TLS_CERT = true
        const val IM_INTEGRATED_SMS_ENABLED = true
        const val TELEPHONE_COUNTRY_CODE = 44
        /**
         * USE_EAS, USE_IMS and USE_CDAP feed isSoftphoneAllowed, isCallLogAllowed,
         * SHOW_VOWIFI_SWITCH and the forced service-number rule. Changing one of them shifts all
         * of those results.
         */
        const val USE_EAS = true
        const val USE_IMS = false
        const val USE_CDAP = false
        const val IMS_SEND_NETWORK_INFO = false
        const val DEV_BUILD = false
        const val EULA_REQUIRED = true
        const val ONLY_SHOW_CALL_QUALITY_SCREEN_ON_AUDIO_OUTAGE = true
        const val EULA_AVAILABLE_FROM_SETTINGS = true
        const val ALLOW_TUTORIALS_AT_STARTUP = true
        const val GROUP_IM_ENABLED = true
        const val GROUP_IM_OFFLINE_INVITATIONS_ENABLED = true
        const val ALLOW_VIDEOMESSAGES = true
        /**
         * showVoWiFiSwitch and isVoWiFiOnlyClient both read this, so both follow USE_IMS.
         */
        const val SHOW_VOWIFI_SWITCH = USE_IMS
        const val CHECK_MAILBOX_LENGTH = true
        const val INCOMING_OUTGOING_SIGNUP_REQUIRED = true

        // Jitter buffer tuning values
        const val JITTER_BUFFER_INIT = 60
        const val JITTER_BUFFER_MAX = 2500
        const val JITTER_BUFFER_MIN_PRE = 60
        const val JITTER_BUFFER_MAX_PRE = 200

        // Flag indicating if we should emit detail stats on call end.
        const val EMIT_ENDCALL_DETAILED_STATS = true

        /**
         * Feeds isSoftphoneAllowed and FORCE_SERVICE_NUMBER_CALLING, even though it is declared
         * after them.
         */
        const val CALLMANAGER_TRIAL = false
        const val IM_TRIAL = false
        const val VOICEMAIL_TRIAL = false
    }
}
