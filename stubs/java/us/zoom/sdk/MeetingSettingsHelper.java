// Stand-in for the Zoom SDK's MeetingSettingsHelper: settings the meeting service applies when a
// meeting is joined.
package us.zoom.sdk;

public class MeetingSettingsHelper
{
    private volatile String confNotificationChannelId;
    private volatile boolean autoConnectVoIPWhenJoinMeeting;
    private volatile boolean noUserJoinOrLeaveTipEnabled;

    MeetingSettingsHelper()
    {
    }

    public void setConfNotificatonChannelId(String channelId)
    {
        confNotificationChannelId = channelId;
    }

    public void setAutoConnectVoIPWhenJoinMeeting(boolean autoConnect)
    {
        autoConnectVoIPWhenJoinMeeting = autoConnect;
    }

    public void setNoUserJoinOrLeaveTipEnabled(boolean enabled)
    {
        noUserJoinOrLeaveTipEnabled = enabled;
    }

    boolean isAutoConnectVoIPWhenJoinMeeting()
    {
        return autoConnectVoIPWhenJoinMeeting;
    }
}
