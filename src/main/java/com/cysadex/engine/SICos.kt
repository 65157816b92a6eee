package com.cysadex.engine

import android.content.ContentValues
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.engine.notifications.NotificationChannelManager
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.util.InvalidSimHelper
import com.cysadex.vm.common.DBUtils
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class SICos(parameters: SIParameters, values: ContentValues, private val siSubscriberBCM: SISubscriberBCM, private val passwordExpirationHelper: PasswordExpirationHelper) : MailboxServiceIndication("ClassOfService", parameters), KoinComponent {
    companion object {
        private val log = Logger(SICos::class.java)
    }

    @JvmField
    var sttEnabled: Boolean = false
    @JvmField
    var undeleteAllowed: Boolean = false

    @JvmField
    var isSimValid: Boolean = false

    @JvmField
    var maxPINLength: Int = 0
    @JvmField
    var minPINLength: Int = 0
    @JvmField
    var maxPINCharRepetition: Int = 0
    @JvmField
    var minPasswordLetters: Int = 0
    @JvmField
    var minPasswordDigits: Int = 0
    @JvmField
    var minPasswordSpecialChars: Int = 0

    private var contactsIntegrationEnabled: Boolean = false
    private var maxNumContacts: Int = 0
    private var contactsTabEnabled: Boolean = false

    @JvmField
    var isVoicemailEnabled: Boolean = false
    private var phoneRemoteEnabled: Boolean = false

    @JvmField
    var isVoipEnabled: Boolean = false

    private var callHoldAllowed: Boolean = false
    private var callJumpAllowed: Boolean = false
    private var callTransferAllowed: Boolean = false
    private var networkCallHistory: Boolean = false
    private var threeWayCallingAllowed: Boolean = false
    @JvmField
    var isNativeVoiceAllowed: Boolean = false

    private var videoMsgAllowed: Boolean = false
    private var videoCallAllowed: Boolean = false

    private var imAllowed: Boolean = false
    private var groupIMAllowed: Boolean = false
    private var integratedSmsAllowed: Boolean = false

    @JvmField
    var ecmEnabled: Boolean = false
    @JvmField
    var icmEnabled: Boolean = false
    private var bcmEnabled: Boolean = false

    @JvmField
    var isAMeetAllowed : Boolean = false

    private var downloadFax: Boolean = false

    private val contactsSyncInterface = ContactsSyncInterfaceImpl(context)
    private var noPhoneService : Boolean = false

    @JvmField
    var maxPasswordLength: Int = 0
    @JvmField
    var minPasswordLength: Int = 0
    private var maxPasswordAge: Int = 0

    // Default to true; the server may override this in processGetData().
    private var cacheMsgBodies : Boolean = true

    /**
     * Until processGetData runs, flags come from the locally stored CoS row. A missing column
     * reads as false, except the message-body cache, which defaults to true.
     */
    init {

        cacheMsgBodies = DBUtils.getValBool(values, "cos_allow_cache", true)

        // If we have the CoS information available locally, pull it in. If not it will have
        // to be retrieved asynchronously later.
        downloadFax = DBUtils.getValBool(values, "cos_allow_fax", false)
        videoMsgAllowed = DBUtils.getValBool(values, "cos_allow_video", false)
        contactsIntegrationEnabled = DBUtils.getValBool(values, "cos_allow_contacts_integration", false)
        contactsTabEnabled = DBUtils.getValBool(values, "cos_allow_contacts_tab", false)
        phoneRemoteEnabled = DBUtils.getValBool(values, "cos_allow_phone_remote", false)
        videoCallAllowed = DBUtils.getValBool(values, "cos_allow_video_calls", false)
        callJumpAllowed = DBUtils.getValBool(values, "cos_allow_call_jump", false)
        imAllowed = DBUtils.getValBool(values, "cos_allow_im", false)
        groupIMAllowed = DBUtils.getValBool(values, "cos_allow_group_im", false)
        integratedSmsAllowed = DBUtils.getValBool(values, "cos_allow_integrated_sms", false)
        networkCallHistory = DBUtils.getValBool(values, "cos_use_network_call_history", false)
        bcmEnabled = DBUtils.getValBool(values, "cos_allow_bcm", false)
        callHoldAllowed = DBUtils.getValBool(values, "cos_allow_call_hold", false)
        callTransferAllowed = DBUtils.getValBool(values, "cos_allow_call_transfer", false)
        threeWayCallingAllowed = DBUtils.getValBool(values, "cos_allow_three_way_calling", false)

        sttEnabled = DBUtils.getValBool(values, "cos_allow_stt", false)
        undeleteAllowed = DBUtils.getValBool(values, "cos_allow_undelete", false)
        isVoicemailEnabled = DBUtils.getValBool(values, "cos_allow_voicemail", false)
        isVoipEnabled = DBUtils.getValBool(values, "cos_allow_voip", false)
        ecmEnabled = DBUtils.getValBool(values, "cos_allow_ecm", false)
        icmEnabled = DBUtils.getValBool(values, "cos_allow_icm", false)
        isAMeetAllowed = DBUtils.getValBool(values, "cos_allow_meeting", false)
        isNativeVoiceAllowed = DBUtils.getValBool(values, "cos_allow_native_voice", false)

        val maxNumContactsFromDB = values.getAsInteger("cos_max_num_contacts")
        maxNumContacts = if (maxNumContactsFromDB != null) maxNumContactsFromDB.toInt() else 1000
    }

    @Throws(JSONException::class)
    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {

        // Mashups come in as an array. The Accession mashup is "AccessionMobile" or "Accession", optionally
        // followed by options in square brackets separated by +, e.g. AccessionMobile[Vid+CJ+CTD+CI].
        // Without options everything is enabled except IM, GroupIM, SMS, LCH, NativeVoice, noVOIP and noPhoneService.
        // With options, only the listed options apply:
        //
        // CI - Contacts Integration
        // CJ - Call Jump
        // CTD - Phone Remote
        // ECM - Enhanced Call Monitoring
        // Vid - video calls
        // VVM - Voicemail
        // IM - allow standard IM
        // GroupIM - allow group IM, only if IM is allowed too
        // SMS - Integrated SMS - allow SMS within the Accession app, only if IM is allowed too
        // LCH - use local call history instead of network call history
        // CH - Call Hold
        // CT - Call Transfer
        // TWC - Three-way Call
        // noVOIP - disable VoIP
        // NativeVoice - native voice
        // noPhoneService - no phone service
        //
        // AccessionMeeting allows meetings.
        //
        // SimCheck[mccmnc1+mccmnc2+mccmnc3]
        // Multiple values mean multiple valid MCCMNC combinations


        // Read the elements of the JSON array one by one below
        val expectedJSONArrayElements = data.getJSONArray("SubscribedMashups")
        val length = expectedJSONArrayElements.length()

        // We can only be shown the meeting entry point if we are specifically in the mashup.
        isAMeetAllowed = false

        var accessionMashupString: String? = null
        var simCheckMashupString: String? = null

        // SimCheck switched off by default
        isSimValid = true
        //Set default values
        noPhoneService = false
        for (i in 0 until length) {
            // All whitespace is removed, so " Name [ CI + CJ ] " is compared as "Name[CI+CJ]".
            // Option names are matched case-insensitively later.
            val mashup = expectedJSONArrayElements.getString(i).replace("\\s".toRegex(), "")

            var mashupWithoutOptions: String? = null
            var accessionMashup: String? = null

            // Both brackets are required, so a malformed entry such as "Name[CI" leaves
            // mashupWithoutOptions null. It can then match only as an exact bare name.
            if (mashup.contains("[") && mashup.endsWith("]")) {
                // Only look for the name if the mashup terminates correctly.
                // The name is the part before the first [ e.g. Accession[Vid+CJ+CTD] => Accession

                val mashupHalves = mashup.split("\\[".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                mashupWithoutOptions = mashupHalves[0]
            }

            if ("Accession".equals(mashup, ignoreCase = true) || "AccessionMobile".equals(mashup, ignoreCase = true)) {
                // Found basic mashup without options
                log.i("Found simple mashup $mashup")
                accessionMashup = mashup
            } else if ("Accession".equals(mashupWithoutOptions, ignoreCase = true) || "AccessionMobile".equals(mashupWithoutOptions, ignoreCase = true)) {
                // Only AccessionMobile and Accession are valid
                // Found basic mashup with options
                log.i("Found mashup with options $mashup")
                accessionMashup = mashup
            } else if ("AccessionMeeting".equals(mashup, ignoreCase = true) || "AccessionMeeting".equals(mashupWithoutOptions, ignoreCase = true)) {
                log.i("Found AccessionMeeting mashup $mashup")
                isAMeetAllowed = true
            }

            if ("SimCheck".equals(mashupWithoutOptions, ignoreCase = true)) {
                log.i("Found SimCheck mashup $mashup")
                simCheckMashupString = mashup
            }

            // If we don't have a mashup yet use this one.  If we already have one, we were given a badly formed
            // set of mashups so ignore this one.
            if (accessionMashup != null && accessionMashupString == null) {
                log.d("Found the first instance of a mashup")
                accessionMashupString = accessionMashup
            } else if (accessionMashup != null) {
                log.w("Multiple Accession mashups, ignoring $accessionMashup")
            }
        }

        // Meeting entry point is standalone if this user can access meetings but no other Accession features
        val isStandaloneAMeeting = accessionMashupString == null && isAMeetAllowed
        Constants.putBoolean("standalone accession meeting", isStandaloneAMeeting)

        if (accessionMashupString != null) {
            log.d("Got an Accession mashup $accessionMashupString")

            // Trim the mashup just in case there is whitespace still
            accessionMashupString = accessionMashupString.trim { it <= ' ' }

            // To start with, default to everything being enabled apart from:
            // IM, GroupIM and SMS - must be explicitly allowed
            // LCH - off, so network call history can be used
            // NativeVoice - must be explicitly enabled
            // noVOIP and noPhoneService - not set
            var isContactsIntegrationEnabled = true
            var isPhoneRemoteEnabled = true
            var isVideoAllowed = true
            var isCallJumpAllowed = true
            var isEcmEnabled = true
            var isVoicemailAllowed = true
            var isIMAllowed = false
            var isGroupIMAllowed = false
            var isLocalCallHistoryUsed = false
            var isCallHoldAllowed = true
            var isCallTransferAllowed = true
            var isThreeWayCallingAllowed = true
            // VoIP is not cleared when options are present. It stays on unless noVOIP is listed,
            // which is why its option branch flips it to false instead of true.
            var isVoIPEnabled = true
            var isIntegratedSmsAllowed = false
            var isNativeVoiceAllowed = false
            var isNoPhoneService = false

            // accessionMashupString is only ever a bare name or a name whose options end in "]",
            // so this is true exactly for the options form. "Accession[]" gives an empty option
            // list, turning everything off except VoIP.
            val mashupHasOptions = accessionMashupString.contains("[") && accessionMashupString.endsWith("]")
            if (mashupHasOptions) {
                log.d("Mashup has options on the end of it")

                // Clear the defaults as we now go through the options string and explicitly list what the user is allowed.
                // VoIP stays enabled unless noVOIP is listed.
                isContactsIntegrationEnabled = false
                isPhoneRemoteEnabled = false
                isVideoAllowed = false
                isCallJumpAllowed = false
                isEcmEnabled = false
                isVoicemailAllowed = false
                isIMAllowed = false
                isGroupIMAllowed = false
                isLocalCallHistoryUsed = false
                isCallHoldAllowed = false
                isCallTransferAllowed = false
                isThreeWayCallingAllowed = false
                isIntegratedSmsAllowed = false
                isNativeVoiceAllowed = false
                isNoPhoneService = false

                // Start at the first character after the [ and end before the ] and then split into the components
                // we expect e.g.  Accession[CI+CJ+..]
                val optionsStart = accessionMashupString.indexOf('[') + 1
                val optionsEnd = accessionMashupString.length - 1

                val options = accessionMashupString.substring(optionsStart, optionsEnd)
                // dropLastWhile drops only trailing empty entries, e.g. "CI+CJ+" gives [CI, CJ].
                // An empty entry in the middle, as in "CI++CJ", reaches the else branch and is
                // logged.
                val optionEntries = options.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                for (option in optionEntries) {
                    // when(true) takes the first branch whose condition holds. Each guard also
                    // requires the flag to still be at its cleared value, so a second "CI" (or a
                    // second "noVOIP") falls through to else and is logged as repeated rather than
                    // applied twice.
                    when (true) {
                        (!isContactsIntegrationEnabled && "CI".equals(option, ignoreCase = true)) -> {
                            // Enable the different features
                            isContactsIntegrationEnabled = true
                        }
                        (!isCallJumpAllowed && "CJ".equals(option, ignoreCase = true)) -> {
                            isCallJumpAllowed = true
                        }
                        (!isPhoneRemoteEnabled && "CTD".equals(option, ignoreCase = true)) -> {
                            isPhoneRemoteEnabled = true
                        }
                        (!isEcmEnabled && "ECM".equals(option, ignoreCase = true)) -> {
                            isEcmEnabled = true
                        }
                        (!isVideoAllowed && "Vid".equals(option, ignoreCase = true)) -> {
                            isVideoAllowed = true
                        }
                        (!isVoicemailAllowed && "VVM".equals(option, ignoreCase = true)) -> {
                            isVoicemailAllowed = true
                        }
                        (!isIMAllowed && "IM".equals(option, ignoreCase = true)) -> {
                            // Enable IM
                            isIMAllowed = true
                        }
                        (!isGroupIMAllowed && "GroupIM".equals(option, ignoreCase = true)) -> {
                            // Enable GroupIM
                            isGroupIMAllowed = true
                        }
                        (!isIntegratedSmsAllowed && "SMS".equals(option, ignoreCase = true)) -> {
                            // Enable SMS
                            isIntegratedSmsAllowed = true
                        }
                        (!isLocalCallHistoryUsed && "LCH".equals(option, ignoreCase = true)) -> {
                            // Use local call history instead of network call history
                            isLocalCallHistoryUsed = true
                        }
                        (!isCallHoldAllowed && "CH".equals(option, ignoreCase = true)) -> {
                            isCallHoldAllowed = true
                        }
                        (!isCallTransferAllowed && "CT".equals(option, ignoreCase = true)) -> {
                            isCallTransferAllowed = true
                        }
                        (!isThreeWayCallingAllowed && "TWC".equals(option, ignoreCase = true)) -> {
                            isThreeWayCallingAllowed = true
                        }
                        (isVoIPEnabled && "noVOIP".equals(option, ignoreCase = true)) -> {
                            isVoIPEnabled = false
                        }
                        (!isNativeVoiceAllowed && "NativeVoice".equals(option, ignoreCase = true)) -> {
                            isNativeVoiceAllowed = true
                        }
                        (!isNoPhoneService && "noPhoneService".equals(option, ignoreCase = true)) -> {
                            isNoPhoneService = true
                        }
                        else -> {
                            // Unknown or repeated option
                            log.w("Unknown or repeated option '$option' in mashup $accessionMashupString")
                        }
                    }
                }
            } else {
                log.d("Everything enabled, except for IM, LCH and NativeVoice")
            }

            // Look for a SimCheck mashup.
            val sims = ArrayList<String>()
            // SimCheck is only acted on when an app mashup is also present. Otherwise isSimValid
            // keeps the true set before the loop and the stored list is left unchanged.
            if (simCheckMashupString != null) {
                // The channel is created before the SIM check, so it exists if the check leads to
                // a notification.
                if (NotificationChannelManager.useNotificationChannels()) {
                    NotificationChannelManager.createInvalidSimNotificationChannels(context)
                }

                log.d("Received SimCheck mashup $simCheckMashupString")

                // Mashup: SimCheck[mccmnc1+mccmnc2]
                // Start at the first character after the [ and end before the ] and then split into the components
                val simCheckOptionsStart = simCheckMashupString.indexOf('[') + 1
                val simCheckOptionsEnd = simCheckMashupString.length - 1

                val simCheckOptionsString = simCheckMashupString.substring(simCheckOptionsStart, simCheckOptionsEnd)
                val inputSimsAsOptions = simCheckOptionsString.split("[+]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                sims.addAll(inputSimsAsOptions.toList())

                isSimValid = InvalidSimHelper.isSimSupported(context, sims)
                // Store the MCCMNC string.
                Constants.putString("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MccMncValues", simCheckOptionsString)
            } else {
                // The mashup is not present -> SIM is not extra restricted
                isSimValid = true

                // The list is removed so that a SimCheck dropped by the server does not leave an
                // old restriction stored.
                Constants.remove("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MccMncValues")
            }

            // Do any further filtering on the options based on the actual COS data rather than just the options from the URL.

            // Any and all CoS can override VVM but only if mashup allows it
            isVoicemailEnabled = data.optBoolean("MessagingAllowed") && isVoicemailAllowed && !isNoPhoneService

            // Phone Remote needs both click-to-dial server flags as well as the CTD option.
            phoneRemoteEnabled = data.optBoolean("ClickToDialAllowed") &&
                    data.optBoolean("ClickToDialRemoteAllowed") &&
                    isPhoneRemoteEnabled && !isNoPhoneService

            if (isPhoneRemoteEnabled && isNoPhoneService) {
                // Phone Remote gets enabled first by the mashup query parameter, and then disabled by NoPhoneService.
                log.i("COS noPhoneService received with CTD. Disabling CTD.")
            }

            // "IchServiceLevel" says whether enhanced call monitoring (ECM) or intercept call monitoring (ICM) is enabled.
            // Only one of the types can be enabled, and only if IchAvailable is set to true.
            // If "IchServiceLevel" is "ecm" then ECM is enabled, else if it is "icm" then ICM is enabled, else both are disabled.
            val callMonitoringServiceLevel = data.optString("IchServiceLevel")
            // optString returns "" when IchServiceLevel is missing, so both ECM and ICM end up
            // false.
            ecmEnabled = (data.optBoolean("IchAvailable") &&
                    "ecm".equals(callMonitoringServiceLevel, ignoreCase = true)) &&
                    isEcmEnabled && !isNoPhoneService

            // ECM wins when both could apply, so ecmEnabled and icmEnabled are never both true.
            // ICM is also gated on the ECM mashup option, as there is no separate ICM option.
            icmEnabled = !ecmEnabled && (data.optBoolean("IchAvailable") &&
                    "icm".equals(callMonitoringServiceLevel, ignoreCase = true)) &&
                    isEcmEnabled && !isNoPhoneService

            // BCM service is enabled only when both enhanced call monitoring and intercept call monitoring are disabled.
            // Also,  the BCM is enabled only if the SubscriberBCM info is enabled.
            bcmEnabled = !ecmEnabled && !icmEnabled && siSubscriberBCM.isSubscribed && !isNoPhoneService

            contactsIntegrationEnabled = isContactsIntegrationEnabled

            videoCallAllowed = isVideoAllowed

            callJumpAllowed = data.optBoolean("IctAllowed") && isCallJumpAllowed

            // GroupIM and SMS both need IM
            if (isGroupIMAllowed && !isIMAllowed) {
                log.i("CoS allows GroupIM but not IM, forcing GroupIM to false")
                isGroupIMAllowed = false
            }
            if (isIntegratedSmsAllowed && !isIMAllowed) {
                log.i("CoS allows SMS but not IM, forcing SMS to false")
                isIntegratedSmsAllowed = false
            }
            imAllowed = isIMAllowed
            groupIMAllowed = isGroupIMAllowed
            integratedSmsAllowed = isIntegratedSmsAllowed && !isNoPhoneService

            if (isIntegratedSmsAllowed && isNoPhoneService) {
                // noPhoneService turns off SMS, even if it's enabled by the mashup.
                log.i("COS noPhoneService received with SMS. Disabling SMS.")
            }

            // This compares the mashup-level IM, GroupIM and SMS values, after the IM dependency
            // check but before noPhoneService is applied to SMS. The IM state is reset only when
            // one of them differs from what IMHelper currently reports.
            val imSupportChanged = (isIMAllowed != IMHelper.isEnabled ||
                    isGroupIMAllowed != IMHelper.isGroupChatEnabled ||
                    isIntegratedSmsAllowed != IMHelper.isIntegratedSmsEnabled)
            if (imSupportChanged) {
                log.i("IM support may have changed")
                IMHelper.resetIMEnabled()
            }

            // Any and all CoS can override network call history but only if the mashup doesn't ask for local call history
            networkCallHistory = data.optBoolean("CallLogEnabled") && !isLocalCallHistoryUsed && !isNoPhoneService

            if (isLocalCallHistoryUsed && isNoPhoneService) {
                // Local call history gets enabled first by the mashup query parameter, and then disabled by NoPhoneService.
                log.i("COS noPhoneService received with LCH. Disabling LCH.")
            }

            callTransferAllowed = isCallTransferAllowed
            callHoldAllowed = isCallHoldAllowed
            threeWayCallingAllowed = isThreeWayCallingAllowed
            isVoipEnabled = isVoIPEnabled && !isNoPhoneService

            if (isVoIPEnabled && isNoPhoneService) {
                // Voip gets enabled first by the mashup query parameter, and then disabled by NoPhoneService.
                log.i("COS noPhoneService received but not NoVoIP. Disabling VoIP.")
            }

            this.isNativeVoiceAllowed = isNativeVoiceAllowed && !isNoPhoneService

            if (isNativeVoiceAllowed && isNoPhoneService) {
                // Native voice gets enabled first by the mashup query parameter, and then disabled by NoPhoneService.
                log.i("COS noPhoneService received with NativeVoice. Disabling NativeVoice.")
            }

            // When an app mashup is present the contacts tab is always on, so validate() never
            // throws in that case.
            contactsTabEnabled = true

            // Resync contacts when noPhoneService changes, so that BG Contacts phone numbers are deleted
            // when there is no phone service.
            noPhoneService = isNoPhoneService
            if (Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NoPhoneService", false) != noPhoneService) {
                contactsSyncInterface.triggerContactsSync(false)

                if (noPhoneService) {
                    log.i("COS noPhoneService received. BG Contacts phone numbers will be deleted.")
                }
            }

            // This must stay after the comparison above, or the change would never be detected.
            Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.NoPhoneService", noPhoneService)

            logWhatCosAllows(isLocalCallHistoryUsed)
        } else {
            log.i("Not found relevant mashup")
            // This branch clears the calling and messaging flags only. isAMeetAllowed, isSimValid
            // and the stored noPhoneService value are left as set above, and
            // readOptionalDataFromJson still runs below.
            disableAllFeatures()
        }

        // This runs on both branches and overwrites the values loaded from ContentValues in init
        // with server values or their defaults.
        readOptionalDataFromJson(data)
    }

    /*
     * Convenience function to dump what the various booleans we're setting actually mean/allow in English
     */
    private fun logWhatCosAllows(optionUseLocalCallHistory: Boolean) {
        // LocalCallHistory is listed only when network call history is off and the LCH option was
        // given.
        log.i("COS allows:" +
                (if (isVoipEnabled) " VoIP" else "") +
                (if (isVoicemailEnabled) " VM" else "") +
                (if (phoneRemoteEnabled) " CTD" else "") +
                (if (ecmEnabled) " ECM" else "") +
                (if (icmEnabled) " ICM" else "") +
                (if (bcmEnabled) " BCM" else "") +
                (if (contactsIntegrationEnabled) " CP-Contacts" else "") +
                (if (videoCallAllowed) " Video" else "") +
                (if (callJumpAllowed) " CallJump" else "") +
                (if (imAllowed) " IM" else "") +
                (if (groupIMAllowed) " GroupIM" else "") +
                (if (integratedSmsAllowed) " SMS" else "") +
                (if (networkCallHistory)
                    " NetworkCallHistory"
                else
                    (if (optionUseLocalCallHistory) " LocalCallHistory" else "")) +
                (if (callHoldAllowed) " CallHold" else "") +
                (if (callTransferAllowed) " CallTransfer" else "") +
                (if (threeWayCallingAllowed) " ThreeWayCalling" else "") +
                (if (isAMeetAllowed) " AMeet" else "") +
                (if (isNativeVoiceAllowed) " NativeVoice" else "") +
                (if (noPhoneService) " NoPhoneService" else ""))
    }

    /** Disable all features if the CoS does not allow access */
    private fun disableAllFeatures() {
        callJumpAllowed = false
        contactsIntegrationEnabled = false
        contactsTabEnabled = false
        ecmEnabled = false
        icmEnabled = false
        bcmEnabled = false
        phoneRemoteEnabled = false
        videoCallAllowed = false
        isVoicemailEnabled = false
        isVoipEnabled = false
        imAllowed = false
        groupIMAllowed = false
        integratedSmsAllowed = false
        callHoldAllowed = false
        callTransferAllowed = false
        threeWayCallingAllowed = false
        isNativeVoiceAllowed = false
    }

    private fun readOptionalDataFromJson(data: JSONObject) {
        // Default to true unless server specifically tells us not to.
        cacheMsgBodies = data.optBoolean("VvmAllowCache", true)

        val sttProfileName = data.optString("SttProfileName")

        // STT is enabled when a profile name is given.
        sttEnabled = !sttProfileName.isEmpty()
        // Fax download requires exactly "pdf", compared case-sensitively. Any other or missing
        // format turns it off.
        downloadFax = "pdf" == data.optString("FaxContentFormat")
        videoMsgAllowed = data.optBoolean("VideoMessagingAllowed", false)

        val trashReadExpiryTime = data.optInt("TrashReadExpiryTime", 0)
        log.d("$mailboxNumber Trash read expiry time is $trashReadExpiryTime")
        // A missing or zero trash expiry time means deleted messages cannot be restored.
        undeleteAllowed = trashReadExpiryTime != 0

        // Assume passwords of up to 20 characters by default
        maxPasswordLength = data.optInt("MaxPasswordLength", 20)

        minPasswordLength = data.optInt("MinPasswordLength", 1)
        maxPINLength = data.optInt("MaxPINLength", 20)
        minPINLength = data.optInt("MinPINLength", 1)
        maxPasswordAge = data.optInt("MaxPasswordAge", 0)

        // The password-expiry channels are created only when the server sends either length limit.
        // Values defaulted above do not count.
        if (NotificationChannelManager.useNotificationChannels() && (data.opt("MaxPasswordLength") != null || data.opt("MinPasswordLength") != null)) {
            NotificationChannelManager.createPasswordExpiredNotificationChannels(context)
        }

        // This must follow the read of maxPasswordAge. A missing age is passed as 0.
        passwordExpirationHelper.compare(maxPasswordAge)

        // There is no explicit default here, so a missing value reads as 0.
        maxPINCharRepetition = data.optInt("PINStrengthMaxRepetition")
        minPasswordLetters = data.optInt("PasswordStrengthMinLetters", 0)
        minPasswordDigits = data.optInt("PasswordStrengthMinDigits", 0)
        minPasswordSpecialChars = data.optInt("PasswordStrengthMinSpecChars", 0)
        maxNumContacts = data.optInt("MaxNumContacts", 1000)
    }

    // Store the various flags we're setting into the content values we are given.
    override fun saveValues(values: ContentValues) {
        log.i("Putting COS settings into provided ContentValues object")
        values.put("cos_allow_cache", cacheMsgBodies)
        values.put("cos_allow_stt", sttEnabled)
        values.put("cos_allow_fax", downloadFax)
        values.put("cos_allow_video", videoMsgAllowed)
        values.put("cos_allow_undelete", undeleteAllowed)
        values.put("cos_allow_contacts_integration", contactsIntegrationEnabled)
        values.put("cos_allow_contacts_tab", contactsTabEnabled)
        values.put("cos_allow_phone_remote", phoneRemoteEnabled)
        values.put("cos_allow_voicemail", isVoicemailEnabled)
        values.put("cos_allow_voip", isVoipEnabled)
        values.put("cos_allow_ecm", ecmEnabled)
        values.put("cos_allow_icm", icmEnabled)
        values.put("cos_allow_bcm", bcmEnabled)
        values.put("cos_allow_video_calls", videoCallAllowed)
        values.put("cos_allow_call_jump", callJumpAllowed)
        values.put("cos_max_num_contacts", maxNumContacts)
        values.put("cos_allow_im", imAllowed)
        values.put("cos_allow_group_im", groupIMAllowed)
        values.put("cos_allow_integrated_sms", integratedSmsAllowed)
        values.put("cos_use_network_call_history", networkCallHistory)
        values.put("cos_allow_call_hold", callHoldAllowed)
        values.put("cos_allow_call_transfer", callTransferAllowed)
        values.put("cos_allow_three_way_calling", threeWayCallingAllowed)
        values.put("cos_allow_meeting", isAMeetAllowed)
        values.put("cos_allow_native_voice", isNativeVoiceAllowed)
    }

    /**
     * This throws only when every listed main feature is off and meetings are not usable, either
     * because the meeting mashup is absent or because branding disallows meetings.
     */
    @Throws(VVMException::class)
    override fun validate() {
        // Throw if the CoS allows none of the main features
        if (!isVoicemailEnabled && !phoneRemoteEnabled && !contactsTabEnabled && !ecmEnabled && !icmEnabled && !bcmEnabled && !contactsIntegrationEnabled) {
            // Only apps without any other feature, and without the ability to join a meeting, are disabled
            val isSetToDisable = !(isAMeetAllowed && get<BrandingUtils>().isMeetingAllowed)

            if (isSetToDisable) {
                log.e("User not allowed to use app")
                throw VVMNotAllowedException()
            }
        }

        log.i("Validated COS data - app is allowed")
    }
}
