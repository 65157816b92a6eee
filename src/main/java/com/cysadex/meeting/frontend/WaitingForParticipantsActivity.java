/*
 * Holds the screen while an outgoing meeting waits for invitees to join, showing the invitee's
 * name and picture when there is exactly one. It ends in one of three ways: a broadcast that
 * someone joined this meeting closes it, the user presses start or cancel, or a one-minute timer
 * cancels the meeting. Start and cancel are both requests sent to AppService with the meeting ID.
 * A status notification with the fixed ID 200 is posted while it waits and removed in onDestroy.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.im.IMContactLookup;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingUtils;

import java.util.ArrayList;

public class WaitingForParticipantsActivity extends Activity {

  private final Handler mHandler = new Handler();
  private static final Logger log = new Logger(WaitingForParticipantsActivity.class);
  private TextView mNameTextView;
  private String mMeetingId;
  private ArrayList<IMRecipient> mInvitees;
  private String mSingleInviteeAddress;
  private ImageView mImageView;

  /**
   * 1 × 60 × 1000 = 60000 ms before the pending meeting is cancelled automatically.
   */
  private static final int TIMEOUT = 1 * 60 * 1000;  // 1 minute timeout

  private final Runnable mFinishActivity = () -> cancelMeeting();

  /**
   * Closes the screen only when a participant-joined broadcast carries this activity's meeting ID;
   * joins to other meetings are ignored.
   */
  private final MaxBroadcastReceiver broadcastReceiver =
      new MaxBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.PARTICIPANT_JOINED_MEETING") {
    @Override
    public void onReceive(Context context, Intent intent) {
      log.i("Received broadcast with action ", intent.getAction());
      String action = intent.getAction();
      String meetingId = intent.getStringExtra("meeting id");
      if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.PARTICIPANT_JOINED_MEETING".equals(action)
          && mMeetingId.equals(meetingId)) {
        finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registered before anything else so a join that arrives during setup is still caught;
    // onDestroy unregisters it.
    broadcastReceiver.register(this);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.pending_meeting);

    mMeetingId = getIntent().getStringExtra("meeting id");
    mInvitees = getIntent().getParcelableArrayListExtra("meeting invitees");
    mSingleInviteeAddress = (mInvitees.size() == 1) ? mInvitees.get(0).getAddress() : null;

    log.i("Creating waiting for participants activity for meeting: ", mMeetingId);
    log.i("Recipients list received: ", mInvitees);

    TextView statusTextView = (TextView) findViewById(R.id.callStatus);
    mNameTextView = (TextView) findViewById(R.id.contactTitle);
    mImageView = (ImageView) findViewById(R.id.contactPicture);

    TextView joinTextView = (TextView) findViewById(R.id.meeting_join_text);
    TextView cancelTextView = (TextView) findViewById(R.id.meeting_cancel_text);

    statusTextView.setText(R.string.meeting_waiting_status_text);
    joinTextView.setText(R.string.meeting_waiting_start);
    cancelTextView.setText(R.string.meeting_waiting_cancel);

    // With no invitees there is nothing to wait for, so the activity finishes at once. The timeout
    // is still posted, and onDestroy removes it.
    if (mInvitees.isEmpty()) {
      log.e("WaitingForParticipantsActivity started with empty invitees list.");
      finish();
    } else {
      updateUI();
    }

    // Set the timeout
    mHandler.postDelayed(mFinishActivity, TIMEOUT);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    mInvitees = intent.getParcelableArrayListExtra("meeting invitees");
    log.i("New recipients list received: ", mInvitees);
    updateUI();
  }

  /**
   * With a single invitee, the contact details are looked up by address, and the callback later
   * fills in name, picture and notification. Otherwise a default name and a generic notification
   * are shown at once.
   */
  private void updateUI() {
    mSingleInviteeAddress = (mInvitees.size() == 1) ? mInvitees.get(0).getAddress() : null;
    if (mSingleInviteeAddress != null) {
      IMContactLookup imContactLookup =
          new IMContactLookup(this, new AbstractContactDetails() {
            @Override
            public void updateContactDetails(Context context) {
              // Checked again because onNewIntent may have switched to several invitees before
              // this lookup finished.
              if (mSingleInviteeAddress != null) {
                mNameTextView.setText(HtmlCompat.fromHtml(name));
                mNameTextView.setVisibility(View.VISIBLE);

                // Create a contacts image loader and use that to populate the image
                IDContactImageLoader imageLoader = new IDContactImageLoader(
                    context, mHandler, ImageSize.LARGE);
                imageLoader.setContactImage(id, mImageView);
                mImageView.setVisibility(View.VISIBLE);
                imageLoader.onDestroy();
                buildNotification(name);
              }
            }
      });
      imContactLookup.execute(mSingleInviteeAddress);
    } else {
      // Without a single invitee, show the default name and hide the contact picture.
      mNameTextView.setText(R.string.meeting_waiting_default_contact_name);
      mNameTextView.setVisibility(View.VISIBLE);
      mImageView.setVisibility(View.INVISIBLE);
      buildNotification(null);
    }
  }

  private void buildNotification(String name) {
    String contentText;
    if (name != null) {
      contentText = getString(R.string.meeting_waiting_notification_body_single_participant, name);
    } else {
      contentText = getString(R.string.meeting_waiting_notification_body_multiple_participants);
    }
    // Uses ID 200, which onDestroy cancels, and attaches this activity's launching intent.
    MeetingUtils.showNotification(this, 200,
        getString(R.string.meeting_waiting_notification_title),
        contentText, getIntent(), false, "");
  }

  @Override
  public void onDestroy() {
    // Clears the notification, the pending timeout and the receiver, so none of them outlasts the
    // screen.
    MeetingUtils.cancelNotification(this, 200);
    mHandler.removeCallbacks(mFinishActivity);
    broadcastReceiver.unregister(this);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back is ignored; the user has to start or cancel the meeting explicitly.
  }

  public void onJoinClicked(View view) {
    log.user("Start Now clicked.");
    startMeeting();
  }

  private void startMeeting() {
    // Asks the engine service to join the existing meeting by ID, then closes this screen.
    Intent intent = new Intent(this, AppService.class)
    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.JOIN_EXISTING_MEETING")
    .putExtra("meeting id", mMeetingId);

    startService(intent);
    finish();
  }

  public void onCancelClicked(View view) {
    log.user("Cancel clicked.");
    cancelMeeting();
  }

  private void cancelMeeting() {
    // Tells the engine service to cancel the meeting. The timeout uses this same path.
    Intent intent = new Intent(this, AppService.class)
        .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.CANCEL_MEETING")
        .putExtra("meeting id", mMeetingId);
    startService(intent);
    finish();
  }
}
