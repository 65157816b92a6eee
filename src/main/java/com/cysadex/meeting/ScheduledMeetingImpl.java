package com.cysadex.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import us.zoom.sdk.MeetingItem;

/**
 * A scheduled meeting's details: either entered on the schedule screen (a null id is a meeting
 * not yet scheduled) or read from a Zoom MeetingItem.
 */
public class ScheduledMeetingImpl implements ScheduledMeetingInterface
{
    private final String id;
    private final String originalMeetingNumber;
    private final String topic;
    private final long startTime;
    private final long endTime;
    private final boolean joinBeforeHost;
    private final String password;
    private final boolean hostVideoOff;
    private final boolean participantVideoOff;
    private final String timeZoneId;
    private final AudioOption audioOption;
    private final boolean recurring;
    private final boolean usePersonalMeetingId;

    public ScheduledMeetingImpl(String id,
                                String originalMeetingNumber,
                                String topic,
                                long startTime,
                                long endTime,
                                boolean joinBeforeHost,
                                String password,
                                boolean hostVideoOff,
                                boolean participantVideoOff,
                                String timeZoneId,
                                AudioOption audioOption,
                                boolean recurring,
                                boolean usePersonalMeetingId)
    {
        this.id = id;
        this.originalMeetingNumber = originalMeetingNumber;
        this.topic = topic;
        this.startTime = startTime;
        this.endTime = endTime;
        this.joinBeforeHost = joinBeforeHost;
        this.password = password;
        this.hostVideoOff = hostVideoOff;
        this.participantVideoOff = participantVideoOff;
        this.timeZoneId = timeZoneId;
        this.audioOption = audioOption;
        this.recurring = recurring;
        this.usePersonalMeetingId = usePersonalMeetingId;
    }

    /**
     * The id is the number people join with; the original meeting number is the item's unique id,
     * which edits and deletes of a meeting on the personal meeting ID use.
     */
    public ScheduledMeetingImpl(MeetingItem item)
    {
        this(String.valueOf(item.getMeetingNumber()),
             String.valueOf(item.getMeetingUniqueId()),
             item.getMeetingTopic(),
             item.getStartTime(),
             item.getStartTime() + item.getDurationInMinutes() * 60000L,
             item.getCanJoinBeforeHost(),
             item.getPassword(),
             item.isHostVideoOff(),
             item.isAttendeeVideoOff(),
             item.getTimeZoneId(),
             toAudioOption(item.getAudioType()),
             item.getRepeatType() != 0,
             item.isUsePmiAsMeetingID());
    }

    private static AudioOption toAudioOption(MeetingItem.AudioType audioType)
    {
        if (audioType == MeetingItem.AudioType.AUDIO_TYPE_VOIP)
        {
            return AudioOption.VOIP_ONLY;
        }
        if (audioType == MeetingItem.AudioType.AUDIO_TYPE_TELEPHONY)
        {
            return AudioOption.TELEPHONE_ONLY;
        }
        return AudioOption.BOTH;
    }

    protected ScheduledMeetingImpl(Parcel in)
    {
        id = in.readString();
        originalMeetingNumber = in.readString();
        topic = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        joinBeforeHost = in.readInt() != 0;
        password = in.readString();
        hostVideoOff = in.readInt() != 0;
        participantVideoOff = in.readInt() != 0;
        timeZoneId = in.readString();
        audioOption = AudioOption.values()[in.readInt()];
        recurring = in.readInt() != 0;
        usePersonalMeetingId = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(originalMeetingNumber);
        dest.writeString(topic);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(joinBeforeHost ? 1 : 0);
        dest.writeString(password);
        dest.writeInt(hostVideoOff ? 1 : 0);
        dest.writeInt(participantVideoOff ? 1 : 0);
        dest.writeString(timeZoneId);
        dest.writeInt(audioOption.ordinal());
        dest.writeInt(recurring ? 1 : 0);
        dest.writeInt(usePersonalMeetingId ? 1 : 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ScheduledMeetingImpl> CREATOR = new Creator<ScheduledMeetingImpl>()
    {
        @Override
        public ScheduledMeetingImpl createFromParcel(Parcel in)
        {
            return new ScheduledMeetingImpl(in);
        }

        @Override
        public ScheduledMeetingImpl[] newArray(int size)
        {
            return new ScheduledMeetingImpl[size];
        }
    };

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getTopic()
    {
        return topic;
    }

    @Override
    public long getStartTime()
    {
        return startTime;
    }

    @Override
    public long getEndTime()
    {
        return endTime;
    }

    @Override
    public String getPassword()
    {
        return password;
    }

    @Override
    public boolean usePersonalMeetingId()
    {
        return usePersonalMeetingId;
    }

    @Override
    public boolean isRecurring()
    {
        return recurring;
    }

    @Override
    public boolean joinBeforeHost()
    {
        return joinBeforeHost;
    }

    @Override
    public boolean isHostVideoOff()
    {
        return hostVideoOff;
    }

    @Override
    public boolean isParticipantVideoOff()
    {
        return participantVideoOff;
    }

    @Override
    public AudioOption getAudioOption()
    {
        return audioOption;
    }

    @Override
    public String getOriginalMeetingNumber()
    {
        return originalMeetingNumber;
    }

    @Override
    public String getTimeZoneId()
    {
        return timeZoneId;
    }
}
