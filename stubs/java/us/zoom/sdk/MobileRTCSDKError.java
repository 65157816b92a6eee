// Stand-in for the Zoom SDK's MobileRTCSDKError: the result of a PreMeetingService or audio request.
package us.zoom.sdk;

public enum MobileRTCSDKError
{
    SDKERR_SUCCESS,
    SDKERR_NOT_LOGGED_IN,
    SDKERR_NOT_IN_MEETING,
    SDKERR_NO_SUCH_MEETING
}
