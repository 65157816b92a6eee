/*
 * Drives the meetings tab. It shows the create-or-invite, schedule, scheduled-list, join and
 * return buttons, and picks which are visible from the bound AppService's account and meeting
 * interfaces and the last MeetingStatus broadcast. updateUI is called on service connection, on
 * resume and on every state-change broadcast. It returns early until both the view exists and the
 * service is bound, and the root view stays invisible until one full pass has run. Clicks are
 * debounced, then routed to MeetingHelper, to another activity, or to an AppService action.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.vm.exceptions.AccountException;

import us.zoom.sdk.MeetingStatus;

public class MeetingsFragment extends LoggedInFragment implements View.OnClickListener {
  private static final Logger log = new Logger(MeetingsFragment.class);
  private CardView mCreateButton;
  private CardView mScheduleButton;
  private Button mViewScheduledMeetingsButton;
  private Button mJoinButton;
  private Button mReturnButton;
  private TextView mCreateButtonText;
  /**
   * elapsedRealtime of the last click, including ignored ones; starts at 0, so the first click
   * always passes.
   */
  private long mLastClickTime;

  /**
   * Null until the service connects and again after it disconnects; every use checks for null.
   */
  private MeetingHelper meetingHelper;
  private LocalBinderInterface binderInterface;

  /**
   * Starts at IDLE and is replaced by each state-change broadcast; only CONNECTING changes the
   * buttons.
   */
  private MeetingStatus mMeetingStatus = MeetingStatus.MEETING_STATUS_IDLE;
  private View mView;

  private final MaxBroadcastReceiver meetingStateReceiver = new MaxBroadcastReceiver(
          "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE") {
    @Override
    public void onReceive(Context context, Intent intent) {
      // If the extra is missing the status becomes null, which is not CONNECTING, so updateUI
      // takes its default branch.
      mMeetingStatus = (MeetingStatus) intent.getSerializableExtra("meeting state");
      updateUI();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registered with the parent in onCreate and unregistered in onDestroy, so status changes are
    // still tracked while the view is destroyed and recreated.
    meetingStateReceiver.register(parent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    meetingStateReceiver.unregister(parent);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    mView = inflater.inflate(R.layout.fragment_meetings, container, false);

    mCreateButton = (CardView) mView.findViewById(R.id.create_meeting_button);
    mScheduleButton = (CardView) mView.findViewById(R.id.schedule_meeting_button);
    mViewScheduledMeetingsButton = (Button) mView.findViewById(R.id.scheduled_meetings_button);
    mJoinButton = (Button) mView.findViewById(R.id.join_meeting_button);
    mReturnButton = (Button) mView.findViewById(R.id.return_to_meeting_button);
    mCreateButtonText = (TextView) mView.findViewById(R.id.create_meeting_button_text);

    mCreateButton.setOnClickListener(this);
    mScheduleButton.setOnClickListener(this);
    mViewScheduledMeetingsButton.setOnClickListener(this);
    mJoinButton.setOnClickListener(this);
    mReturnButton.setOnClickListener(this);

    // Make buttons invisible until their state is calculated
    mView.setVisibility(View.INVISIBLE);
    return mView;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    super.onServiceConnected(name, service);

    binderInterface = (LocalBinderInterface) service;
    meetingHelper = new MeetingHelper(getActivity(), binderInterface);

    updateUI();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // Cleared so click handlers stop using a helper tied to a disconnected service.
    meetingHelper = null;
    super.onServiceDisconnected(name);
  }

  @Override
  public void onResume() {
    super.onResume();

    updateUI();
  }

  /**
   * Minimum gap in milliseconds between accepted clicks; see onClick.
   */
  int getRequiredClickIntervalDelay() {
    return 500;
  }

  /**
   * Update the view based on the current state of the engine and of the containing activity.
   */
  private void updateUI() {
    log.d("Updating UI");

    // Running before onCreateView would touch null buttons, and running before binding would read
    // no engine state.
    if (binderInterface == null || mCreateButton == null || mJoinButton == null || mReturnButton == null) {
      /*
       * Abort if not bound to the service (which means we can't get engine state correctly)
       * or if the buttons don't exist (which means onCreateView has not yet been called).
       */
      return;
    }
    boolean isMeetingAllowed;
    try {
      isMeetingAllowed = binderInterface.getAccountInterface().isMeetingAllowed();
    } catch (AccountException e) {
      log.e("Could not check whether Meeting is allowed");
      // A failed check counts as not allowed, so the hosting buttons are hidden below.
      isMeetingAllowed = false;
    }
    MeetingInterface meetingInterface = binderInterface.getMeetingInterface();
    // Determine from the current state what buttons should be displayed
    if (meetingInterface != null && meetingInterface.isCurrentMeeting()) {
      log.d("We're already in a meeting");
      mCreateButtonText.setText(R.string.invite_to_current_meeting);
      mCreateButton.setVisibility(View.VISIBLE);
      mJoinButton.setVisibility(View.GONE);
      mReturnButton.setVisibility(View.VISIBLE);
    } else if (MeetingStatus.MEETING_STATUS_CONNECTING == mMeetingStatus) {
      log.d("Meeting is connecting or we are waiting for invitees to join our meeting");
      mCreateButton.setVisibility(View.GONE);
      mJoinButton.setVisibility(View.GONE);
      mReturnButton.setVisibility(View.VISIBLE);
    } else {
      log.d("Create a new meeting");
      mCreateButtonText.setText(R.string.create_a_meeting);
      mCreateButton.setVisibility(View.VISIBLE);
      mJoinButton.setVisibility(View.VISIBLE);
      mReturnButton.setVisibility(View.GONE);
    }
    // Schedule buttons are shown in every branch and only the permission check below can hide
    // them.
    mScheduleButton.setVisibility(View.VISIBLE);
    mViewScheduledMeetingsButton.setVisibility(View.VISIBLE);

    // If user cannot host meetings, hide the Create, Schedule and Scheduled Meetings buttons
    if (!isMeetingAllowed) {
      log.d("User cannot host meetings, making create button gone");
      mCreateButton.setVisibility(View.GONE);
      mScheduleButton.setVisibility(View.GONE);
      mViewScheduledMeetingsButton.setVisibility(View.GONE);
    }

    mView.setVisibility(View.VISIBLE);
  }

  /**
   * Handle a click on one of the buttons on this screen, depending on which one was clicked.
   */
  @Override
  public void onClick(View v) {
    // The time is compared with the last click even if that click was ignored: with clicks at
    // 1000, 1300 and 1700 ms, only the first passes (gaps 300 and 400 are not over 500), so rapid
    // tapping keeps extending the lockout.
    if (SystemClock.elapsedRealtime() - mLastClickTime > getRequiredClickIntervalDelay()) {
      switch (v.getId()) {
        case R.id.create_meeting_button:
          createMeeting();
          break;
        case R.id.schedule_meeting_button:
          scheduleMeeting();
          break;
        case R.id.scheduled_meetings_button:
          viewScheduledMeetings();
          break;
        case R.id.join_meeting_button:
          joinMeeting();
          break;
        case R.id.return_to_meeting_button:
          Intent returnToMeeting = new Intent(getActivity(), AppService.class)
                  .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.RETURN_TO_MEETING");
          // Returning to the meeting is delegated to AppService through an action, not an activity
          // start.
          getActivity().startService(returnToMeeting);
          break;
      }
    }
    mLastClickTime = SystemClock.elapsedRealtime();
  }

  /**
   * Start creating an invitation to a meeting.
   */
  public void createMeeting() {
    log.user("Clicked 'Create'");
    if (meetingHelper != null) {
      meetingHelper.createMeetingInvite();
    }
  }

  public void scheduleMeeting() {
    log.user("Clicked 'Schedule'");
    startActivity(new Intent(getActivity(), ScheduleMeetingActivity.class));
  }

  public void viewScheduledMeetings() {
    log.user("Clicked 'View Scheduled Meetings'");
    if (meetingHelper != null) {
      meetingHelper.startScheduledMeetingsListActivity();
    }
  }

  /**
   * Start the join meeting activity.
   */
  private void joinMeeting() {
    log.user("Clicked 'Join'");
    // The join screen opens when there is no helper or when maybeShowInCallToast returns false.
    if (meetingHelper == null || !meetingHelper.maybeShowInCallToast()) {
      startActivity(new Intent(getActivity(), JoinMeetingActivity.class));
    }
  }
}
