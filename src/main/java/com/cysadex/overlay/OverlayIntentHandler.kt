/*
 * Turns phone state broadcasts and call updates from a CallStatusTracker into an
 * OverlayTogglerState that drives the in-call overlay. Intents arrive on the overlay looper
 * through onHandleIntent. Call counts, the connected number and any diversion arrive through the
 * Observer callback. Both paths store their piece of state and then rebuild the toggler state from
 * the latest phone state and connected call count. Each rebuild is posted on live data watched by
 * the overlay toggler and copied into the in-call overlay and incoming call repositories, and
 * onDestroy stops the tracker and releases the toggler.
 */
package com.cysadex.overlay

import android.content.Intent
import android.telephony.TelephonyManager
import androidx.lifecycle.MutableLiveData
import com.cysadex.call.AccountCallsInfo
import com.cysadex.call.CallStatusTracker
import com.cysadex.call.IncomingNativeCallRepository
import com.cysadex.common.IntentHandler
import com.cysadex.common.NameOrNumber
import com.cysadex.engine.EngineContextInterface
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.overlay.toggler.OverlayTogglerFactory
import com.cysadex.overlay.toggler.OverlayTogglerInterface
import com.cysadex.overlay.toggler.OverlayTogglerState
import com.cysadex.telephony.PhoneState
import java.util.Observable
import java.util.Observer
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

private val log = Logger(OverlayIntentHandler::class.java)

/**
 * Class for handling intents to the overlay looper.  Right now
 * this is for receiving phone state broadcast intents.
 */
class OverlayIntentHandler(private val context: EngineContextInterface) : IntentHandler(context.overlayLooper),
                                                                          Observer,
                                                                          KoinComponent {

    // Starts as IDLE, so an IDLE broadcast that arrives before any other state is dropped as
    // unchanged.
    private var phoneState = PhoneState.IDLE
    private var numConnectedCalls = 0
    private var phoneNumber: String? = null
    private var diversionNameOrNumber: NameOrNumber? = null
    private var overlayTogglerStateValue = OverlayTogglerState()
    // Seeded synchronously with the initial state so the toggler created from this live data can
    // read a value before any update is posted.
    private val overlayTogglerStateLiveData = MutableLiveData<OverlayTogglerState>().apply {
        setValue(overlayTogglerStateValue)
    }
    private val inCallOverlayRepository: InCallOverlayRepository by lazy { get<InCallOverlayRepository>() }
    private val incomingCallRepository: IncomingNativeCallRepository by lazy { get<IncomingNativeCallRepository>() }

    /**
     * Toggles the in-call overlay on or off as the state published on the live data changes.
     */
    private var overlayToggler: OverlayTogglerInterface? =
        OverlayTogglerFactory.createOverlayToggler(overlayTogglerStateLiveData)

    // Registered in init with this object as its observer, which routes its AccountCallsInfo
    // notifications to update.
    private val callStatusTracker: CallStatusTracker

    init {
        callStatusTracker = CallStatusTracker(App.context)
        callStatusTracker.addObserver(this)
    }

    @Synchronized
    override fun onHandleIntent(intent: Intent, startId: Int) {
        when (intent.action) {
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                try {
                    // A state string that PhoneState cannot parse is logged below and otherwise
                    // ignored, leaving the stored state as it was.
                    val newPhoneState = PhoneState.fromString(intent.getStringExtra(TelephonyManager.EXTRA_STATE)!!)
                    onPhoneStateChangedEvent(newPhoneState)
                } catch (e: PhoneState.UnrecognizedPhoneStateException) {
                    log.exception("Bad phone state", e)
                }
            }
        }
    }

    fun onDestroy() {
        callStatusTracker.onPause()
        callStatusTracker.onDestroy()
        overlayToggler?.cleanUp()
        // Nulling the toggler makes a second onDestroy skip cleanUp.
        overlayToggler = null
    }

    @Synchronized
    fun onPhoneStateChangedEvent(newPhoneState: PhoneState) {
        // For example, RINGING followed by another RINGING triggers only one rebuild.
        if (newPhoneState == phoneState) {
            log.w("Ignore Android phone state changed event $newPhoneState because no change")
            return
        }

        log.d("Received Android phone state changed event: $newPhoneState, previously: $phoneState")
        phoneState = newPhoneState

        updateOverlayTogglerState()
    }

    @Synchronized
    private fun updateOverlayTogglerState() {
        updateOverlayTogglerState(
            overlayTogglerStateValue.copy(
                phoneState, numConnectedCalls
            )
        )
    }

    /**
     * This sets the current OverlayTogglerState, publishes it on the live data
     * and passes the current call details to the repositories.
     *
     * @param newState The new state
     */
    @Synchronized
    private fun updateOverlayTogglerState(newState: OverlayTogglerState) {
        log.i("Update OverlayTogglerState: now $newState")

        // postValue delivers on the main thread later, so observers may see only the newest of
        // several quick updates.
        overlayTogglerStateLiveData.postValue(newState)
        overlayTogglerStateValue = newState

        inCallOverlayRepository.livePhoneNumber.postValue(phoneNumber)
        inCallOverlayRepository.liveNumberConnectedCalls.postValue(newState.numConnectedCalls)

        val accountManagementInterface = context.accountManagementInterface
        // The diversion is passed on only when the account reports native voice enabled, and a
        // null account management interface counts as disabled.
        if (accountManagementInterface?.isNativeVoiceEnabled() == true) {
            incomingCallRepository.setDiversion(diversionNameOrNumber)
        }
    }

    // Not synchronized itself, so the fields are written here and then read under the lock in
    // updateOverlayTogglerState.
    override fun update(observable: Observable, data: Any) {
        // Call information arrives from the call status tracker.
        if (data is AccountCallsInfo) {
            log.i("Received AccountCallsInfo $data")
            numConnectedCalls = data.numberOfConnectedCalls
            phoneNumber = data.phoneNumber
            diversionNameOrNumber = data.diversionNameOrNumber
            log.i("Number of connected calls is now $numConnectedCalls, connected phone number is $phoneNumber")
            updateOverlayTogglerState()
        } else {
            log.w("Unexpected update received")
        }
    }
}
