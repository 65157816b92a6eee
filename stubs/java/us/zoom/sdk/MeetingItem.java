// Stand-in for the Zoom SDK's MeetingItem: one scheduled meeting of the logged-in account, as
// PreMeetingService stores it. The unique id names the item; the meeting number is what people
// join (the account's personal meeting number when the item uses it).
package us.zoom.sdk;

/**
 * Holds one meeting's settings in plain fields, and copy duplicates every field so
 * PreMeetingService can store and hand out items that a caller's later setter calls do not reach.
 * The unique id, meeting number and personal flag have package-private setters, so code outside
 * this package cannot assign them, while every other field is publicly settable.
 */
public class MeetingItem
{
    public enum AudioType
    {
        AUDIO_TYPE_VOIP,
        AUDIO_TYPE_TELEPHONY,
        AUDIO_TYPE_VOIP_AND_TELEPHONEY
    }

    private long meetingUniqueId;
    private long meetingNumber;
    private boolean personalMeeting;
    private String meetingTopic;
    private long startTime;
    private int durationInMinutes;
    private boolean canJoinBeforeHost;
    private String password;
    private boolean hostVideoOff;
    private boolean attendeeVideoOff;
    private boolean usePmiAsMeetingID;
    private String timeZoneId;
    private AudioType audioType = AudioType.AUDIO_TYPE_VOIP_AND_TELEPHONEY;
    private int repeatType;

    MeetingItem()
    {
    }

    MeetingItem copy()
    {
        MeetingItem c = new MeetingItem();
        c.meetingUniqueId = meetingUniqueId;
        c.meetingNumber = meetingNumber;
        c.personalMeeting = personalMeeting;
        c.meetingTopic = meetingTopic;
        c.startTime = startTime;
        c.durationInMinutes = durationInMinutes;
        c.canJoinBeforeHost = canJoinBeforeHost;
        c.password = password;
        c.hostVideoOff = hostVideoOff;
        c.attendeeVideoOff = attendeeVideoOff;
        c.usePmiAsMeetingID = usePmiAsMeetingID;
        c.timeZoneId = timeZoneId;
        c.audioType = audioType;
        c.repeatType = repeatType;
        return c;
    }

    public long getMeetingUniqueId()
    {
        return meetingUniqueId;
    }

    void setMeetingUniqueId(long meetingUniqueId)
    {
        this.meetingUniqueId = meetingUniqueId;
    }

    public long getMeetingNumber()
    {
        return meetingNumber;
    }

    void setMeetingNumber(long meetingNumber)
    {
        this.meetingNumber = meetingNumber;
    }

    public boolean isPersonalMeeting()
    {
        return personalMeeting;
    }

    void setPersonalMeeting(boolean personalMeeting)
    {
        this.personalMeeting = personalMeeting;
    }

    public String getMeetingTopic()
    {
        return meetingTopic;
    }

    public void setMeetingTopic(String meetingTopic)
    {
        this.meetingTopic = meetingTopic;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public int getDurationInMinutes()
    {
        return durationInMinutes;
    }

    public void setDurationInMinutes(int durationInMinutes)
    {
        this.durationInMinutes = durationInMinutes;
    }

    public boolean getCanJoinBeforeHost()
    {
        return canJoinBeforeHost;
    }

    public void setCanJoinBeforeHost(boolean canJoinBeforeHost)
    {
        this.canJoinBeforeHost = canJoinBeforeHost;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public boolean isHostVideoOff()
    {
        return hostVideoOff;
    }

    public void setHostVideoOff(boolean hostVideoOff)
    {
        this.hostVideoOff = hostVideoOff;
    }

    public boolean isAttendeeVideoOff()
    {
        return attendeeVideoOff;
    }

    public void setAttendeeVideoOff(boolean attendeeVideoOff)
    {
        this.attendeeVideoOff = attendeeVideoOff;
    }

    public boolean isUsePmiAsMeetingID()
    {
        return usePmiAsMeetingID;
    }

    public void setUsePmiAsMeetingID(boolean usePmiAsMeetingID)
    {
        this.usePmiAsMeetingID = usePmiAsMeetingID;
    }

    public String getTimeZoneId()
    {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId)
    {
        this.timeZoneId = timeZoneId;
    }

    public AudioType getAudioType()
    {
        return audioType;
    }

    public void setAudioType(AudioType audioType)
    {
        this.audioType = audioType;
    }

    /**
     * 0 = does not repeat; other values repeat the meeting.
     */
    public int getRepeatType()
    {
        return repeatType;
    }

    public void setRepeatType(int repeatType)
    {
        this.repeatType = repeatType;
    }
}
