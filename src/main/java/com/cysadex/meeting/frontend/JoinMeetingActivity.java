/*
 * Lets the user join a meeting, taking the meeting ID from the launching Intent or from typed
 * input, along with a display name. The activity binds to AppService in onResume and unbinds in
 * onPause. Once bound, it gets the meeting interface and helper from the binder, fills in the
 * display name and re-evaluates the join button. A join starts AppService with a JOIN_NEW_MEETING
 * action and a ResultReceiver; a successful result finishes the activity, and any result clears
 * the joining state. The button's enabled state is recomputed through updateJoinButton whenever
 * text, binding or joining state changes.
 */
package com.cysadex.meeting.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.EnhancedActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingError;
import com.cysadex.meeting.MeetingHandler;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.meeting.MeetingUtils;
import com.cysadex.network.NetworkRepository;

import org.koin.java.KoinJavaComponent;

/**
 * The activity allowing the user to enter the meeting ID of a meeting they
 * wish to join.
 */ 

public class JoinMeetingActivity extends EnhancedActivity implements TextWatcher
{
    final static Logger log = new Logger(JoinMeetingActivity.class);

    /**
     * Set in onCreate from MailboxId.loggedIn(); it decides whether the name entry is editable and
     * whether getName reads the helper or the entry.
     */
    private boolean mUserLoggedOut;

    private EditText mParticipantEntry;
    EditText mMeetingIdEntry;

    private Button mJoinButton;

    /**
     * True only between onServiceConnected and onServiceDisconnected; canJoinMeeting requires it,
     * so the button stays disabled until binding completes.
     */
    private boolean serviceBound = false;
    private MeetingInterface meetingInterface;
    private MeetingHelper meetingHelper;
    private Toolbar toolbar;

    final ToastDisplayer toaster = new ToastDisplayer(this);

    /**
     * Set before a join is started and cleared in the result receiver, so canJoinMeeting refuses a
     * second join while one is pending.
     */
    boolean mJoiningMeeting = false; // whether we are trying to join this meeting

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        log.i("onCreate: ", getIntent());
        super.onCreate(savedInstanceState);
        
        // Hides the keyboard only on a fresh start; a recreated activity with saved state keeps
        // the system's input mode.
        if (savedInstanceState == null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.setContentView(R.layout.join_meeting);

        // Get the meetingId from the Intent. If there isn't one, we'll prompt
        // the user for the meeting they'd like to join.
        Intent intent = getIntent();
        String meetingID = MeetingUtils.getMeetingIdFromIntent(intent);
        
        // A null or empty ID shows the editable entry and URL hint; otherwise a read-only display
        // and title are shown, e.g. an Intent carrying "12345" hides the entry and displays 12345.
        boolean askForMeetingID = (meetingID == null) || (meetingID.length() <= 0);

        mMeetingIdEntry = findViewById(R.id.meeting_id_entry);
        mParticipantEntry = findViewById(R.id.participant_name_entry);
        mJoinButton = findViewById(R.id.join_meeting_button);
        toolbar = findViewById(R.id.join_meeting_toolbar);

        setupToolbar();
        // The ID is copied into the entry even when it is hidden, because joinMeeting and
        // canJoinMeeting read the ID only from mMeetingIdEntry.
        mMeetingIdEntry.setText(meetingID);
        mMeetingIdEntry.setVisibility(askForMeetingID ? View.VISIBLE : View.GONE);

        TextView meetingIdDisplay = findViewById(R.id.meeting_id_display);
        meetingIdDisplay.setVisibility(askForMeetingID ? View.GONE : View.VISIBLE);
        meetingIdDisplay.setText(meetingID);

        mParticipantEntry.addTextChangedListener(this);
        mMeetingIdEntry.addTextChangedListener(this);
        // At this point the service is not yet bound, so the button starts disabled.
        updateJoinButton();
        
        mParticipantEntry.setOnEditorActionListener((v, actionId, event) -> {
            log.user("Editor action pressed on participant entry: ", actionId);
            // On the Done key, join the meeting if we have everything we need.
            if ((actionId == EditorInfo.IME_ACTION_DONE) && canJoinMeeting()) {
                joinMeeting("Done pressed on keyboard");
                return true;
            }
            return false;
        });
        
        mUserLoggedOut = !MailboxId.loggedIn();

        // The display name can only be edited if we're not logged in.
        mParticipantEntry.setVisibility(View.VISIBLE);
        // The entry stays visible but accepts input only when the user is logged out.
        mParticipantEntry.setClickable(mUserLoggedOut);
        mParticipantEntry.setFocusable(mUserLoggedOut);

        findViewById(R.id.meeting_id_title).setVisibility(askForMeetingID ? View.GONE : View.VISIBLE);
        findViewById(R.id.meeting_url_hint).setVisibility(askForMeetingID ? View.VISIBLE : View.GONE);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.join_meeting_activity_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        toolbar.bringToFront();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        storeDisplayName();
        // Pairs with the bind in onResume, so each resume binds afresh and each pause releases it.
        unbindService(appServiceConnection);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        log.i("onNewIntent: ", intent, " getIntent: ", getIntent());
    }

