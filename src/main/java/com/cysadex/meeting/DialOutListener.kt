package com.cysadex.meeting

import com.cysadex.log.Logger

import us.zoom.sdk.DialOutStatusListener
import us.zoom.sdk.MeetingService

/**
 * Listener for the outcome of a Zoom dial-out attempt. It removes itself from the meeting service
 * once the attempt connects or fails.
 */
class DialOutListener(
    private val meeting: NativeMeetingUplift,
    private val ringing: () -> Unit,
    private val success: () -> Unit,
    private val meetingService: MeetingService,
    private val log: Logger
) : DialOutStatusListener {

    override fun onDialOutStatusChanged(status: Int) {
        log.d("Received dial out update: $status")

        // Codes 1 and 3 are ignored, 2 reports ringing and 8 is success. Every other code,
        // including the cancel codes, ends the attempt as an error. Only the ending outcomes
        // remove the listener, so ringing can fire more than once.
        when (status) {
            // Ringing
            2 -> {
                ringing()
            }
            1,
            3 -> {
                // Still in progress; nothing to do
                Unit
            }
            // Connected
            8 -> {
                success()
                meeting.setSpeakerphoneStateOfMeeting()
                meetingService.removeDialOutListener(this)
            }
            else -> {
                meeting.nativeMeetingUpliftError()
                meetingService.removeDialOutListener(this)
            }
        }
    }

}
