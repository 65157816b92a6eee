package com.cysadex.meeting

import android.content.Context
import android.content.Intent

import com.cysadex.engine.EngineContextInterface
import com.cysadex.im.ChatHolder
import com.cysadex.im.frontend.IMRecipient
import com.cysadex.log.Logger
import com.cysadex.meeting.frontend.WaitingForParticipantsActivity

import us.zoom.sdk.MeetingService
import us.zoom.sdk.MeetingStatus

/**
 * A subclass of Meeting, containing behaviours specific to ad-hoc meetings
 */
open class MeetingAdHoc (context: EngineContextInterface,
                            meetingService: MeetingService,
                            meetingProcessor: MeetingProcessor,
                            id: String,
                            displayName: String?,
                            isCallUplift: Boolean) :
Meeting(context, meetingService, meetingProcessor, id, displayName, isCallUplift) {

    companion object {
        private val log = Logger(MeetingAdHoc::class.java)
    }

    /**
     * Behaviours which also should be performed during onJoinMeeting but are not applicable to native meeting uplift
     */
    override fun onJoinMeetingComplete() {
        // Skipped for call uplift. Only invitees that already accepted are told the host joined.
        // Every invitee in inviteeStates must have a chat holder, or the !! throws.
        if (!isCallUplift) {
            synchronized(inviteeStates) {
                // Alert all Accepted invitees that the host joined
                for (invitee in inviteeStates.keys) {
                    if (Meeting.InviteeState.ACCEPTED == inviteeStates[invitee]) {
                        meetingProcessor.sendSpecialMessage(
                            inviteeChatHolders[invitee]!!, id, "HostJoined",
                            false,  /* one to one */
                            invitee.address, null
                        )

                    }
                }
            }
        }
    }

    override fun onJoinMeeting() {
        /**
         * NOOP for ad-hoc meeting
         */
    }

    override fun cancel() {
        log.i("Cancel meeting $this")

        meetingState = Meeting.MeetingState.CANCELLED
        meetingProcessor.onMeetingStatusChanged(MeetingStatus.MEETING_STATUS_IDLE, 0, 0)

        // Send all invitees that aren't already Cancelled a Cancelled message
        synchronized(inviteeStates) {
            for (invitee in inviteeStates.keys) {
                // Each invitee is marked CANCELLED as its message is sent, so calling cancel again
                // sends no second Cancel.
                if (Meeting.InviteeState.CANCELLED != inviteeStates[invitee]) {
                    meetingProcessor.sendSpecialMessage(
                        inviteeChatHolders[invitee]!!, id, "Cancel",
                        false,  /* one to one */
                        invitee.address, null
                    )
                    inviteeStates[invitee] = Meeting.InviteeState.CANCELLED
                }
            }
        }
        meetingProcessor.didRejectOrCancelMeeting()
        destroy()
    }

    fun waitForMeeting() {
        log.i("Start WaitingForParticipantsActivity for meeting with ID: $id")

        meetingState = Meeting.MeetingState.INVITED
        meetingProcessor.onMeetingStatusChanged(MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM, 0, 0)

        var atLeastOneInviteeAccepted = false
        val remainingInvitees = ArrayList<IMRecipient>()
        for (invitee in inviteeStates.keys) {
            if (Meeting.InviteeState.ACCEPTED == inviteeStates[invitee]) {
                atLeastOneInviteeAccepted = true
            } else {
                remainingInvitees.add(invitee)
            }
        }

        // With no invitees at all, this also joins at once rather than showing an empty waiting
        // screen.
        if (!atLeastOneInviteeAccepted && remainingInvitees.isNotEmpty()) {
            // Display the waiting for meeting room
            val intent = Intent(context as Context, WaitingForParticipantsActivity::class.java)
            intent.putExtra("meeting id", id)
            intent.putParcelableArrayListExtra("meeting invitees", remainingInvitees)
            // NEW_TASK is required when the context starting the activity isn't an Activity.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
            context.startActivity(intent)
        } else {
            // There are no remaining invitees, or one of the invitees has already accepted, so join the
            // meeting immediately
            attemptLoginAndJoin(null)
        }
    }

}
