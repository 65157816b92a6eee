// Stand-in for the Zoom SDK's MeetingServiceListener: told each meeting status change.
package us.zoom.sdk;

public interface MeetingServiceListener
{
    void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode);
}
