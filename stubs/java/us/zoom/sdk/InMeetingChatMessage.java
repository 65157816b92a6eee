// Stand-in for the Zoom SDK's InMeetingChatMessage: an in-meeting chat message (the app reads none).
package us.zoom.sdk;

public interface InMeetingChatMessage
{
}
