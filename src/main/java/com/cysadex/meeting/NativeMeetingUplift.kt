/*
 * Declares the callbacks a native-call uplift exposes, letting the join handler report failure
 * through nativeMeetingUpliftError.
 */
package com.cysadex.meeting

interface NativeMeetingUplift
{
    fun saveSpeakerphoneStateOfNativeCall()
    fun setSpeakerphoneStateOfMeeting()
    fun nativeMeetingUpliftError()
    fun disableParticipantJoinedMeetingMessagesBeforeUpliftAttempt()
    fun reenableParticipantJoinedMeetingMessagesAfterUpliftAttempt()
}
