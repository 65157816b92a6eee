// Stand-in for the Zoom SDK's InMeetingAudioController: this device's audio in the current
// meeting (connected, muted, loudspeaker). A change of mute state is reported to the in-meeting
// listeners as onUserAudioStatusChanged for this user.
package us.zoom.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds three flags under the object's lock: onJoin and onLeave reset them, setLoudSpeakerStatus
 * and muteMyAudio need an ongoing meeting, and only a real change of mute state posts the listener
 * callback to the main thread, outside the lock.
 */
public class InMeetingAudioController
{
    /**
     * Microphone problems reported through InMeetingServiceListener.onMicrophoneStatusError.
     * The stand-in has no microphone, so it reports none.
     */
    public enum MobileRTCMicrophoneError
    {
    }

    private final InMeetingService inMeetingService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean audioConnected;
    private boolean muted;
    private boolean loudSpeaker;

    InMeetingAudioController(InMeetingService inMeetingService)
    {
        this.inMeetingService = inMeetingService;
    }

    public synchronized MobileRTCSDKError setLoudSpeakerStatus(boolean on)
    {
        if (!inMeetingService.getMeetingService().isInMeeting())
        {
            return MobileRTCSDKError.SDKERR_NOT_IN_MEETING;
        }
        loudSpeaker = on;
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public MobileRTCSDKError muteMyAudio(boolean mute)
    {
        final long myUserId;
        synchronized (this)
        {
            if (!inMeetingService.getMeetingService().isInMeeting() || !audioConnected)
            {
                return MobileRTCSDKError.SDKERR_NOT_IN_MEETING;
            }
            if (muted == mute)
            {
                return MobileRTCSDKError.SDKERR_SUCCESS;
            }
            muted = mute;
            myUserId = inMeetingService.getMeetingService().getMyUserId();
        }
        mainHandler.post(() -> inMeetingService.onMyAudioStatusChanged(myUserId));
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public synchronized boolean isMyAudioMuted()
    {
        return muted;
    }

    synchronized boolean isAudioConnected()
    {
        return audioConnected;
    }

    synchronized boolean isLoudSpeakerOn()
    {
        return loudSpeaker;
    }

    synchronized void onJoin(boolean connectAudio)
    {
        audioConnected = connectAudio;
        muted = false;
        loudSpeaker = false;
    }

    synchronized boolean connectAudio()
    {
        audioConnected = true;
        return true;
    }

    synchronized void onLeave()
    {
        audioConnected = false;
        muted = false;
        loudSpeaker = false;
    }
}
