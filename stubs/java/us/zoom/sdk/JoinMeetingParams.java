// Stand-in for the Zoom SDK's JoinMeetingParams: a meeting joined by personal link (vanity ID).
package us.zoom.sdk;

public class JoinMeetingParams
{
    public String vanityID;
    public String displayName;
}
