/*
 * Offers three ways to invite people once a meeting exists: an email invite, copying the meeting
 * URL, and dialing out through DialOutActivity. The parent activity reports the meeting through
 * onMeetingCreated. If the view already exists the buttons are enabled at once; otherwise
 * isMeetingCreated defers this to onCreateView. meetingHelper is built when the service connects
 * and serves the email and copy actions. Dial-out is enabled only while inMeeting is true.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

public class InviteByUrlFragment extends LoggedInFragment
{
  private static final Logger log = new Logger(InviteByUrlFragment.class);

  private String mMeetingID;
  private boolean mInMeeting;
  private boolean mCopiedToClipboard;
  /**
   * Set by onMeetingCreated and consumed in onCreateView, so a meeting reported before the view
   * exists still gets its buttons enabled. It is cleared once applied.
   */
  private boolean isMeetingCreated;

  private Context context;
  private View mView;
  private InviteMeetingParticipantsActivity parentActivity;

  private MeetingHelper meetingHelper;

  /**
   * How long the "copied" label stays before it reverts.
   */
  private static final int COPY_TO_CLIPBOARD_BUTTON_TIMEOUT = 5 * 1000; // 5 seconds

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    mView = inflater.inflate(R.layout.fragment_invite_by_url, container, false);
    mCopiedToClipboard = false;

    // Hide the dial out option if branding says so
    BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    mView.findViewById(R.id.dial_out_content)
         .setVisibility(brandingUtils.isDialOutAllowed() ?
                        View.VISIBLE : View.GONE);

    mView.findViewById(R.id.send_email_button).setOnClickListener(v -> onSendEmailClicked());
    mView.findViewById(R.id.copy_url_button).setOnClickListener(v -> onCopyUrlClicked());
    mView.findViewById(R.id.dial_out_button).setOnClickListener(v -> onDialOutClicked());

    if (isMeetingCreated)
    {
      enableButtons(mInMeeting);
      isMeetingCreated = false;
    }

    return mView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    parentActivity = (InviteMeetingParticipantsActivity)getActivity();
    context = getActivity();

    parentActivity.maybeNotifyInviteByUrlFragment();
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    super.onServiceConnected(className, service);
    // meetingHelper exists only after the service connects, and the email and copy actions call
    // through it.
    meetingHelper = new MeetingHelper(getActivity(), (LocalBinderInterface)service);
  }

  private void onSendEmailClicked()
  {
    log.user("Send Invite via Email clicked");
    meetingHelper.sendInviteEmail(mMeetingID);
  }

  private void onCopyUrlClicked()
  {
    // Repeat taps are ignored until the timer runs. A tap copies the URL and changes the label;
    // 5000 ms later the label reverts and taps are accepted again.
    if (!mCopiedToClipboard)
    {
      log.user("Copy Meeting URL clicked");
      meetingHelper.copyToClipboard(mMeetingID);
      mCopiedToClipboard = true;
      final Button button = (Button)mView.findViewById(R.id.copy_url_button);
      button.setText(this.getString(R.string.meeting_copy_url_button_clicked));
      Handler handler = new Handler();
      handler.postDelayed(() ->
      {
        // If the fragment is no longer added when the delay ends, the label and flag are left
        // alone.
        if (isAdded())
        {
          button.setText(this.getString(R.string.meeting_copy_url_button));
          mCopiedToClipboard = false;
        }
      }, COPY_TO_CLIPBOARD_BUTTON_TIMEOUT);
    }
  }

  private void onDialOutClicked()
  {
    log.user("Dial-out clicked");

    // Passes the meeting ID that DialOutActivity reads from its "meeting id" extra, under request
    // code 0.
    startActivityForResult(new Intent(context, DialOutActivity.class)
      .putExtra("meeting id", mMeetingID),
      0);
  }

  public void onMeetingCreated(String meetingID, boolean inMeeting)
  {
    log.i("Meeting is created with ID ", meetingID, ", enabling buttons");

    mMeetingID = meetingID;
    mInMeeting = inMeeting;
    isMeetingCreated = true;

    // Without a view, the values wait in the fields until onCreateView applies them.
    if (mView != null)
    {
      enableButtons(inMeeting);
    }
  }

  private void enableButtons(boolean inMeeting)
  {
    mView.findViewById(R.id.send_email_button).setEnabled(true);
    mView.findViewById(R.id.copy_url_button).setEnabled(true);
    // Email and copy are enabled in either case, while dial-out depends on inMeeting and the info
    // text states which case applies.
    mView.findViewById(R.id.dial_out_button).setEnabled(inMeeting);

    TextView dialOutInfo = (TextView)mView.findViewById(R.id.dial_out_info_text);
    dialOutInfo.setText(inMeeting ? R.string.meeting_dial_out_info : R.string.meeting_dial_out_disabled_text);
  }
}

// vim: tabstop=2 shiftwidth=2 expandtab softtabstop=2