    @Override
    public void onResume()
    {
        log.i("onResume: ", getIntent());
        super.onResume();
        // Bind to AppService so that we can get the meeting interface.
        Intent serviceIntent = new Intent(this, AppService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives
        // asynchronously.
        bindService(serviceIntent, appServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection appServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get the meeting interface and helper from the bound service.
            LocalBinderInterface localBinder = (LocalBinderInterface) binder;
            meetingInterface = localBinder.getMeetingInterface();
            meetingHelper = new MeetingHelper(JoinMeetingActivity.this, localBinder);

            log.i("onServiceConnected: ", className, ", ", binder, ", got interface ", meetingInterface);
            serviceBound = true;
            // Replaces whatever is in the name entry with the helper's display name on every
            // connection.
            mParticipantEntry.setText(meetingHelper.getDisplayName());
            updateJoinButton();
        }
        // Called when service is disconnected.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            log.i("onServiceDisconnected: ", className);
            // With these cleared, onJoinClicked shows an error toast and canJoinMeeting returns
            // false.
            meetingInterface = null;
            serviceBound = false;
            meetingHelper = null;
        }
    };

    private void storeDisplayName()
    {
        // Saves the entry text whether or not the user is logged in.
        Constants.putString("accession meeting display name", mParticipantEntry.getText().toString());
    }

    public void onJoinClicked(View view)
    {
        // Both a missing meeting interface and a lost network connection show the same
        // MEETING_PROCESSOR_IS_NULL toast.
        if (meetingInterface != null && KoinJavaComponent.get(NetworkRepository.class).isConnected()) {
            joinMeeting("Join clicked");
        } else {
            MeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(this);
        }
    }

    public void joinMeeting(String actionDescription)
    {
        // When the helper reports and shows an in-call toast, the join stops before the name is
        // stored.
        if ((meetingHelper != null) && (meetingHelper.maybeShowInCallToast())) {
            return;
        }

        storeDisplayName();

        final String meetingIdString = mMeetingIdEntry.getText().toString();
        final String name = getName();

        log.user(actionDescription, " - starting Meeting: ", meetingIdString, " Name: ", name);

        // If already in this meeting, the service is asked to return to it instead of joining
        // again.
        if ((meetingInterface != null) && meetingInterface.isInMeeting(meetingIdString)) {
            // Already in this meeting, so return to it and finish this activity.
            log.i("Asked to join a meeting we are already in. Return to it.");
            Intent serviceIntent = new Intent(this, AppService.class)
                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.RETURN_TO_MEETING");
            startService(serviceIntent);
            finish();
        } else {
            // Marks the join as pending and disables the button before the possibly asynchronous
            // leave-and-join step.
            mJoiningMeeting = true;
            updateJoinButton();
            // The callback builds the JOIN_NEW_MEETING request carrying the ID, name and a
            // receiver for the outcome.
            MeetingUtils.leaveMeetingToJoinNewIfRequired(this, meetingInterface,
                    () -> {
                        Intent serviceIntent = new Intent(JoinMeetingActivity.this, AppService.class)
                                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.JOIN_NEW_MEETING")
                                .putExtra("meeting id", meetingIdString)
                                .putExtra("participant name", name)
                                .putExtra("receiver", new ResultReceiver(new Handler()){
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData){
                                        // The result code is used as an ordinal of
                                        // MeetingHandler.Result, so the sender must pass a value
                                        // within that enum's range.
                                        MeetingHandler.Result ret = MeetingHandler.Result.values()[resultCode];
                                        log.i("Got join result ", ret);

                                        // Success closes the activity; FAILURE_NO_PROCESSOR shows
                                        // a network error toast; other failures show nothing here.
                                        if (ret.isSuccess()) {
                                            finish();
                                        } else if (MeetingHandler.Result.FAILURE_NO_PROCESSOR == ret) {
                                            toaster.showToast(R.string.ERROR_NETWORK_ERROR, Toast.LENGTH_LONG);
                                        }

                                        // Show the keyboard again after a short delay.
                                        mMeetingIdEntry.postDelayed(() -> showKeyboardOnCurrentFocus(), 150);

                                        // Clearing the flag lets the user retry, since
                                        // canJoinMeeting checks it.
                                        mJoiningMeeting = false;
                                        updateJoinButton();
                                    }
                                });
                        startService(serviceIntent);
                    });
        }
              
       // Runs after either branch; in the join branch mJoiningMeeting is already true, so the
       // button stays disabled.
       updateJoinButton();
    }

    final void showKeyboardOnCurrentFocus() {
        View view = getCurrentFocus();
        // Does nothing when no view holds focus.
        if (view != null) InputMethod.showSoftInput(JoinMeetingActivity.this, view);
    }

    /**
     *  Returns the name to use when joining the meeting.
     */
    private String getName()
    {
        String displayName;
        // meetingHelper is set together with meetingInterface in onServiceConnected, so a non-null
        // interface means the helper is available here.
        if (!mUserLoggedOut && meetingInterface != null)
        {
            displayName = meetingHelper.getDisplayName();
        }
        else
        {
            // Logged-out users, or an unbound service, fall back to the typed name.
            displayName = mParticipantEntry.getText().toString();
        }
        return displayName;
    }

    /**
     *  Indicates whether we have everything we need to join a meeting. This requires having an
     *  ID and a participant name, and not already trying to join a meeting.
     */
    private boolean canJoinMeeting()
    {
        String displayName = getName();

        // For example, bound with name "Ann", ID "123" and no pending join gives true; an empty ID
        // or empty name gives false.
        return serviceBound &&
                (displayName != null) && (displayName.length() > 0) &&
                (mMeetingIdEntry.getText().length() > 0) && !mJoiningMeeting;
    }

    /**
     *  Enables the join button if we can join a meeting, and disables it if not.
     */
    final void updateJoinButton()
    {
        mJoinButton.setEnabled(canJoinMeeting());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Every edit in either the name or the ID field re-evaluates the button.
        updateJoinButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) { }
}
