// Stand-in for the Zoom SDK's in-meeting screen, which MeetingService shows when a meeting is
// joined and when the app returns to it: the meeting number, this device's audio state, and
// mute, lock and leave buttons. It closes when the meeting goes idle. No media.
package us.zoom.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StandInMeetingActivity extends Activity implements MeetingServiceListener
{
    private MeetingService meetingService;
    private TextView statusView;
    private Button muteButton;
    private Button lockButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        meetingService = ZoomSDK.getInstance().getMeetingService();
        if (meetingService == null || !meetingService.isInMeeting())
        {
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setTextSize(20);
        titleView.setText("Meeting " + formatNumber(meetingService.getCurrentRtcMeetingNumber()));
        layout.addView(titleView);

        statusView = new TextView(this);
        layout.addView(statusView);

        muteButton = new Button(this);
        muteButton.setOnClickListener(v -> {
            InMeetingAudioController audio = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController();
            if (!audio.isAudioConnected())
            {
                meetingService.tryRetrieveMicrophone();
            }
            else
            {
                audio.muteMyAudio(!audio.isMyAudioMuted());
            }
            refresh();
        });
        layout.addView(muteButton);

        lockButton = new Button(this);
        lockButton.setOnClickListener(v -> {
            meetingService.setCurrentMeetingLocked(!meetingService.isCurrentMeetingLocked());
            refresh();
        });
        layout.addView(lockButton);

        Button leaveButton = new Button(this);
        leaveButton.setText("Leave meeting");
        leaveButton.setOnClickListener(v -> meetingService.leaveCurrentMeeting(false));
        layout.addView(leaveButton);

        setContentView(layout);
        meetingService.addListener(this);
        refresh();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (meetingService != null && !meetingService.isInMeeting())
        {
            finish();
        }
        else if (statusView != null)
        {
            refresh();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (meetingService != null)
        {
            meetingService.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode)
    {
        if (meetingStatus == MeetingStatus.MEETING_STATUS_IDLE || meetingStatus == MeetingStatus.MEETING_STATUS_FAILED)
        {
            finish();
        }
        else
        {
            refresh();
        }
    }

    private void refresh()
    {
        InMeetingAudioController audio = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController();
        String name = meetingService.getDisplayName();
        String audioState = !audio.isAudioConnected() ? "audio not connected"
                          : audio.isMyAudioMuted() ? "muted" : "unmuted";
        statusView.setText((name != null ? name + ": " : "") + audioState
                           + (audio.isLoudSpeakerOn() ? ", speaker on" : "")
                           + (meetingService.isCurrentMeetingPaused() ? ", paused" : "")
                           + (meetingService.isCurrentMeetingLocked() ? ", locked" : ""));
        muteButton.setText(!audio.isAudioConnected() ? "Join audio" : audio.isMyAudioMuted() ? "Unmute" : "Mute");
        lockButton.setText(meetingService.isCurrentMeetingLocked() ? "Unlock meeting" : "Lock meeting");
    }

    private static String formatNumber(long number)
    {
        String digits = Long.toString(number);
        if (digits.length() < 10)
        {
            return digits;
        }
        return digits.substring(0, 3) + " " + digits.substring(3, 6) + " " + digits.substring(6);
    }
}
