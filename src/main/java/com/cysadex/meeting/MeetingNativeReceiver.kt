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
import com.cysadex.im.ChatHolder
import com.cysadex.log.Logger
import com.cysadex.overlay.InCallOverlayRepository
import com.cysadex.overlay.NativeUpliftState

import org.koin.core.component.inject

import us.zoom.sdk.JoinMeetingOptions
import us.zoom.sdk.MeetingService

/**
 * Meeting received over IM that moves an ongoing native cellular call into the meeting. Once Rhino
 * accepts PREPARE, the meeting is joined without audio and the SDK dials out to the phone. EXECUTE
 * is sent when that dial-out rings, and success is recorded when it connects.
 */
class MeetingNativeReceiver(context: EngineContextInterface,
                            meetingService: MeetingService,
                            meetingProcessor: MeetingProcessor,
                            chatHolder: ChatHolder,
                            id: String,
                            from: String,
                            displayName: String?,
                            autoAccept: Boolean,
                            isCallUplift: Boolean,
                            version: Int) :
        MeetingFromIm(
                context,
                meetingService,
                meetingProcessor,
                chatHolder,
                id,
                from,
                displayName,
                autoAccept,
                isCallUplift,
                version),
        NativeMeetingUplift
{
    companion object
    {
        private val log = Logger(MeetingNativeReceiver::class.java)
    }

    private val dialOutListener: DialOutListener
    // Injected through Koin.
    private val inCallOverlayRepository: InCallOverlayRepository by inject()
    private val cellChangeReceiver: CellCallStatusChangeReceiver
    private val correlator: String

    // Only the end of the cellular call matters here. A change into a call is ignored.
    private val cellTracker = object: CellCallStatusTracker
    {
        override fun onCellCallStatusChanged(inCall: Boolean)
        {
            if (!inCall)
            {
                // The cellular call has ended during the uplift attempt, so it has failed.
                nativeMeetingUpliftError()
            }
        }
    }

    init
    {
        // These lambdas are the only callers of dialOutIsRinging and dialOutComplete. The same
        // listener instance is handed to NativeJoinHandler and removed in destroy.
        dialOutListener =
                DialOutListener(this, { dialOutIsRinging() }, { dialOutComplete() }, meetingService, log)

        // Set up a receiver for call events, so that we can end the uplift if the call ends before
        // it finishes
        cellChangeReceiver = CellCallStatusChangeReceiver(cellTracker)
        cellChangeReceiver.register()

        // The uplift can only succeed if we are still in a call. If we aren't any more, tell Rhino
        // to tear down the uplift attempt.
        val inCall = ContextCompat.getSystemService(context as Context, TelephonyManager::class.java)!!.callState
        // Only OFFHOOK counts as in a call. Ringing and idle both take the teardown path.
        if (inCall == TelephonyManager.CALL_STATE_OFFHOOK)
        {
            // The speakerphone state has to be captured here, while the native call is still
            // running, so setSpeakerphoneStateOfMeeting can apply it to the meeting later.
            saveSpeakerphoneStateOfNativeCall()
            disableParticipantJoinedMeetingMessagesBeforeUpliftAttempt()
        }
        else
        {
            log.w("No longer in a call - tear down uplift attempt")
            nativeMeetingUpliftError()
        }

        // The invitation id is the correlator that ties the PREPARE and EXECUTE requests to this
        // uplift attempt.
        correlator = id
    }

    private fun unregisterCellChangeReceiver()
    {
        cellChangeReceiver.unregister()
    }

    // Set only by dialOutComplete. destroy reads it to decide whether to report FAILED.
    private var upliftSuccess = false

    // The failure paths end here, so any attempt not marked successful leaves the overlay in
    // FAILED.
    override fun destroy()
    {
        // Remove our dial out listener before destroying.
        meetingService.removeDialOutListener(dialOutListener)

        unregisterCellChangeReceiver()

        // If the uplift did not succeed, set uplift state as failed
        if(!upliftSuccess)
        {
            inCallOverlayRepository.setUpliftState(NativeUpliftState.FAILED)
        }

        super.destroy()
    }

    // Join messages are re-enabled first because init disabled them when the call was active. The
    // meeting is then ended, the sender gets "Cancel", and the object is torn down.
    override fun handleUpliftFailed(reason: MeetingError)
    {
        reenableParticipantJoinedMeetingMessagesAfterUpliftAttempt()
        meetingProcessor.endCurrentMeeting(null, true)
        super.handleUpliftFailed(reason)
        meetingProcessor.sendSpecialMessage(chatHolder, id, "Cancel", false, from, null)
        destroy()
    }

    override fun nativeMeetingUpliftError()
    {
        handleUpliftFailed(MeetingError.COMMPORTAL)
    }

    // Used when PREPARE fails, before any join. It calls the base failure handling directly rather
    // than the override, so no "Cancel" is sent, and the invite is rejected instead.
    private fun nativeMeetingPrepareError()
    {
        meetingProcessor.endCurrentMeeting(null, true)
        super.handleUpliftFailed(MeetingError.COMMPORTAL)
        this.reject(false)
    }

    /** Uplift-specific utility functions **/

    /**
     * Store the speakerphone state of the ongoing native call that is about to be uplifted.
     */
    override fun saveSpeakerphoneStateOfNativeCall()
    {
        val audioManager = ContextCompat.getSystemService(context as Context, AudioManager::class.java)!!
        val isSpeakerphoneEnabled = audioManager.isSpeakerphoneOn
        inCallOverlayRepository.isSpeakerphoneEnabledWhenUpliftStarted = isSpeakerphoneEnabled
        log.i("Save off speakerphone state of native call being uplifted, is call on speakerphone: $isSpeakerphoneEnabled")
    }

    /**
     * Set the speakerphone state of the meeting to what it was on the native call before the meeting
     * started.
     */
    override fun setSpeakerphoneStateOfMeeting()
    {
        val isSpeakerphoneEnabledWhenUpliftStarted = inCallOverlayRepository.isSpeakerphoneEnabledWhenUpliftStarted
        log.i("Set speakerphone state in uplifted meeting to be: $isSpeakerphoneEnabledWhenUpliftStarted")
        MeetingSdk.getInstance().setSpeakerPhoneEnabled(isSpeakerphoneEnabledWhenUpliftStarted)
    }

    /**
     * Set the property in the Zoom SDK to disable messages about participants joining during the
     * native call uplift process.
     */
    override fun disableParticipantJoinedMeetingMessagesBeforeUpliftAttempt()
    {
        MeetingSdk.getInstance().disableParticipantJoinedMeetingMessages()
    }

    /**
     * Reenable messages about participants joining the meeting in the Zoom SDK if the uplift
     * succeeded or if it failed after starting the meeting
     */
    override fun reenableParticipantJoinedMeetingMessagesAfterUpliftAttempt()
    {
        MeetingSdk.getInstance().enableParticipantJoinedMeetingMessages()
    }

    // Phone state is tracked by the cell change receiver instead
    override fun setupPhoneStateListener()
    {}

    // Only when waiting for the host is NativeJoinHandler used. A successful join then starts the
    // dial-out rather than the normal join completion.
    override fun handleHostJoined()
    {
        if (isAwaitingHost)
        {
            // We are awaiting a host to join, and we now have, so we can set ourselves to join
            // and reject all other pending meetings.
            attemptLoginAndJoin(
                NativeJoinHandler(
                    this,
                    meetingService,
                    dialOutListener,
                    log))
            meetingProcessor.rejectWaitingMeetings()
        }
    }

    /**
     * Join the meeting without sending audio.
     */
    override fun getJoinMeetingOptions(): JoinMeetingOptions
    {
        val joinMeetingOptions = super.getJoinMeetingOptions()
        // The meeting's audio is carried by the dial-out call to the phone, so the app joins with
        // no audio.
        joinMeetingOptions.no_audio = true
        return joinMeetingOptions
    }

    /**
     * Override the invite handling to first tell Rhino that we are attempting an uplift.
     */
    override fun handleUpliftInvite()
    {
        // The base invite handling runs only after Rhino accepts PREPARE. On failure, nothing is
        // joined.
        val callback = RhinoRequestCallback(
            failure = {
                log.w("Uplift PREPARE request to Rhino failed - tear down uplift attempt")
                nativeMeetingPrepareError()
            },
            success = {
                inCallOverlayRepository.setUpliftState(NativeUpliftState.STARTING_MEETING)
                super.handleUpliftInvite()
            }
        )

        context.mailboxManager
            .findWorkRequestManager()
            .sendUpliftPrepare(RhinoRequestData(callback, correlator))
    }

    // The Dial Out listener is called to indicate when the dialout call is ringing and when it has
    // connected.

    private fun dialOutIsRinging()
    {
        // We no longer need to keep track of whether the native call ends.
        unregisterCellChangeReceiver()

        // We've now joined the meeting, so perform the base class's join handling
        super.onJoinMeetingComplete()
        inCallOverlayRepository.setUpliftState(NativeUpliftState.CONNECTING_AUDIO)

        // EXECUTE is sent only once the dial-out is ringing, so the phone leg already exists. A
        // failure tears the whole uplift down.
        val callback = RhinoRequestCallback(
            failure = {
                log.w("Uplift EXECUTE request to Rhino failed - tear down uplift attempt")
                nativeMeetingUpliftError()
            },
            success = {
                // Don't need to do anything here - uplift is now in progress. We will handle it
                // in dialOutComplete().
            }
        )

        context.mailboxManager
            .findWorkRequestManager()
            .sendUpliftExecute(RhinoRequestData(callback, correlator))
    }

    // Runs when DialOutListener reports the dial-out connected. This is the only place the uplift
    // is marked successful.
    private fun dialOutComplete()
    {
        // The native call has now been moved into the meeting.
        reenableParticipantJoinedMeetingMessagesAfterUpliftAttempt()
        inCallOverlayRepository.setUpliftState(NativeUpliftState.SUCCESS)
        upliftSuccess = true
    }

    // Actions on joining the meeting are performed once the dial out call is ringing, from
    // dialOutIsRinging().
    override fun onJoinMeetingComplete()
    {}
}
