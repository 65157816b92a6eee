package com.cysadex.meeting

import android.content.Context
import android.media.AudioManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.cysadex.call.CellCallStatusChangeReceiver
import com.cysadex.call.CellCallStatusTracker
import com.cysadex.engine.EngineContextInterface
import com.cysadex.engine.RhinoRequestCallback
import com.cysadex.engine.RhinoRequestData
import com.cysadex.log.Logger
import com.cysadex.overlay.InCallOverlayRepository
import com.cysadex.overlay.NativeUpliftState
import us.zoom.sdk.JoinMeetingOptions
import us.zoom.sdk.MeetingService

/**
 * Handles the initiation of native call uplift to a meeting.
 */
class MeetingNativeInitiator(
    context: EngineContextInterface,
    meetingService: MeetingService,
    meetingProcessor: MeetingProcessor,
    id: String,
    displayName: String,
    isCallUplift: Boolean,
) : MeetingAdHoc(context, meetingService, meetingProcessor, id, displayName, isCallUplift), NativeMeetingUplift {

    companion object {
        private val log = Logger(MeetingNativeInitiator::class.java)
    }

    private val inCallOverlayRepository: InCallOverlayRepository by lazy {
        getKoin().get()
    }

    /**
     * The listener is removed again in destroy.
     */
    private val dialOutListener = DialOutListener(this, { dialOutIsRinging() }, { dialOutComplete() }, meetingService, log)
    private var dialOutRinging = false
    private var joinedReceived = false
    private var upliftSuccess = false

    // Correlator passed in to MeetingAdHoc is the call's ID, so use it as the correlator
    // to send to Rhino
    private val correlator = id
    private var acceptFrom: String? = null

    // Handle the case where we drop out of the native call while setting up or waiting
    // for the meeting to start. In this case, tear down our attempt at an uplift and end
    // the meeting that we're being added to.
    private val cellTracker = object : CellCallStatusTracker {
        override fun onCellCallStatusChanged(inCall: Boolean) {
            if (!inCall) {
                log.w("Cell call status changed, no longer in a call - tear down uplift attempt")
                nativeMeetingUpliftError()
            }
        }
    }
    private val cellChangeReceiver = CellCallStatusChangeReceiver(cellTracker)

    init {
        cellChangeReceiver.register()

        // Throws if the context is not a Context or the service is unavailable.
        val telephonyManager = ContextCompat.getSystemService(context as Context, TelephonyManager::class.java)!!
        // Speakerphone state is saved and join messages are disabled only while a call is
        // off-hook. Otherwise the uplift fails at once.
        if (telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            saveSpeakerphoneStateOfNativeCall()
            disableParticipantJoinedMeetingMessagesBeforeUpliftAttempt()
        } else {
            log.w("No longer in a call - tear down uplift attempt")
            nativeMeetingUpliftError()
        }
    }

    private fun unregisterCellChangeReceiver() {
        cellChangeReceiver.unregister()
    }

    override fun setupPhoneStateListener() {
        // No phone state listener is set up while a native call is being uplifted
    }

    override fun cancel() {
        // Override the default meeting cancel behaviour to allow us to set the uplift status
        handleUpliftFailed(MeetingError.NATIVE_UPLIFT_CANCELLED)
    }

    override fun destroy() {
        meetingService.removeDialOutListener(dialOutListener)
        unregisterCellChangeReceiver()
        // Any destroy before dialOutComplete has run leaves the overlay showing FAILED.
        if (!upliftSuccess) {
            inCallOverlayRepository.setUpliftState(NativeUpliftState.FAILED)
        }
        super.destroy()
    }

    override fun handleUpliftFailed(reason: MeetingError) {
        // Undoes the disable done in init, so the messages are re-enabled on every failure path.
        reenableParticipantJoinedMeetingMessagesAfterUpliftAttempt()
        // Regardless of what stage the uplift attempt was in, ensure that any meeting
        // that was being joined/set up gets ended
        meetingProcessor.endCurrentMeeting(null, true)
        super.handleUpliftFailed(reason)
        // Calls the base cancel, not this class's cancel, which would call handleUpliftFailed
        // again and recurse.
        super.cancel()
    }

    override fun handleMeetingIdleAfterConnected() {
        // Uses the base cancel so the meeting is not ended here and NATIVE_UPLIFT_CANCELLED is not
        // reported.
        if (!upliftSuccess) {
            // The uplift hasn't completed, so cancel rather than destroy
            super.cancel()
        } else {
            destroy()
        }
    }

    override fun nativeMeetingUpliftError() {
        log.i("Meeting uplift failed - ending the meeting that was being set up")
        handleUpliftFailed(MeetingError.COMMPORTAL)
    }

    override fun saveSpeakerphoneStateOfNativeCall() {
        val audioManager = ContextCompat.getSystemService(context as Context, AudioManager::class.java)!!
        val speakerphoneOn = audioManager.isSpeakerphoneOn
        inCallOverlayRepository.isSpeakerphoneEnabledWhenUpliftStarted = speakerphoneOn
        log.i("Save off speakerphone state of native call being uplifted, is call on speakerphone: $speakerphoneOn")
    }

    override fun setSpeakerphoneStateOfMeeting() {
        val speakerphoneOn = inCallOverlayRepository.isSpeakerphoneEnabledWhenUpliftStarted
        log.i("Set speakerphone state in uplifted meeting to be: $speakerphoneOn")
        MeetingSdk.getInstance().setSpeakerPhoneEnabled(speakerphoneOn)
    }

    override fun disableParticipantJoinedMeetingMessagesBeforeUpliftAttempt() {
        // Disable Participant Joined Meeting message (aka "Join Mode on Entry") for the
        // uplift attempt. It is re-enabled once the uplift succeeds or fails.

        MeetingSdk.getInstance().disableParticipantJoinedMeetingMessages()
    }

    override fun reenableParticipantJoinedMeetingMessagesAfterUpliftAttempt() {
        // Re-enable Participant Joined Meeting message (aka "Join Mode on Entry").

        MeetingSdk.getInstance().enableParticipantJoinedMeetingMessages()
    }

    override fun handleAccept(from: String?) {
        log.i("Handling ACCEPT from $from for meeting with ID $id")
        // Kept for sendHostJoined when dial-out rings. It is still null if ringing comes before
        // any ACCEPT.
        acceptFrom = from
        attemptLoginAndJoin(NativeJoinHandler(this, meetingService, dialOutListener, log))
    }

    override fun handleReject(from: String?) {
        log.i("Handling REJECT from $from for meeting with ID $id")
        log.i("Setting uplift state to FAILED")
        // Reject takes a separate path from handleUpliftFailed, so it sets FAILED and unregisters
        // the receiver itself.
        inCallOverlayRepository.setUpliftState(NativeUpliftState.FAILED)
        unregisterCellChangeReceiver()
        super.handleReject(from)
    }

    override fun inviteToUplift(imAddress: String) {
        // Send the PREPARE request to Rhino, and only go on with the invite on success
        log.i("Inviting $imAddress to uplift, sending PREPARE message to Rhino")
        val callback = RhinoRequestCallback(
            {
                log.w("Uplift PREPARE request to Rhino failed - tear down uplift attempt")
                nativeMeetingUpliftError()
            },
            {
                // The invite goes out only after PREPARE succeeds. A failed PREPARE tears the
                // attempt down instead.
                super.inviteToUplift(imAddress)
            },
        )

        context.mailboxManager.findWorkRequestManager().sendUpliftPrepare(
            RhinoRequestData(callback, correlator),
        )
    }

    override fun getJoinMeetingOptions(): JoinMeetingOptions {
        val options = super.getJoinMeetingOptions()
        // The meeting is joined without audio, since the audio for the uplift is connected through
        // the dial-out.
        options.no_audio = true
        return options
    }

    override fun handleJoined(from: String?) {
        log.i("Handling JOINED from $from for meeting with ID $id")

        // EXECUTE is sent once, by whichever of JOINED and dial-out ringing arrives second. Here
        // JOINED is second, and the joinedReceived check stops a repeated JOINED from sending it
        // again.
        if (dialOutRinging && !joinedReceived) {
            // Dial-out is already ringing and this is the first JOINED message, so
            // send the EXECUTE request to Rhino now
            log.i("Dial-out ringing and we haven't received a JOIN message, send the EXECUTE request to Rhino")
            sendExecute()
        }
        // Set after the check so that a later dialOutIsRinging sees it and sends EXECUTE itself.
        joinedReceived = true
    }

    private fun dialOutIsRinging() {
        // From here on, the cell call ending no longer triggers nativeMeetingUpliftError.
        unregisterCellChangeReceiver()
        sendHostJoined(acceptFrom)
        if (joinedReceived) {
            // We've received the JOINED message from the other endpoint, so we're good to
            // finish dial-out and send the EXECUTE request to Rhino
            log.i("Received JOIN, send EXECUTE to Rhino for meeting uplift")
            sendExecute()
        }
        // Set after the check so that a JOINED arriving later takes the sending path in
        // handleJoined.
        dialOutRinging = true
    }

    private fun dialOutComplete() {
        log.i("Dial-out for uplift completed, set uplift state to SUCCESS")
        inCallOverlayRepository.setUpliftState(NativeUpliftState.SUCCESS)
        reenableParticipantJoinedMeetingMessagesAfterUpliftAttempt()
        // destroy and handleMeetingIdleAfterConnected read this flag to choose between failure and
        // normal teardown.
        upliftSuccess = true
        // Inform the uplift callback that the uplift succeeded
        upliftCallback?.onSuccess(id)
    }

    private fun sendExecute() {
        // Set the status to CONNECTING_AUDIO and send the finish dial-out request to Rhino
        // (equivalent to the EXECUTE request)
        log.i("Sending EXECUTE request to Rhino as part of the uplift attempt")
        // The overlay shows CONNECTING_AUDIO before the request's result is known. A failure then
        // moves the attempt to the failure path.
        inCallOverlayRepository.setUpliftState(NativeUpliftState.CONNECTING_AUDIO)
        val callback = RhinoRequestCallback(
            {
                log.w("Uplift EXECUTE request to Rhino failed - tear down uplift attempt")
                nativeMeetingUpliftError()
            },
            {
                finishUplift()
            },
        )

        context.mailboxManager.findWorkRequestManager().sendUpliftExecute(
            RhinoRequestData(callback, correlator),
        )
    }
}
