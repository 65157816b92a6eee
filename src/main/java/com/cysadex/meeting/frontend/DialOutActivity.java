/*
 * Provides an in-meeting screen for dialing out to a phone number for the meeting named by the
 * "meeting id" extra. The number and display name can be typed, picked from autocomplete
 * suggestions or chosen through ChooseContactNumberActivity, and each route fills the same two
 * fields. mTextWatcher decides whether the dial-out button is enabled. Once the bound service
 * connects, meetingInterface supplies the current dial-out and carries dial and cancel requests.
 * Dial-out state broadcasts drive refreshUI, which locks the inputs and swaps the buttons. The
 * activity finishes with RESULT_FIRST_USER when the meeting is found to be over.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.MaxMultiBroadcastReceiver;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.frontend.ChooseContactNumberActivity;
import com.cysadex.contacts.frontend.PhoneNumberAutoCompleteAdapter;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.DialOut;
import com.cysadex.meeting.DialOutState;
import com.cysadex.meeting.MeetingInterface;

import java.util.regex.Pattern;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingStatus;

public class DialOutActivity extends LoggedInActivity
{
  private static final Logger log = new Logger(DialOutActivity.class);

  /**
   * Only digits, hyphens, plus signs, parentheses and spaces pass, with at least one character.
   * Pattern.matches requires the whole field to match, so "+1 (555) 010-2030" passes while
   * "555-CALL" fails.
   */
  private static final String REGEX_VALID_DIAL_OUT_NUMBER = "[\\d\\-+() ]+";
  /**
   * Request code used by onContactPickerClicked and checked in onActivityResult. Only a reply with
   * this code and RESULT_OK fills the fields.
   */
  protected static final int REQUEST_CODE_PICK_IM_CONTACTS = 1;

  /**
   * Read from the "meeting id" extra in onCreate. Every meetingInterface call and the dial-out
   * broadcast check use it.
   */
  private String mMeetingId;
  private Toolbar mToolbar;
  private TextView mStatusText;
  private Button mDialOutButton;
  private Button mCancelButton;
  private AutoCompleteTextView mNumberField;
  private ImageButton mContactPicker;
  private EditText mDisplayNameField;

  /**
   * Assigned only in onServiceConnected, and onDialOutClicked and onCancelClicked call through it.
   */
  private MeetingInterface meetingInterface;
  private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
  private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

  /**
   * Registered in onCreate and unregistered in onDestroy, so it receives for the whole life of the
   * activity, not only while it is in the foreground.
   */
  private final MaxMultiBroadcastReceiver broadcastReceiver = new MaxMultiBroadcastReceiver()
  {
    @Override
    protected IntentFilter getIntentFilter()
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.DIAL_OUT_STATE_CHANGE");
      filter.addAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE");
      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Dial-out changes are applied only when their "meeting id" extra equals mMeetingId, so
      // updates for other meetings leave this screen alone.
      if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.DIAL_OUT_STATE_CHANGE".equals(action) &&
          mMeetingId.equals(intent.getStringExtra("meeting id")))
      {
        DialOutState state = (DialOutState)intent.getSerializableExtra("dial-out state");
        log.i("Received dial-out state change broadcast, state: ", state);

        refreshUI(state);
        // Records result code 0 on the broadcast once it has been handled here.
        setResultCode(0);
      }
      else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE".equals(action))
      {
        MeetingStatus meetingState = (MeetingStatus)intent.getSerializableExtra("meeting state");
        if (MeetingStatus.MEETING_STATUS_IDLE == meetingState)
        {
          log.i("Finishing activity since meeting has ended onReceive");
          // RESULT_FIRST_USER, also set in onServiceConnected, marks a close caused by the meeting
          // ending. A back press leaves the default RESULT_CANCELED.
          DialOutActivity.this.setResult(Activity.RESULT_FIRST_USER);
          DialOutActivity.this.finish();
        }
      }
    }
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastReceiver.register(this);

    final Intent intent = getIntent();
    mMeetingId = intent.getStringExtra("meeting id");

    setContentView(R.layout.dial_out_activity);

    mToolbar = (Toolbar)findViewById(R.id.dial_out_toolbar);
    mStatusText = (TextView)findViewById(R.id.status_text);
    mNumberField = (AutoCompleteTextView)findViewById(R.id.number_field);
    mContactPicker = (ImageButton)findViewById(R.id.contact_picker);
    mDisplayNameField = (EditText)findViewById(R.id.display_name_field);
    // Both fields share one watcher, so an edit to either one re-evaluates the dial-out button.
    mNumberField.addTextChangedListener(mTextWatcher);
    mDisplayNameField.addTextChangedListener(mTextWatcher);
    mDialOutButton = (Button)findViewById(R.id.dial_out_button);
    mCancelButton = (Button)findViewById(R.id.cancel_button);

    setUpAutoComplete();

    // Done on the name keyboard dials only if the button is enabled and visible, that is, the
    // input is valid and no dial-out is in progress. Returning false otherwise lets the default
    // Done handling run.
    mDisplayNameField.setOnEditorActionListener((v, actionId, event) ->
    {
      boolean callHandled = false;
      if ((actionId == EditorInfo.IME_ACTION_DONE) && (mDialOutButton.isEnabled()) &&
          (mDialOutButton.getVisibility() == View.VISIBLE))
      {
        onDialOutClicked(v);
        callHandled = true;
      }
      return callHandled;
    });

    setupToolbar();
  }

  private void setupToolbar()
  {
    setSupportActionBar(mToolbar);

    mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    mToolbar.setNavigationOnClickListener((v) -> onBackPressed());

    if (brandingUtils.showVoWiFiSwitch())
    {
      // Don't show the back button when the VoWiFi switch is shown
      mToolbar.setNavigationIcon(null);
    }
  }

  @Override
  public void onDestroy()
  {
    broadcastReceiver.unregister(this);
    super.onDestroy();
  }

  /**
   ***********************************************************************************************
   * Gets the meeting interface, then finishes if the meeting has ended
   * or refreshes the UI otherwise.
   * @see com.cysadex.common.frontend.LoggedInActivity#onServiceConnected(android.content.ComponentName,
   *                                                                         android.os.IBinder)
   **********************************************************************************************
   */
  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    log.d("onServiceConnected");

    super.onServiceConnected(className, service);
    meetingInterface = ((LocalBinderInterface)service).getMeetingInterface();

    // If the meeting is already over when the service connects, the screen closes instead of
    // showing the form.
    if (!meetingInterface.isInMeeting(mMeetingId))
    {
      log.i("Finishing activity since meeting has ended onServiceConnected");
      setResult(Activity.RESULT_FIRST_USER);
      finish();
    }
    else
    {
      // Otherwise the form is filled from the meeting's existing dial-out, if there is one, so
      // reopening the screen shows a call already under way.
      refreshUI(meetingInterface.getDialOut(mMeetingId));
    }
  }

  /**
   * A null dial-out leaves the form and buttons untouched. Setting the text fires mTextWatcher, so
   * the dial-out button's enabled state follows the restored values.
   */
  private void refreshUI(DialOut dialOut)
  {
    if (dialOut != null)
    {
      // Stop the number field taking focus while its text is set
      mNumberField.setFocusable(false);
      mNumberField.setText(dialOut.getNumber());
      // Focus is restored straight away, but refreshUI(DialOutState) then sets focusability from
      // the state, so the field stays locked while the dial-out is in progress.
      mNumberField.setFocusable(true);
      mDisplayNameField.setText(dialOut.getDisplayName());
      refreshUI(dialOut.getState());
    }
  }

  /**
   * The status label is updated, the cancel button and the fields are adjusted for specific
   * states, and then state.isInProgress() decides input locking and which button shows.
   */
  private void refreshUI(DialOutState state)
  {
    String statusText = state.getStatusText(this);
    int statusTextColour = state.getStatusTextColor(this);

    // A null status text keeps the previous label, colour and bold typeface.
    if (statusText != null)
    {
      mStatusText.setText(statusText);
      mStatusText.setTextColor(statusTextColour);
      mStatusText.setTypeface(mStatusText.getTypeface(), Typeface.BOLD);
    }

    if (DialOutState.IN_PROGRESS.equals(state))
    {
      mCancelButton.setEnabled(true);
    }
    else if (DialOutState.CANCELLING.equals(state))
    {
      // Disabling cancel during CANCELLING stops a second cancel request being sent for the same
      // dial-out.
      mCancelButton.setEnabled(false);
    }
    else if (DialOutState.SUCCESS.equals(state))
    {
      // Clearing both fields also runs mTextWatcher, which disables dial-out until a new number
      // and name are entered.
      mNumberField.setText(null);
      mDisplayNameField.setText(null);
    }

    // Ensure no changes, and hide the keyboard while it's in progress
    boolean isInProgress = state.isInProgress();

    mNumberField.setFocusable(!isInProgress);
    mNumberField.setFocusableInTouchMode(!isInProgress);
    mNumberField.setEnabled(!isInProgress);
    mDisplayNameField.setFocusable(!isInProgress);
    mDisplayNameField.setFocusableInTouchMode(!isInProgress);
    mDisplayNameField.setEnabled(!isInProgress);
    mContactPicker.setEnabled(!isInProgress);

    // Exactly one button is visible: dial-out when not in progress, cancel while in progress. The
    // Done-key handler checks this visibility too.
    mDialOutButton.setVisibility(isInProgress ? View.GONE : View.VISIBLE);
    mCancelButton.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
  }

  private void setUpAutoComplete()
  {
    log.d("setUpAutoComplete");
    final PhoneNumberAutoCompleteAdapter adapter = new PhoneNumberAutoCompleteAdapter(this);
    mNumberField.setAdapter(adapter);
    // A tapped suggestion becomes an SMS recipient and then follows the same path as a contact
    // chosen in the chooser.
    mNumberField.setOnItemClickListener((parent, view, position, id) ->
    {
      String name = adapter.getNameAtPosition(position);
      String number = adapter.getNumberAtPosition(position);
      IMRecipient participant = IMRecipient.fromSms(name, number, phoneNumbers);
      onRecipientSelected(participant);
    });
  }

  /**
   **********************************************************************************************
   * Handles the result of Contacts picker.
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   *********************************************************************************************
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // On RESULT_OK the reply's number and name extras become a recipient, exactly as an
    // autocomplete pick does.
    if ((requestCode == REQUEST_CODE_PICK_IM_CONTACTS) && (resultCode == RESULT_OK))
    {
      log.user("Changed IM contact choices: ", data);
      String number = data.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNumber");
      String name = data.getStringExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.ContactNameKey");
      onRecipientSelected(IMRecipient.fromSms(name, number, phoneNumbers));
    }
  }

  private void onRecipientSelected(IMRecipient recipient)
  {
    log.user("Selected participant from list: ", recipient);
    // The fields receive the recipient's display forms, formatted through phoneNumbers. Focus
    // moves to the name field for editing.
    String number = recipient.getAddressForDisplay(phoneNumbers);
    String name = recipient.getNameForDisplay(phoneNumbers);
    mNumberField.setText(number);
    mDisplayNameField.setText(name);
    mDisplayNameField.requestFocus();
  }

  /**
   * Opens ChooseContactNumberActivity, whose reply is handled in onActivityResult.
   */
  public void onContactPickerClicked(View v)
  {
    log.user("Contact picker clicked");
    Intent intent = new Intent(this, ChooseContactNumberActivity.class);
    startActivityForResult(intent, REQUEST_CODE_PICK_IM_CONTACTS);
  }


  /**
   * Sends the fields' text as typed. The UI is not changed here; it changes only through
   * refreshUI, on service connection and on dial-out state broadcasts.
   */
  public void onDialOutClicked(View v)
  {
    log.user("Dial-out clicked");
    AnalyticsAgent.logEvent("Inviting participants to Meeting",
                            "From", "Dial out");

    meetingInterface.dialOut(mMeetingId,
                             IMRecipient.forDialout(mDisplayNameField.getText().toString(),
                                                    mNumberField.getText().toString(),
                                                    phoneNumbers));
  }

  public void onCancelClicked(View v)
  {
    log.user("Cancel clicked");
    // No UI change happens here either. Cancel is disabled only once a CANCELLING state reaches
    // refreshUI.
    meetingInterface.cancelDialOut(mMeetingId);
  }

  /**
   ***************************************************************************************
   * Responsible for decision-making around buttons
   **************************************************************************************
   */
  private final TextWatcher mTextWatcher = new TextWatcher()
  {
    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      boolean buttonEnabled =
        mNumberField.getText().length() > 0 &&
        mDisplayNameField.getText().length() > 0 &&
        Pattern.matches(REGEX_VALID_DIAL_OUT_NUMBER, mNumberField.getText().toString());

      mDialOutButton.setEnabled(buttonEnabled);
    }
  };
}

// vim: tabstop=2 shiftwidth=2 expandtab softtabstop=2
