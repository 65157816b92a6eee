package com.cysadex.overlay.toggler

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.cysadex.common.MaxLoggedInBroadcastReceiver
import com.cysadex.global.App
import com.cysadex.overlay.OverlayUtils
import com.cysadex.overlay.ui.OverlayFactory
import com.cysadex.overlay.ui.OverlayInterface
import com.cysadex.telephony.PhoneState

/**
 * Decides which call overlays need to be shown (in call, incoming call etc.)
 */
class CallStateOverlayToggler(private val overlayTogglerStateLiveData: LiveData<OverlayTogglerState>) :
    OverlayTogglerInterface {

    /**
     * Application context, so registering the receiver for the toggler's lifetime does not hold on
     * to an activity.
     */
    private val context = App.context

    /**
     * Keep track of the [OverlayInterface], so that they can be later destroyed.
     */
    private var inCallOverlay: OverlayInterface? = null
    private var incomingCallOverlay: OverlayInterface? = null

    // Broadcast receiver to be informed when to collapse the overlay due to intents to
    // close system dialogs firing.
    private val broadcastReceiver: MaxLoggedInBroadcastReceiver =
        object : MaxLoggedInBroadcastReceiver(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {

            override fun onIntent(context: Context, intent: Intent?) {
                log.i("Received broadcast $intent")
                // The intent may be null, so its action is checked before acting on it.
                if (intent?.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                    handleCloseSystemDialogsBroadcast()
                }
            }
        }

    // Observer to listen for the phone state changing.
    private val overlayTogglerStateObserver = Observer<OverlayTogglerState> { state ->
        handleOverlayTogglerStateChanged(state)
    }

    /**
     * The in-call overlay is shown only for one or two connected calls; zero or three or more show
     * none while off hook.
     */
    private val validConnectedCallCounts = listOf(1, 2)

    init {

        broadcastReceiver.register(context)
        // observeForever ignores lifecycle, so this stays active until cleanUp removes it. If the
        // LiveData already holds a value, it is delivered straight away.
        overlayTogglerStateLiveData.observeForever(overlayTogglerStateObserver)
    }

    override fun cleanUp() {
        broadcastReceiver.unregister(context)
        overlayTogglerStateLiveData.removeObserver(overlayTogglerStateObserver)

        // Every type is destroyed whatever the last state was; destroying an overlay that is not
        // showing does nothing.
        for (overlayType in OverlayType.values()) {
            overlayType.destroyOverlay(this)
        }
    }

    /**
     * On a close system dialogs broadcast, collapse the in-call overlay, if it is showing.
     */
    fun handleCloseSystemDialogsBroadcast() {
        log.i("handleCloseSystemDialogsBroadcast")

        // Collapses rather than destroys, so the overlay is still present for later state changes.
        inCallOverlay?.collapse()
    }

    /**
     * [OverlayTogglerState] has changed, reassess which overlays should be shown and create or
     * destroy them as necessary.
     */
    private fun handleOverlayTogglerStateChanged(overlayTogglerState: OverlayTogglerState?) {

        log.i("Handling new overlay toggle state: $overlayTogglerState")

        // LiveData can hold null before a first state is posted; existing overlays are left
        // untouched.
        if (overlayTogglerState == null) {
            log.w("No overlay toggle state yet. Doing nothing.")
            return
        }

        // Create the call state overlays that we should be showing.
        val overlaysToShow = decideOverlaysToShow(overlayTogglerState)

        log.i("Show the following overlays (and hiding the rest): $overlaysToShow")

        for (overlayType in overlaysToShow) {
            overlayType.showOverlay(context, this)
        }

        // Destroy the call state overlays that we should not be showing.
        val allOverlays: MutableSet<OverlayType> = HashSet(OverlayType.values().toList())
        // Each type ends up either shown or destroyed, never left over from a previous state.
        allOverlays.removeAll(overlaysToShow)

        for (overlayType in allOverlays) {
            overlayType.destroyOverlay(this)
        }
    }

    /**
     * Assess the device call state to determine which overlays should be shown.
     */
    private fun decideOverlaysToShow(overlayTogglerState: OverlayTogglerState): Set<OverlayType> {

        var overlaysToShow: MutableSet<OverlayType> = HashSet()

        // Don't show any overlays if the user has not enabled them, or when the account is not
        // using native voice.
        if (!OverlayUtils.isOverlayEnabled(context) ||
            App.accountInterface?.isNativeVoiceEnabled() != true
        ) {
            // A null account interface counts as native voice disabled. Returning the empty set
            // makes the caller destroy every overlay.
            log.i("Overlays not enabled, don't show any")
            return overlaysToShow
        }

        when (overlayTogglerState.devicePhoneState) {
            PhoneState.OFF_HOOK -> {
                if (validConnectedCallCounts.contains(overlayTogglerState.numConnectedCalls)) {
                    log.i("Show the in-call overlay")
                    overlaysToShow.add(OverlayType.IN_CALL)
                } else {
                    log.i("Do not show the in-call overlay")
                }
            }
            // Ringing shows the incoming overlay regardless of the connected-call count. The
            // in-call overlay is then destroyed because it is not in the set.
            PhoneState.RINGING -> {
                log.i("Show the incoming call overlay")
                overlaysToShow.add(OverlayType.INCOMING_CALL)
            }
            else -> {
                log.i("Do not show the in-call overlay")
            }
        }

        return overlaysToShow
    }

    /**
     * A type of overlay that can be shown over the top of other apps.
     */
    enum class OverlayType {

        IN_CALL {
            override fun destroyOverlay(toggler: CallStateOverlayToggler) {
                toggler.run {
                    inCallOverlay?.destroy()
                    // Cleared so the next showOverlay creates a fresh overlay.
                    inCallOverlay = null
                }
            }

            override fun showOverlay(context: Context, toggler: CallStateOverlayToggler) {
                toggler.run {
                    // State updates repeat while the same state holds, so an existing overlay is
                    // kept rather than created again.
                    if (inCallOverlay == null) {
                        inCallOverlay = OverlayFactory.createInCallOverlay(context)
                        inCallOverlay?.show()
                    }
                }
            }
        },

        INCOMING_CALL {
            override fun destroyOverlay(toggler: CallStateOverlayToggler) {
                toggler.run {
                    incomingCallOverlay?.destroy()
                    incomingCallOverlay = null
                }
            }

            override fun showOverlay(context: Context, toggler: CallStateOverlayToggler) {
                toggler.run {
                    if (incomingCallOverlay == null) {
                        incomingCallOverlay = OverlayFactory.createIncomingCallOverlay(context)
                        incomingCallOverlay?.show()
                    }
                }
            }
        };

        abstract fun destroyOverlay(toggler: CallStateOverlayToggler)

        abstract fun showOverlay(context: Context, toggler: CallStateOverlayToggler)
    }
}
