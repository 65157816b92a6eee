/*
 * Adapts the Zoom SDK's in-meeting listener so that a subclass needs only one callback. Every
 * other event overridden here gets an empty body, so a subclass implements just
 * onUserAudioStatusChanged. Events such as meeting failure, password prompts or requests to close
 * another meeting are dropped by this base unless a subclass overrides them.
 */
package com.cysadex.meeting

import us.zoom.sdk.InMeetingAudioController
import us.zoom.sdk.InMeetingChatMessage
import us.zoom.sdk.InMeetingEventHandler
import us.zoom.sdk.InMeetingServiceListener

abstract class OnUserAudioStatusChangedListener : InMeetingServiceListener
{
    override fun onMeetingFail(errorCode: Int, internalErrorCode: Int) {}

    override fun onMeetingLeaveComplete(ret: Long) {}

    override fun onMeetingUserJoin(userList: List<Long>?) {}

    override fun onMeetingUserLeave(userList: List<Long>?) {}

    override fun onMeetingUserUpdated(userId: Long) {}

    override fun onMeetingHostChanged(userId: Long) {}

    override fun onMeetingCoHostChanged(userId: Long) {}

    override fun onActiveVideoUserChanged(userId: Long) {}

    override fun onActiveSpeakerVideoUserChanged(userId: Long) {}

    override fun onHostAskUnMute(userId: Long) {}

    override fun onUserVideoStatusChanged(userId: Long) {}

    override fun onUserNetworkQualityChanged(userId: Long) {}

    override fun onMicrophoneStatusError(error: InMeetingAudioController.MobileRTCMicrophoneError?) {}

    override fun onSpotlightVideoChanged(spotlight: Boolean) {}

    // This is left abstract, so any concrete listener must handle audio status changes. It is
    // passed only the user id, with no audio state.
    abstract override fun onUserAudioStatusChanged(userId: Long)

    override fun onUserAudioTypeChanged(userId: Long) {}

    override fun onMyAudioSourceTypeChanged(type: Int) {}

    override fun onLowOrRaiseHandStatusChanged(userId: Long, isRaiseHand: Boolean) {}

    override fun onChatMessageReceived(msg: InMeetingChatMessage?) {}

    override fun onSilentModeChanged(inSilentMode: Boolean) {}

    // The handler is ignored, so a password or display-name request gets no reply from this base.
    override fun onMeetingNeedPasswordOrDisplayName(needPassword: Boolean, needDisplayName: Boolean, handler: InMeetingEventHandler?) {}

    override fun onWebinarNeedRegister() {}

    override fun onJoinWebinarNeedUserNameAndEmail(handler: InMeetingEventHandler?) {}

    override fun onMeetingNeedColseOtherMeeting(handler: InMeetingEventHandler?) {}

    override fun onMeetingSecureKeyNotification(key: ByteArray?) {}
}
