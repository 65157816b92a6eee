// Stand-in for the Zoom SDK's MeetingOptions: what the meeting screen shows when joining.
package us.zoom.sdk;

public class MeetingOptions
{
    public boolean no_invite;
    public boolean no_driving_mode;
    public boolean no_meeting_end_message;
    public boolean no_titlebar;
    public boolean no_bottom_toolbar;
    public boolean no_dial_in_via_phone;
    public boolean no_dial_out_to_phone;
    public boolean no_disconnect_audio;
    public boolean no_video;
}
