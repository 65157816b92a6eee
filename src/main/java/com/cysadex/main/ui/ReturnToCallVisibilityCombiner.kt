/*
 * Combines the latest meeting status with the waiting flag to decide whether the return-to-call
 * button shows.
 */
package com.cysadex.main.ui

import io.reactivex.functions.BiFunction

import us.zoom.sdk.MeetingStatus

internal object ReturnToCallVisibilityCombiner : BiFunction<MeetingStatus, Boolean, Boolean> {
    @Throws(Exception::class)
    override fun apply(meetingState: MeetingStatus, waiting: Boolean): Boolean {
        // True when waiting, or when the status is in-meeting, connecting or in the waiting room;
        // e.g. not waiting while connecting gives true.
        val showReturnToCallButton = waiting
                || meetingState == MeetingStatus.MEETING_STATUS_INMEETING
                || meetingState == MeetingStatus.MEETING_STATUS_CONNECTING
                || meetingState == MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM
        if (showReturnToCallButton) {
            MainActivity.log.i("Meeting waiting, hide return to call button")
        } else {
            MainActivity.log.i("No meeting waiting, do not hide return to call button")
        }
        return showReturnToCallButton
    }
}
