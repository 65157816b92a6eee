package com.cysadex.call.frontend

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.telephony.PhoneNumberUtils
import android.widget.Toast

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.analytics.AnalyticsParams
import com.cysadex.call.EmergencyCallUtils
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.call.OutgoingType
import com.cysadex.common.Banana
import com.cysadex.common.CommonPreferences
import com.cysadex.common.Constants
import com.cysadex.common.LocationUtils
import com.cysadex.common.PhoneNumbers
import com.cysadex.common.ToastDisplayer
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.contacts.ContactNumberUtils
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.ctd.MyPhones
import com.cysadex.ctd.frontend.CTDCallStatusActivity
import com.cysadex.engine.AppService
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.MessageListInterface
import com.cysadex.engine.notifications.SoftphoneStatusIntent
import com.cysadex.log.Logger
import com.cysadex.permissions.AppPermission
import com.cysadex.permissions.PermissionsHelper
import com.cysadex.pps.SipStore
import com.cysadex.vm.exceptions.AccountException

import kotlin.jvm.JvmStatic

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class MakeCallActivity : LoggedInActivity(), KoinComponent {
    private val contactNumberUtils: ContactNumberUtils by inject()
    private val phoneNumbers: PhoneNumbers by inject()
    private var messageListInterface: MessageListInterface? = null
    @JvmField
    var outgoingCallType: OutgoingType? = null

    private val permissionsHelper = PermissionsHelper(this, null)

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // If mailboxData is null and no override extra is present, the type stays null and the
        // activity finishes below.
        val mailboxData = accountInterface!!.getMailboxData()

        // Throws if the binder is not a LocalBinderInterface, because the safe cast yields null
        // before the !!.
        val binderInterface = (service as? LocalBinderInterface)!!
        messageListInterface = binderInterface.messageListInterface

        if (intent.hasExtra(EXTRA_OUTGOING_CALL_TYPE)) {
            // The launch intent may have extra to specify the outgoing call type
            outgoingCallType = intent.getSerializableExtra(EXTRA_OUTGOING_CALL_TYPE) as? OutgoingType
            log.i("Got outgoing calling type $outgoingCallType override on intent extra")
        } else {
            // Otherwise, fetch the current default calling type from the account manager
            mailboxData?.let {
                try {
                    outgoingCallType = accountInterface!!.outgoingType
                } catch (e: AccountException) {
                    // On an AccountException the type stays null, so the activity finishes without
                    // making a call.
                    e.handle(this)
                }
                log.d("Outgoing call type: $outgoingCallType")
            }
        }

        // Only continue making the call if we have a calling type
        if (outgoingCallType == null) {
            // Finishes without calling setResult, so the caller gets the Activity default result.
            finish()
        } else {
            makeCall()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        super.onServiceDisconnected(name)
        messageListInterface = null
    }

    fun makeCall() {
        log.i("Make call of type: $outgoingCallType")

        val intent = intent
        var currentLocation: Location? = null

        // Checked before the number is read, so a blocked call never overwrites
        // PREF_LAST_TARGET_NUMBER.
        if (Banana.blocked(Banana.Peel.CALLS)) {
            // Abort call - calls are blocked
            finish()
            return
        }

        log.d("Intent is $intent")
        intent.extras?.run { for (key in keySet()) log.d("$key: ${intent.extras!!.get(key)}") }

        // Copy number into local variable, so we can modify as needed
        var number: String
        if ("android.intent.action.CALL_PRIVILEGED" == intent.action) {
            log.d("number uri is " + intent.dataString)
            number = intent.data!!.schemeSpecificPart
            log.d("number is $number")
            // Tags the intent as coming from the native dialler. The analytics event at the end of
            // makeCall reads EXTRA_CALL_FROM from this same intent.
            intent.putExtra(EXTRA_CALL_FROM, "NATIVEDIALER")
        } else {
            // Throws if EXTRA_NUMBER is missing; every caller other than CALL_PRIVILEGED must
            // supply it.
            number = intent.getStringExtra(EXTRA_NUMBER)!!
        }

        // Also retrieve these Extra fields for later - they may not exist
        var callerDisplayString = intent.getStringExtra(EXTRA_DISPLAY_STRING)
        var callerLookupUri = intent.getParcelableExtra<Uri>(EXTRA_LOOKUP_URI)

        // If formatting was requested, or native voice is enabled, format the network portion of
        // the number as E.164, keeping any post-dial portion.
        if (intent.getBooleanExtra(EXTRA_FORMAT_BEFORE_DIAL, false) || accountInterface!!.isNativeVoiceEnabled()) {
            // Splits off any post-dial portion before formatting and re-appends it afterwards. For
            // example, "555 1234,,9" gives network portion "5551234" and post-dial ",,9", so the
            // pauses and trailing digits survive E.164 formatting. A null result from
            // formatNumberAsE164 throws here.
            val postDial = PhoneNumberUtils.extractPostDialPortion(number)
            val networkPortion = PhoneNumberUtils.extractNetworkPortion(number)
            number = phoneNumbers.formatNumberAsE164(networkPortion)!! + postDial
            log.i("Formatted number before dialling $number")
        }

        // Remember the last number dialled.
        CommonPreferences.putString(PREF_LAST_TARGET_NUMBER, number)

        // There are certain numbers that are intended specifically to
        // be dialled by the native dialler.
        if (CallHelper.isNativeOnlyNumber(number)) {
            log.i("Native only number: $number")
            if (useNativeDialerForThisEmergencyCall()) {
                // Dial this call out on the native dialler below.
                log.i("Using native dialer")
                // Overrides the type before canCallCurrentlyComplete(), so the check, the dispatch
                // and the analytics all see MOBILE, not the account's configured type.
                outgoingCallType = OutgoingType.MOBILE
                ToastDisplayer(this).showToast(R.string.native_number_toast, Toast.LENGTH_SHORT)
            } else {
                intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RetryWithoutLocation", false)
            }
        }

        // onServiceConnected only calls makeCall with a non-null type. The override above may
        // replace the type, but never with null.
        val shouldTryCall = outgoingCallType!!.canCallCurrentlyComplete()

        if (shouldTryCall) {
            // Place a call by outgoingCallType
            when (outgoingCallType) {
                OutgoingType.VOIP -> makeVoipCall(number, currentLocation)
                OutgoingType.MOBILE -> makeCallFromNativeDialer(number)
                OutgoingType.ASK -> askUserHowToMakeCall()
                OutgoingType.CTD -> makeCTDCall(number, callerDisplayString, callerLookupUri)
                else -> {
                }
            }
            // Logged as soon as the call is dispatched, before its outcome is known. For ASK this
            // only means the dialog was shown.
            AnalyticsAgent.logEvent("Make call", "Calling with", outgoingCallType!!.callWithAnalytic,
                                    "App location", intent.getStringExtra(EXTRA_CALL_FROM))
        } else {
            // The result must be set before finish() for the caller to receive it.
            setResult(RESULT_DID_NOT_MAKE_CALL)

            if (outgoingCallType == OutgoingType.VOIP) {
                AnalyticsAgent.logEvent("Call failed", AnalyticsParams().add("err", "No network"))
            }

            finish()
        }
    }
    
    /**
     * Returns whether we should use the native dialler to place an emergency call.
     * The native dialler is always used; the SIM is used where the device has one
     * and supports telephony.
     */
    private fun useNativeDialerForThisEmergencyCall(): Boolean {
        // Throws if the triggered status is not a SoftphoneStatusMailbox. The registration state
        // is only logged.
        val softphoneStatus = SoftphoneStatusIntent.get().triggered() as? SoftphoneStatusIntent.SoftphoneStatusMailbox
        val state = softphoneStatus!!.state
        log.i("Registration state is $state")

        if (NativeTelephonyUtils.supportsTelephony() && EmergencyCallUtils.hasSIM()) {
            log.i("Using SIM in native dialer to make emergency call")
        } else {
            log.i("Using native dialer to make emergency call")
        }

        // Always returns true; the telephony and SIM check above only chooses which message is
        // logged.
        return true
    }

    /**
     * Make a call using the VoIP stack
     */
    private fun makeVoipCall(number: String, location: Location?) {
        log.i("Starting VOIP call to $number")
        // A null Handler means onReceiveResult is called on an arbitrary thread, not posted to the
        // main thread. It sets the result and finishes the activity either way.
        val receiver = object : ResultReceiver(null) {
            // Handle the results passed back in the ResultReceiver
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                log.i("onReceiveResult")
                // Zero means success and any other code means failure. On failure the reason is
                // read from the "err" key, the same key that createMakeCallResultBundle writes.
                if (resultCode != 0) {
                    // Try to get the error code out of the bundle. If we can't, we'll just use
                    // "Unknown"
                    val errorCode = resultData?.getString("err") ?: "Unknown"
                    log.i("Unable to make VoIP call")
                    setResult(RESULT_DID_NOT_MAKE_CALL)
                    val params = AnalyticsParams(2)
                    params["err"] = errorCode
                    params["dir"] = "out"
                    AnalyticsAgent.logEvent("Call failed", params)
                } else {
                    log.i("Successfully attempted to make VoIP call")
                    setResult(Activity.RESULT_OK)
                }

                finish()
            }
        }

        val callIntent = Intent(this, AppService::class.java)
        callIntent.action = "com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.CALL"
        callIntent.putExtra("result_receiver", receiver)
        callIntent.putExtra(EXTRA_NUMBER, number)
        // False is always sent from here.
        callIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.RetryCallOnNative", false)
        // The location may be null; the extra is put either way.
        callIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.Location", location)
        startService(callIntent)
    }

    /**
     * Make a call using the device's native mobile dialler
     */
    private fun makeCallFromNativeDialer(number: String) {
        // With native voice enabled no callbacks are passed, so the outcome is never reported. The
        // activity finishes at once without calling setResult, leaving the Activity default
        // result.
        if (accountInterface!!.isNativeVoiceEnabled()) {
            // Native voice is enabled - make the call. We won't know whether it succeeded or not,
            // so just finish immediately.
            NativeTelephonyUtils.makeNativeCall(this, number, null, null)
            finish()
        } else {
            // Dial using the native dialler and set the result code depending on the outcome.
            log.d("Making call with native dialer")
            NativeTelephonyUtils.makeNativeCall(this,
                                                number,
                                                { // Make call succeeded
                                                    setResult(Activity.RESULT_OK)
                                                    finish()
                                                },
                                                { // Make call failed
                                                    setResult(RESULT_DID_NOT_MAKE_CALL)
                                                    finish()
                                                })
        }
    }

    /**
     * Open the call options dialog, asking the user how to call
     */
    private fun askUserHowToMakeCall() {
        // Putting the transaction on the back stack lets Back pop the dialog instead of leaving
        // this activity straight away.
        val transaction = supportFragmentManager.beginTransaction()
        // Add the transaction to the back stack
        transaction.addToBackStack(null)
        // Create an instance of the dialog fragment and show it
        val dialog = AskDialogFragment.newInstance(accountInterface)
        dialog.show(transaction, "AskDialogFragment")
    }

    /**
     * Make a Call From Me To call
     *
     * Allows the user to start an interaction with another party (the
     * target) through the intermediacy of one of their own phones.  If
     * no stored source phone is available, we launch a dialog to select
     * the My Phone to be used as the source of the call; otherwise we
     * hand off to CTDCallStatusActivity to make the CTD call and monitor
     * its progress.
     *
     * @param targetNumber           number of target
     * @param targetDisplayString    string to show as Caller ID on monitor call activity screen, may be nil
     * @param targetLookupUri        (if originated from a contact list) contact to update on call start
     */
    private fun makeCTDCall(targetNumber: String,
                            targetDisplayString: String?,
                            targetLookupUri: Uri?) {
        // Find the Uri of the contact, via the argument, or by looking up the number
        log.d("makeCTDCall")
        // An explicit lookup Uri from the caller takes precedence over a lookup by number.
        val myLookupUri = (targetLookupUri
            ?: contactNumberUtils.uriFromNumber(targetNumber))

        // Get the data for the account, so get the list of possible source phones
        val accountData = accountInterface!!.getMailboxData()!!

        // Get the username to use in retrieving the last source number from preferences.
        // Try and use the CPUsername, but fall back to Number if not available
        val myNumber = (get<SipStore>().cpUsername
            ?: accountData.getAsString("number"))

        // Get the stored source phone for the call, if any
        val defaultSrcPhone = MyPhones.getCTDSource(accountData, myNumber, this)
        // A stored source counts only if its number is non-empty. Its name must also be non-null,
        // or the !! below throws.
        if (defaultSrcPhone != null
            && !defaultSrcPhone.number.isNullOrEmpty()) {
            // We already have a source phone number to use, so use that instead of asking the
            // user again

            log.d("got a sourcenumber")
            val sourceNumber = defaultSrcPhone.number
            val sourceName = defaultSrcPhone.name

            makeFullySpecifiedCTDCall(sourceNumber!!, sourceName!!,
                                      targetNumber, targetDisplayString, myLookupUri)
        } else {
            log.d("no stored source to use")
            // May be null; it is passed to the dialog unchanged.
            val numberList = accountData.getAsString("ctd_source_numbers")

            // Ask the user to choose the source phone
            val transaction = supportFragmentManager.beginTransaction()
            // Add the transaction to the back stack
            transaction.addToBackStack(null)
            // Create an instance of the dialog fragment and show it
            val dialog = GetSourceDialogFragment.newInstance(targetNumber,
                                                             targetDisplayString,
                                                             myNumber,
                                                             numberList)
            dialog.show(transaction, "GetSourceDialogFragment")
        }
    }

    /**
     * All the necessary detail of the source and target phones *is*
     * specified.  Launch the call status activity to initiate the
     * call and monitor it.
     *
     * @param sourcePhoneNumber     number of source
     * @param sourcePhoneName       display string for source
     * @param targetPhoneNumber     number of target
     * @param targetDisplayString   string to show as Caller ID on monitor call activity screen, may be nil
     * @param targetLookupUri       (if originated from a contact list) contact to update on call start
     */
    fun makeFullySpecifiedCTDCall(sourcePhoneNumber: String,
                                  sourcePhoneName: String,
                                  targetPhoneNumber: String,
                                  targetDisplayString: String?,
                                  targetLookupUri: Uri?) {
        // Fire off the intent with all this information...
        log.i("Firing Intent to launch CTDCallStatusActivity")
        val statusIntent = Intent(this, CTDCallStatusActivity::class.java)
        statusIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDTargetNumber", targetPhoneNumber)
        statusIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDTargetString", targetDisplayString)
        statusIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDSourceNumber", sourcePhoneNumber)
        statusIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.CTDSourceName", sourcePhoneName)
        if (targetLookupUri != null) {
            log.d("Put target lookup Uri on Intent")
            // Passed as a string rather than as a Uri; the key is only present when a Uri is
            // known.
            statusIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactLookupUri", targetLookupUri.toString())
        }

        startActivity(statusIntent)

        // The hint flag is cleared once any CTD call has been launched.
        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ShowMyPhonesHint", false)

        // This activity is finished, so return RESULT_OK
        setResult(Activity.RESULT_OK)
        // Finishes only after the status activity has been started, because that activity now owns
        // the call.
        finish()
    }

    /**
     * Cancel the source phone selection dialog box
     *
     * @param dialog   dialog which would want to be cancelled
     */
    fun cancelGetSourceDialog(dialog: DialogInterface?) {
        log.d("cancelGetSourceDialog")
        if (dialog == null) {
            log.w("Trying to cancel a null dialog")
            return
        }

        // cancel(), unlike dismiss(), fires the dialog's cancel listener and leaves this activity
        // running, so the ask dialog can be shown again. The other branch dismisses the dialog and
        // finishes with RESULT_DID_NOT_MAKE_CALL.
        if (outgoingCallType == OutgoingType.ASK) {
            // The user has been asked how they want to place the call, so return them to the
            // ask dialog.
            log.d("Cancelling my phones selector - back to ask dialog")
            dialog.cancel()
        } else {
            // Otherwise just dismiss and finish without making a call
            log.d("Cancelling my phones selector - dismiss and finish")
            dialog.dismiss()
            setResult(RESULT_DID_NOT_MAKE_CALL)
            finish()
        }
    }

    /**
     * Returns the current location, if location permissions have been granted and the
     * location is recent and accurate enough; otherwise returns null.
     */
    private fun getLocation(): Location? {
        log.i("Retrieving location")
        var location: Location? = null
        val requestedPermissions = listOf(AppPermission.ACCESS_COARSE_LOCATION, AppPermission.ACCESS_FINE_LOCATION)
        // Both coarse and fine location permissions are required; without them this returns null
        // and logs nothing further.
        if (permissionsHelper.haveRequiredPermissions(requestedPermissions)) {
            val ourLocation = LocationUtils.getLocation(this)
            // Check that the location is
            //
            // a) valid                (i.e. doesn't return null)
            // b) recent enough
            // c) accurate enough
            if (ourLocation != null && ourLocation.isRecent(120) && ourLocation.isAccurate(
                    500)) {
                location = ourLocation.location
            } else {
                log.e("User attempting to make an emergency call with location data, but we don't have location permissions. Ommiting location data")
            }
        }
        return location
    }

    companion object {
        private val log = Logger(MakeCallActivity::class.java)

        // Preference to store last target number
        const val PREF_LAST_TARGET_NUMBER = "last target number"

        // Extra to let us know where the call came from
        const val EXTRA_CALL_FROM = "calling_from"

        // Extras that can be set when calling MakeCallActivity to give the display string and
        // contact lookup Uri of the target.
        const val EXTRA_DISPLAY_STRING = "display_string"
        const val EXTRA_LOOKUP_URI = "lookup_uri"

        // Extra that requests the number be formatted as E.164 before dialling
        const val EXTRA_FORMAT_BEFORE_DIAL = "format_before_dial"

        // Extra that can be set when calling MakeCallActivity to override the current call type
        const val EXTRA_OUTGOING_CALL_TYPE = "outgoing_call_type"

        // Extra holding the number to call
        const val EXTRA_NUMBER = Intent.EXTRA_PHONE_NUMBER

        // Return codes from this activity
        const val RESULT_DID_NOT_MAKE_CALL = 1

        /**
         * Builds a result bundle using the "err" key that makeVoipCall's receiver reads as the
         * error code.
         */
        @JvmStatic fun createMakeCallResultBundle(res: String) = Bundle().apply { putString("err", res) }
    }
}
