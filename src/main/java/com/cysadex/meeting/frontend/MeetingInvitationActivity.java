/*
 * Shows a lock-screen invitation to a meeting. It takes the meeting id and sender from the
 * launching intent, looks up the sender's name and picture, rings, and lets the user join or
 * reject by sending actions to AppService. A broadcast receiver closes the screen when a cancel or
 * reject for this same meeting id arrives. The ringer starts on each resume and stops on pause, on
 * destroy, and on a timeout posted once in onCreate. The notification is posted from the
 * contact-lookup callback and cancelled on join, reject or a matching cancel.
 */
package com.cysadex.meeting.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.AbstractAnswerLockScreen;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.im.IMContactLookup;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingUtils;
import com.cysadex.pjsip.PJSUA;

public class MeetingInvitationActivity extends AbstractAnswerLockScreen {
  private static final Logger log = new Logger(MeetingInvitationActivity.class);

  public static final String EXTRA_FROM = "from";

  public static final String EXTRA_MEETING_ID = "meeting_id";

  private String meetingId;
  private Handler handler;

  // Ringer is stopped 32 seconds after it is started.
  private static final int RINGER_TIMEOUT_DURATION = 32000;

  /**
   * Acts only when the action is a cancel or reject and the broadcast's meeting id equals this
   * screen's, so a broadcast about a different meeting leaves the screen open.
   */
  private final MaxBroadcastReceiver broadcastReceiver =
      new MaxBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.CANCELED_MEETING") {
    @Override
    public void onReceive(Context context, Intent intent) {
      log.i("Received broadcast with action ", intent.getAction());
      if (("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.CANCELED_MEETING".equals(intent.getAction())
          || "com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.REJECTED_MEETING".equals(intent.getAction()))
          && meetingId.equals(intent.getStringExtra(EXTRA_MEETING_ID))) {
        log.i("Meeting has been cancelled. Finishing invitation activity.");
        cancelNotification();
        finish();
      }
    }
  };

  /**
   * Kept as a field so onDestroy can pass the same Runnable instance to removeCallbacks; a new
   * method reference there would not match the one that was posted.
   */
  private final Runnable ringerTimeout = this::onRingerTimeout;

  /**
   * Captured when the activity is constructed and may be null, which is why onResume checks it
   * before use.
   */
  private final PJSUA pjusa = PJSUA.getInstanceOrNull();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    meetingId = getIntent().getStringExtra(EXTRA_MEETING_ID);

    String from = getIntent().getStringExtra(EXTRA_FROM);

    log.i("Creating invitation activity for meeting ", meetingId, " from ", from);

    final TextView status = (TextView) findViewById(R.id.callStatus);
    final TextView nameTextView = (TextView) findViewById(R.id.contactName);
    final ImageView remoteContactImage = (ImageView) findViewById(R.id.contactPicture);
    final TextView joinMeetingText = (TextView) findViewById(R.id.meeting_join_text);
    final TextView cancelMeetingText = (TextView) findViewById(R.id.meeting_cancel_text);

    // Placeholder texts shown until the contact lookup calls updateContactDetails with the real
    // name.
    nameTextView.setText(R.string.meeting_invite_default_contact_name);
    status.setText(R.string.meeting_invite_status_text);
    joinMeetingText.setText(R.string.meeting_invite_join);
    cancelMeetingText.setText(R.string.meeting_invite_reject);

    // Get the contact details from whichever repository we can find them
    AbstractContactDetails contactDetails = new AbstractContactDetails() {
      @Override
      public void updateContactDetails(Context context) {
        nameTextView.setText(HtmlCompat.fromHtml(name));
        nameTextView.setVisibility(View.VISIBLE);
        // Reads the activity's handler field when the callback runs, not when this anonymous class
        // is created; the loader is destroyed straight after setting the image.
        IDContactImageLoader contactImageLoader = new IDContactImageLoader(context, handler, ImageSize.LARGE);
        contactImageLoader.setContactImage(id, remoteContactImage);
        remoteContactImage.setVisibility(View.VISIBLE);
        contactImageLoader.onDestroy();
        // The notification text uses the resolved name, so the notification is built only from
        // this callback.
        buildNotification(name);
      }
    };
    // The sender is the only lookup key; results come back through updateContactDetails above.
    new IMContactLookup(this, contactDetails).execute(new String[] { from });

    handler = new Handler();
    // The ringer timeout is measured from creation: onRingerTimeout runs 32000 ms after onCreate
    // unless onDestroy removes it first.
    handler.postDelayed(ringerTimeout, RINGER_TIMEOUT_DURATION);
  }

  private void buildNotification(String name) {
    Intent intent = getIntent();
    // The id must match cancelNotification. The activity's own launching intent is passed along.
    MeetingUtils.showNotification(this, MeetingUtils.NOTIFICATION_INCOMING_INVITATION, getString(R.string.meeting_notify_title),
        getString(R.string.meeting_notify_body, name), intent, false, "");
  }

  private void cancelNotification() {
    MeetingUtils.cancelNotification(this, MeetingUtils.NOTIFICATION_INCOMING_INVITATION);
  }

  @Override
  public void onResume() {
    super.onResume();

    final TextView joinMeetingText = (TextView) findViewById(R.id.meeting_join_text);

    if (PJSUA.isActiveCall() && pjusa != null) {
      joinMeetingText.setText(R.string.meeting_invite_join);
    }

    broadcastReceiver.register(this);

    // Start the ringer
    startRinger();

    // Request current meetings values
    Intent intent = new Intent(this, AppService.class);
    // Asks AppService, using the "meeting id" extra key, to broadcast the current values for this
    // meeting.
    intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.BROADCAST_CURRENT_VALUES");
    intent.putExtra("meeting id", meetingId);
    startService(intent);
  }

  public void onJoinClicked(View view) {
    log.user("Join clicked - joining meeting.");

    AnalyticsAgent.logEvent("User Joined Meeting", "From", "Invite");

    Intent intent = new Intent(this, AppService.class)
            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.JOIN_EXISTING_MEETING")
            .putExtra("meeting id", meetingId);
    startService(intent);

    // The service request is sent before the notification is cancelled and the screen finished.
    cancelNotification();

    finish();
  }

  public void onCancelClicked(View view) {
    log.user("Cancel clicked. Rejecting meeting.");

    AnalyticsAgent.logEvent("Not joining Meeting");

    Intent intent = new Intent(this, AppService.class)
            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.REJECT_MEETING")
            .putExtra("meeting id", meetingId);
    startService(intent);

    cancelNotification();

    finish();
  }

  /**
   * Back is swallowed, so inside this screen only join, reject or a matching cancel broadcast
   * closes it.
   */
  @Override
  public void onBackPressed() {
    // Ignore back button presses while the invitation screen is displayed.
  }

  @Override
  protected void onPause() {
    stopRinger(true);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    broadcastReceiver.unregister(this);
    // Removes a pending timeout so onRingerTimeout cannot run on a destroyed activity.
    handler.removeCallbacks(ringerTimeout);
    stopRinger(true);
  }

  @Override
  protected int getLayout() {
    return R.layout.pending_meeting;
  }

  private void onRingerTimeout() {
    log.i("Ringer has timed out.  Stop ringer");
    // Passes false, unlike the true passed from onPause and onDestroy.
    stopRinger(false);
  }
}
