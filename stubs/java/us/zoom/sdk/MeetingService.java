// Stand-in for the Zoom SDK's MeetingService: joins one meeting at a time by number (a personal
// link name, which none of its meetings holds, is refused) and reports its status to the
// listeners on the main thread in the SDK's order (CONNECTING, then INMEETING; IDLE once left).
// The meeting itself is a plain stand-in with no media: StandInMeetingActivity is its screen.
// Dial-out to a phone goes calling, ringing, joined.
package us.zoom.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class MeetingService
{
    // Join results, as the app reads them
    private static final int JOIN_SUCCESS = 0;
    private static final int JOIN_INCORRECT_MEETING_NUMBER = 1;
    private static final int JOIN_NETWORK_UNAVAILABLE = 3;
    private static final int JOIN_INVALID_ARGUMENTS = 99;
    private static final int JOIN_UNKNOWN = 100;

    // Dial-out status codes
    private static final int DIAL_OUT_CALLING = 1;
    private static final int DIAL_OUT_RINGING = 2;
    private static final int DIAL_OUT_FAILED = 7;
    private static final int DIAL_OUT_JOINED = 8;
    private static final int DIAL_OUT_CANCELLING = 10;
    private static final int DIAL_OUT_CANCELLED = 11;

    private static final AtomicLong sNextUserId = new AtomicLong(16778240L);

    private final Context appContext;
    private final MeetingSettingsHelper settings;
    private final Handler mainHandler;
    private final List<MeetingServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DialOutStatusListener> dialOutListeners = new CopyOnWriteArrayList<>();
    private InMeetingService inMeetingService;

    // The current meeting; all guarded by this
    private MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;
    private long meetingNumber;
    private String displayName;
    private long myUserId;
    private boolean paused;
    private boolean locked;
    private boolean dialOutInProgress;
    private int dialOutGeneration;

    MeetingService(Context appContext, MeetingSettingsHelper settings, Handler mainHandler)
    {
        this.appContext = appContext;
        this.settings = settings;
        this.mainHandler = mainHandler;
    }

    void setInMeetingService(InMeetingService inMeetingService)
    {
        this.inMeetingService = inMeetingService;
    }

    public void addListener(MeetingServiceListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(MeetingServiceListener listener)
    {
        listeners.remove(listener);
    }

    public void addDialOutListener(DialOutStatusListener listener)
    {
        if (listener != null && !dialOutListeners.contains(listener))
        {
            dialOutListeners.add(listener);
        }
    }

    public void removeDialOutListener(DialOutStatusListener listener)
    {
        dialOutListeners.remove(listener);
    }

    /**
     * Joins the meeting with this number (9 to 11 digits). Returns 0 when the join has started;
     * the status listeners then hear CONNECTING and INMEETING.
     */
    public int joinMeeting(Context context, String meetingNo, String displayName, MeetingOptions options)
    {
        if (context == null || meetingNo == null)
        {
            return JOIN_INVALID_ARGUMENTS;
        }
        String digits = meetingNo.replaceAll("[\\s-]", "");
        if (!digits.matches("[0-9]{9,11}"))
        {
            return JOIN_INCORRECT_MEETING_NUMBER;
        }
        return join(context, Long.parseLong(digits), displayName, options, false);
    }

    /**
     * Joins the meeting behind a personal link name. The stand-in's meetings hold no personal link
     * names, so every name is answered as a meeting that does not exist.
     */
    public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options)
    {
        if (context == null || params == null || params.vanityID == null || params.vanityID.trim().isEmpty())
        {
            return JOIN_INVALID_ARGUMENTS;
        }
        return JOIN_INCORRECT_MEETING_NUMBER;
    }

    private int join(Context context, long number, String name, MeetingOptions options, boolean noAudio)
    {
        if (!ZoomSDK.isNetworkConnected(appContext))
        {
            return JOIN_NETWORK_UNAVAILABLE;
        }
        synchronized (this)
        {
            if (status != MeetingStatus.MEETING_STATUS_IDLE)
            {
                // Already in (or joining) a meeting: leave it first
                return JOIN_UNKNOWN;
            }
            status = MeetingStatus.MEETING_STATUS_INMEETING;
            meetingNumber = number;
            displayName = name;
            myUserId = sNextUserId.getAndIncrement();
            paused = false;
            locked = false;
        }
        final long userId = myUserId;
        inMeetingService.getInMeetingAudioController().onJoin(!noAudio && settings.isAutoConnectVoIPWhenJoinMeeting());

        dispatchStatus(MeetingStatus.MEETING_STATUS_CONNECTING, 0);
        dispatchStatus(MeetingStatus.MEETING_STATUS_INMEETING, 0);
        mainHandler.post(() -> {
            inMeetingService.onUserJoined(userId);
            // The SDK shows its meeting screen once the meeting is joined
            showMeetingScreen(context);
        });
        return JOIN_SUCCESS;
    }

    public synchronized boolean isDialOutInProgress()
    {
        return dialOutInProgress;
    }

    /**
     * Calls a phone into the current meeting. Returns false when not in a meeting, when a
     * dial-out is already running or when there is no number to call.
     */
    public boolean dialOutUser(String number, String name, boolean isCallMe)
    {
        final int generation;
        final boolean dialable = number != null && number.replaceAll("[^0-9]", "").length() >= 3;
        synchronized (this)
        {
            if (status != MeetingStatus.MEETING_STATUS_INMEETING || dialOutInProgress || number == null || number.isEmpty())
            {
                return false;
            }
            dialOutInProgress = true;
            generation = ++dialOutGeneration;
        }

        dispatchDialOut(generation, DIAL_OUT_CALLING, false);
        if (dialable)
        {
            dispatchDialOut(generation, DIAL_OUT_RINGING, false);
            dispatchDialOut(generation, DIAL_OUT_JOINED, true);
        }
        else
        {
            dispatchDialOut(generation, DIAL_OUT_FAILED, true);
        }
        return true;
    }

    /**
     * Cancels the running dial-out: its listeners hear cancelling, then cancelled.
     */
    public boolean cancelDialOut(boolean isCallMe)
    {
        final int generation;
        synchronized (this)
        {
            if (!dialOutInProgress)
            {
                return false;
            }
            // Steps of the cancelled attempt that have not run yet are dropped
            generation = ++dialOutGeneration;
        }
        dispatchDialOut(generation, DIAL_OUT_CANCELLING, false);
        dispatchDialOut(generation, DIAL_OUT_CANCELLED, true);
        return true;
    }

    private void dispatchDialOut(final int generation, final int dialOutStatus, final boolean last)
    {
        mainHandler.post(() -> {
            synchronized (MeetingService.this)
            {
                if (generation != dialOutGeneration)
                {
                    return;
                }
                if (last)
                {
                    dialOutInProgress = false;
                }
            }
            for (DialOutStatusListener listener : dialOutListeners)
            {
                listener.onDialOutStatusChanged(dialOutStatus);
            }
        });
    }

    /**
     * Connects this device's audio to the current meeting again, e.g. after a phone call took the
     * microphone. True when the meeting has audio connected.
     */
    public boolean tryRetrieveMicrophone()
    {
        synchronized (this)
        {
            if (status != MeetingStatus.MEETING_STATUS_INMEETING)
            {
                return false;
            }
        }
        return inMeetingService.getInMeetingAudioController().connectAudio();
    }

    public synchronized boolean pauseCurrentMeeting()
    {
        if (status != MeetingStatus.MEETING_STATUS_INMEETING)
        {
            return false;
        }
        paused = true;
        return true;
    }

    public synchronized boolean resumeCurrentMeeting()
    {
        if (status != MeetingStatus.MEETING_STATUS_INMEETING || !paused)
        {
            return false;
        }
        paused = false;
        return true;
    }

    /**
     * Brings the current meeting's screen back to the front. False when there is no meeting.
     */
    public boolean returnToMeeting(Context context)
    {
        synchronized (this)
        {
            if (status != MeetingStatus.MEETING_STATUS_INMEETING)
            {
                return false;
            }
        }
        showMeetingScreen(context);
        return true;
    }

    public synchronized long getCurrentRtcMeetingNumber()
    {
        return status == MeetingStatus.MEETING_STATUS_IDLE ? 0 : meetingNumber;
    }

    public synchronized boolean isCurrentMeetingLocked()
    {
        return status != MeetingStatus.MEETING_STATUS_IDLE && locked;
    }

    /**
     * Leaves (or, as host, ends) the current meeting: the listeners hear IDLE.
     */
    public void leaveCurrentMeeting(boolean endMeeting)
    {
        synchronized (this)
        {
            if (status == MeetingStatus.MEETING_STATUS_IDLE)
            {
                return;
            }
            status = MeetingStatus.MEETING_STATUS_IDLE;
            meetingNumber = 0;
            paused = false;
            dialOutInProgress = false;
            dialOutGeneration++;
        }
        inMeetingService.getInMeetingAudioController().onLeave();
        mainHandler.post(() -> inMeetingService.onLeft());
        dispatchStatus(MeetingStatus.MEETING_STATUS_IDLE, 0);
    }

    synchronized void setCurrentMeetingLocked(boolean lock)
    {
        locked = lock;
    }

    synchronized boolean isCurrentMeetingPaused()
    {
        return paused;
    }

    synchronized boolean isInMeeting()
    {
        return status == MeetingStatus.MEETING_STATUS_INMEETING;
    }

    synchronized long getMyUserId()
    {
        return status == MeetingStatus.MEETING_STATUS_IDLE ? 0 : myUserId;
    }

    synchronized String getDisplayName()
    {
        return displayName;
    }

    private void dispatchStatus(final MeetingStatus meetingStatus, final int errorCode)
    {
        mainHandler.post(() -> {
            for (MeetingServiceListener listener : listeners)
            {
                listener.onMeetingStatusChanged(meetingStatus, errorCode, 0);
            }
        });
    }

    private void showMeetingScreen(Context context)
    {
        if (!isInMeeting())
        {
            return;
        }
        Intent intent = new Intent(context, StandInMeetingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
}
