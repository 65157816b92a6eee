// Stand-in for the Zoom SDK's InMeetingService: who this device is in the current meeting, its
// audio controller, and in-meeting events for the listeners (on the main thread).
package us.zoom.sdk;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMeetingService
{
    private final MeetingService meetingService;
    private final InMeetingAudioController audioController;
    private final List<InMeetingServiceListener> listeners = new CopyOnWriteArrayList<>();

    InMeetingService(MeetingService meetingService)
    {
        this.meetingService = meetingService;
        this.audioController = new InMeetingAudioController(this);
    }

    public void addListener(InMeetingServiceListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * True when the user id is this device's user in the current meeting.
     */
    public boolean isMyself(long userId)
    {
        long myUserId = meetingService.getMyUserId();
        return myUserId != 0 && myUserId == userId;
    }

    public InMeetingAudioController getInMeetingAudioController()
    {
        return audioController;
    }

    MeetingService getMeetingService()
    {
        return meetingService;
    }

    void onUserJoined(long userId)
    {
        List<Long> users = Collections.singletonList(userId);
        for (InMeetingServiceListener listener : listeners)
        {
            listener.onMeetingUserJoin(users);
        }
    }

    void onLeft()
    {
        for (InMeetingServiceListener listener : listeners)
        {
            listener.onMeetingLeaveComplete(0);
        }
    }

    void onMyAudioStatusChanged(long userId)
    {
        for (InMeetingServiceListener listener : listeners)
        {
            listener.onUserAudioStatusChanged(userId);
        }
    }
}
