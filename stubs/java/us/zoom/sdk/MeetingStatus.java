// Stand-in for the Zoom SDK's MeetingStatus: the meeting states MeetingService reports.
package us.zoom.sdk;

public enum MeetingStatus
{
    MEETING_STATUS_IDLE,
    MEETING_STATUS_CONNECTING,
    MEETING_STATUS_INMEETING,
    MEETING_STATUS_IN_WAITING_ROOM,
    MEETING_STATUS_FAILED
}
