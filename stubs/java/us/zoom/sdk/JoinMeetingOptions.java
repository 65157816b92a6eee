// Stand-in for the Zoom SDK's JoinMeetingOptions: MeetingOptions plus joining without audio.
package us.zoom.sdk;

public class JoinMeetingOptions extends MeetingOptions
{
    public boolean no_audio;
}
