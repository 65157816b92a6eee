/*
 * Lets the user start a new meeting or add people to one already running, choosing invitees from
 * IM contacts or sharing a link. Almost nothing here works until the bound service connects. At
 * that point onServiceConnected takes the meeting interface, builds the pages through createTabs,
 * and then does one of three things: adopts the current meeting, restores a saved one, or requests
 * a new meeting whose ID arrives later through onSuccess or onFailure. mMeetingID and mInMeeting
 * are shared state read by the button, the toolbar title and the link page. Pressing the button
 * sends the invites and closes the screen, and a broadcast or child result reporting that the
 * meeting ended also closes it.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.JidDisplayResult;
import com.cysadex.im.frontend.IMChooserParent;
import com.cysadex.im.frontend.IMContactsHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.IMViewParticipantsActivity;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingCallback;
import com.cysadex.meeting.MeetingError;
import com.cysadex.meeting.MeetingInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingStatus;

public class InviteMeetingParticipantsActivity extends LoggedInActivity
        implements IMChooserParent, MeetingCallback
{
    private static final Logger log = new Logger(InviteMeetingParticipantsActivity.class);

    /**
     * Key for the stored recipient list that createTabs falls back to and startMeeting removes
     * once invites are sent; it has the same text as SAVED_RECIPIENTS, but that one is only a
     * bundle key.
     */
    private static final String PREF_RECIPIENTS = "meetingInvitees";
    private static final String SAVED_MEETING_ID = "meetingId";
    private static final String SAVED_RECIPIENTS = "meetingInvitees";
    private static final String SAVED_TAB_INDEX = "tabIndex";
    private static final String SAVED_IN_MEETING = "inMeeting";

    /**
     * True when inviting into a meeting already under way rather than creating one; it picks the
     * toolbar title and button wording, and whether Back asks for confirmation.
     */
    private boolean mInMeeting;
    /**
     * Values read from saved state in onCreate and held until onServiceConnected decides whether
     * the saved meeting can be reused.
     */
    private boolean mSavedInMeeting;
    private InviteByUrlFragment mInviteByUrlFragment;
    private InviteByIMFragment mInviteByIMFragment;
    private Button mInviteButton;
    /**
     * Kept so createTabs, which runs only after the service connects, can still read the saved
     * recipients and page index.
     */
    private Bundle mSavedInstanceState;
    /**
     * Null until the service supplies an ID, and cleared again by finish and on disconnect.
     */
    private String mMeetingID;
    private String mSavedMeetingId;

    private MeetingHelper meetingHelper;
    private MeetingInterface meetingInterface;
    private IMLogoutReceiver imLogoutReceiver;
    /**
     * Recipients returned by the picker; when set, createTabs prefers them over saved state, the
     * intent and the stored list.
     */
    private ArrayList<IMRecipient> mRecipientsFromContactPicker;
    private Toolbar toolbar;

    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    private InviteMeetingPagerAdapter pagerAdapter;
    @BindView(R.id.meetings_screen_tabs)
    TabLayout tabLayout;
    @BindView(R.id.meetings_screen_view_pager)
    MeetingInviteViewPager viewPager;

    /**
     * Closes the screen when a meeting the user is already in goes idle; while a new meeting is
     * still being set up mInMeeting is false, so an idle state is ignored.
     */
    private final MaxBroadcastReceiver meetingStateReceiver =
            new MaxBroadcastReceiver("com.cysadex.cp.Cable_Bahamas_Ltd_5126.meeting.action.MEETING_STATE_CHANGE")
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MeetingStatus newState = (MeetingStatus)
                    intent.getSerializableExtra("meeting state");

            // If meeting has ended while in foreground finish activity
            if (mInMeeting && (newState == MeetingStatus.MEETING_STATUS_IDLE))
            {
                InviteMeetingParticipantsActivity.log.i("Finishing activity since meeting has ended onReceive");
                InviteMeetingParticipantsActivity.this.finish();
            }
        }
    };

    /**
     * Static result code used to indicate the meeting has ended.
     */
    static final int RESULT_MEETING_HAS_ENDED = Activity.RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mSavedInstanceState = savedInstanceState;
        if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.intent.action.MeetingInvite".equals(getIntent().getAction()))
        {
            AnalyticsAgent.logEvent("Adding Participant to Meeting",
                    "From",
                    "Accession Meeting Client");
        }

        // Captured here but applied only in onServiceConnected, where the service can confirm
        // whether the saved meeting is still live.
        if (savedInstanceState != null)
        {
            mSavedMeetingId = savedInstanceState.getString(SAVED_MEETING_ID);
            mSavedInMeeting = savedInstanceState.getBoolean(SAVED_IN_MEETING);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_meeting_participants);

        ButterKnife.bind(this);

        toolbar = findViewById(R.id.activity_create_meeting_toolbar);
        setupToolbar();
        mInviteButton = findViewById(R.id.invite_button);
        mInviteButton.setOnClickListener((View v) -> onInviteToMeetingClicked());
        // Has no effect yet, because updateUI acts only once the meeting interface is set; the
        // button and title keep their layout defaults until the service connects.
        updateUI();

        imLogoutReceiver = new IMLogoutReceiver(this);
        imLogoutReceiver.register();

        // Both receivers registered here are undone in onDestroy.
        meetingStateReceiver.register(this);
    }

    /**
     * Notify the InviteByUrlFragment that the meeting is created if it exists.
     */
    public void maybeNotifyInviteByUrlFragment()
    {
        log.d("maybeNotifyInviteByUrlFragment");

        if ((mInviteByUrlFragment != null) && (mMeetingID != null))
        {
            mInviteByUrlFragment.onMeetingCreated(mMeetingID, mInMeeting);
        }
    }

    @Override
    public void onBackPressed()
    {
        log.user("Clicked 'Back'");

        // Warn user before abandoning a meeting that has not been started yet.
        if (!mInMeeting)
        {
            new AlertDialog.Builder(this)
                .setTitle(R.string.meeting_warn_user_destroy_meeting_title)
                .setMessage(R.string.meeting_warn_user_destroy_meeting_body)
                .setPositiveButton(R.string.meeting_warn_user_destroy_meeting_positive_button,
                                   (DialogInterface dialog, int which) -> {
                            // Confirming cancels the pending meeting if the service is connected
                            // and clears the typed addresses before leaving; dismissing the dialog
                            // keeps the screen open.
                            log.user("Cancel meeting ", mMeetingID,
                                     " with processor ", meetingInterface);
                            if (meetingInterface != null)
                            {
                                meetingInterface.cancelMeeting(mMeetingID);
                            }
                            if (mInviteByIMFragment != null)
                            {
                                mInviteByIMFragment.clearAddressesWrapper();
                            }

                            super.onBackPressed();
                })
                .create()
                .show();
        }
        else
        {
            InputMethod.hideSoftInput(this);
            super.onBackPressed();
        }
    }

    @Override
    public void onViewContactPressed(IMRecipient recipient)
    {
        log.user("view contact pressed: ", recipient);

        if (recipient.isGroupContact())
        {
            GroupContactHelper groupContactHelper = new GroupContactHelper(this);
            groupContactHelper.startViewGroupContactActivity(recipient.getContactId(), true);
        }
        else
        {
            String address = recipient.getAddress();
            if (GroupChatManager.isGroupChatRoomId(address))
            {
                startActivity(new Intent(this, IMViewParticipantsActivity.class)
                        .putExtra("conversation id", address)
                        .putExtra("read only", true));
            }
            else
            {
                IMContactsHelper.viewContact(this,
                                             new JidDisplayResult(recipient.getNameForDisplay(phoneNumbers),
                                                                  address,
                                                                  recipient.getContactId()),
                                             true, false, false);
            }
        }
    }

    @Override
    public void onAddContactPressed(String userIntroString)
    {
        // We never want to invoke 'Add Contact' if we're trying to add a recipient in this activity
        log.e("onAddContactPressed should never get called");
    }

    /**
     * With an IM page present, a click either starts the meeting with the recipients from
     * unpackRecipients or, when useCurrentContactTextWrapper returns false, just moves to the
     * first page; without that page the meeting starts with no invitees.
     */
    private void onInviteToMeetingClicked()
    {
        log.user("Invite to meeting pressed");

        if (meetingHelper == null)
        {
            // Might not be bound to the Service yet
            return;
        }

        if (meetingHelper.maybeShowInCallToast())
        {
            // Can't start new meeting if in a call
            return;
        }

        if (mInviteByIMFragment != null)
        {
            if (mInviteByIMFragment.useCurrentContactTextWrapper())
            {
                // Need both a meeting ID and the meeting interface before inviting anyone.
                if ((mMeetingID == null) || (meetingInterface == null))
                {
                    // Reached when the click comes before onSuccess supplies the ID; the user can
                    // press again once it arrives.
                    new ToastDisplayer(this).showToast(R.string.please_wait, Toast.LENGTH_SHORT);
                    return;
                }

                GroupContactHelper groupContactHelper = new GroupContactHelper(this);
                Set<IMRecipient> recipients = groupContactHelper.unpackRecipients(mInviteByIMFragment.getRecipients());
                // An empty set alone does not stop the meeting, only together with
                // checkForOfflineRecipients returning true; with no recipients and that check
                // false, the meeting starts with nobody invited.
                if (recipients.isEmpty() && mInviteByIMFragment.checkForOfflineRecipients())
                {
                    // No usable recipients and some are offline, so don't start the meeting.
                    return;
                }

                startMeeting(recipients);
            }
            else
            {
                // Otherwise, switch to the IM contacts tab.
                viewPager.setCurrentItem(0);
            }
        }
        else
        {
            // We do not require 'invitees' in this case.
            startMeeting();
        }
    }

    private void setupToolbar()
    {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.create_meeting);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * Starts the new meeting, or returns to the current one, without inviting anyone.
     */
    void startMeeting()
    {
        startMeeting(Collections.emptySet());
    }

    /**
     * Order matters: invites are sent first, then the page's addresses and the stored recipient
     * list are cleared so they are not offered again, and finally the screen closes; the
     * 'starting' text is shown only for a new meeting.
     */
    void startMeeting(Set<IMRecipient> recipients)
    {
        if (meetingHelper == null)
        {
            // Might not be bound to the Service yet
            return;
        }

        if (meetingHelper.maybeShowMeetingLockedPopup())
        {
            // Can't join meeting because meeting is locked
            return;
        }

        log.d("Got meeting ID: " + mMeetingID + ", recipients: " + recipients + ", in meeting: " + mInMeeting);

        // Show that the meeting is starting and stop further presses
        if (!mInMeeting)
        {
            mInviteButton.setText(getString(R.string.starting_meeting));
            mInviteButton.setEnabled(false);
        }

        meetingInterface.inviteParticipants(mMeetingID, recipients);
        if (mInviteByIMFragment != null)
        {
            mInviteByIMFragment.clearAddressesWrapper();
        }
        Constants.remove(PREF_RECIPIENTS);

        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes the button count and title, which may have changed while another screen was in
        // front.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves exactly what onCreate and createTabs read back: the meeting ID and flag, the page
        // shown, and the IM recipients as a parcelable list.
        savedInstanceState.putString(SAVED_MEETING_ID, mMeetingID);
        savedInstanceState.putBoolean(SAVED_IN_MEETING, mInMeeting);
        savedInstanceState.putInt(SAVED_TAB_INDEX, viewPager.getCurrentItem());
        if (mInviteByIMFragment != null)
        {
            savedInstanceState.putParcelableArrayList(SAVED_RECIPIENTS,
                                                      new ArrayList<>(mInviteByIMFragment.getRecipients()));
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        if (imLogoutReceiver != null)
        {
            imLogoutReceiver.unregister();
        }

        meetingStateReceiver.unregister(this);

        super.onDestroy();
    }

    @Override
    public void finish()
    {
        mMeetingID = null;
        super.finish();
    }

    @Override
    public void onServiceConnected(ComponentName comp, IBinder service)
    {
        super.onServiceConnected(comp, service);

        LocalBinderInterface lbi = (LocalBinderInterface) service;

        meetingInterface = lbi.getMeetingInterface();
        meetingHelper = new MeetingHelper(this, lbi);

        // Pages are built before the meeting branch so the fragments already exist for the
        // updateUI and link notification at the end.
        createTabs();

        // Exactly one branch runs: no interface fails the screen; a current meeting is joined with
        // its ID; a saved ID is reused; otherwise a new meeting is requested and mMeetingID stays
        // null here until onSuccess.
        if (meetingInterface == null)
        {
            log.e("No meeting interface on ", service);
            onFailure(MeetingError.UNKNOWN);
        }
        else if (meetingInterface.isCurrentMeeting())
        {
            log.i("User has chosen to invite contacts to ongoing meeting.");
            mInMeeting = true;
            mMeetingID = meetingInterface.getCurrentMeetingId();
            if (mMeetingID == null)
            {
                log.i("Finishing activity since meeting interface has returned null meeting ID");
                this.finish();
            }
        }
        else if (mSavedMeetingId != null)
        {
            log.i("Restoring activity after previously being unexpectedly ended.");
            mInMeeting = mSavedInMeeting;
            mMeetingID = mSavedMeetingId;
            // For example, if the state was saved while in a meeting that has since ended,
            // isInMeeting returns false and the screen closes; a saved meeting that had not
            // started is restored without this check.
            if (mInMeeting && !meetingInterface.isInMeeting(mMeetingID))
            {
                log.i("Finishing activity since meeting has ended onServiceConnected");
                this.finish();
            }
        }
        else
        {
            log.i("Scheduling a new meeting.");
            // Passes this activity as the callback, so the result comes back through onSuccess or
            // onFailure.
            meetingInterface.createMeeting(this);
        }
        updateUI();

        // Enabled here only when the ID is already known; for a new meeting, onSuccess enables the
        // button instead.
        if (mMeetingID != null)
        {
            mInviteButton.setEnabled(true);
        }

        log.i("Got meeting ID:", mMeetingID);

        maybeNotifyInviteByUrlFragment();
    }

    private void createTabs()
    {
        if ((meetingHelper == null) || !meetingHelper.areMeetingAndIMAllowed())
        {
            //This Means that either one, or both of the Meetings and the
            //Instant Messaging features are not available. Either way, we
            //don't support the tab view in this case. We only support the
            //'Invite Others' mode. Therefore, we don't need a tab view.
            pagerAdapter = new InviteMeetingPagerAdapter(getSupportFragmentManager(), this);
            mInviteByUrlFragment = new InviteByUrlFragment();
            mInviteByIMFragment = new InviteByIMFragment();
            pagerAdapter.addItem(mInviteByUrlFragment);
            pagerAdapter.addItem(mInviteByIMFragment);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            InputMethod.hideSoftInput(this);
            // Keep the keyboard hidden in "Invite Others" mode
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            viewPager.setPagingEnabled(false);

            tabLayout.removeTabAt(0);
        }
        else
        {
            boolean imAllowed = IMHelper.isEnabledAndSignedIn();

            // If we have got chosen recipients that are pending from the picker then use these.
            // Otherwise, use any from the saved state or the intent. Failing that, use
            // whatever is in the preferences.
            ArrayList<IMRecipient> recipients = mRecipientsFromContactPicker;
            // Example: after a rotation with no picker result, the saved list is used even if it
            // is null and the intent is not consulted; a null at that point falls back to the
            // stored list only when IM is usable.
            if (recipients == null)
            {
                if (mSavedInstanceState != null)
                {
                    recipients = mSavedInstanceState.getParcelableArrayList(SAVED_RECIPIENTS);
                }
                else
                {
                    recipients = getIntent().getParcelableArrayListExtra("meeting invitees");
                }
            }
            if (recipients == null && imAllowed)
            {
                recipients = IMHelper.getRecipientsFromSharedPrefs(PREF_RECIPIENTS);
            }

            // Guarded so a repeat call keeps the existing pages; the recipients chosen above then
            // go unused.
            if (pagerAdapter == null)
            {
                pagerAdapter = new InviteMeetingPagerAdapter(getSupportFragmentManager(), this);
                InviteByIMFragment fragment = new InviteByIMFragment();
                fragment.useTheseRecipients(recipients);
                pagerAdapter.addItem(fragment);
                pagerAdapter.addItem(new InviteByUrlFragment());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
                // The fragment references are read back from the adapter by position: IM page at
                // 0, link page at 1.
                mInviteByIMFragment = ((InviteByIMFragment) pagerAdapter.getItem(0));
                mInviteByUrlFragment = ((InviteByUrlFragment) pagerAdapter.getItem(1));

                setTabLayoutListener();
            }

            log.i("Checking which tab to display");
            // Without IM the link page (item 1) is always shown.
            if (!imAllowed)
            {
                viewPager.setCurrentItem(1);
            }
            else
            {
                if (mSavedInstanceState != null)
                {
                    //We have restored state. We are whichever tab we were before.
                    int activeTab = mSavedInstanceState.getInt(SAVED_TAB_INDEX);
                    viewPager.setCurrentItem(activeTab);
                }
                else
                {
                    //An invite tab value of 1 (the default) makes 'Invite IM Contacts'
                    //the active tab. Otherwise we make 'Invite Others' the active tab.
                    int tab = getIntent().getIntExtra("meeting invite tab", 1);
                    // For example, an extra of 2, or any value other than 1, selects item 1, the
                    // link page.
                    viewPager.setCurrentItem(tab == 1 ? 0 : 1);
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked before the request code, so any child screen that reports the meeting has ended
        // closes this one.
        if (RESULT_MEETING_HAS_ENDED == resultCode)
        {
            // The meeting we were trying to invite people to has ended, so we cannot
            // continue.
            log.i("Finishing activity since meeting has ended onActivityResult");
            this.finish();
        }
        else if (101 == requestCode &&
                 Activity.RESULT_OK == resultCode)
        {
            // Also kept in the field so that a later createTabs picks the picker's list over saved
            // state.
            mRecipientsFromContactPicker = data.getParcelableArrayListExtra("recipients");
            // There is no 'recipients changed' listener on the inviteByImFragment so need to call this directly to
            // update UI
            if (mInviteByIMFragment != null)
            {
                mInviteByIMFragment.useTheseRecipients(mRecipientsFromContactPicker);
            }
        }
    }

    /**
     * Skipped entirely while no meeting interface is connected.
     */
    private void updateUI()
    {
        log.d("updateUI");
        if (meetingInterface != null)
        {
            if (mInviteByIMFragment != null)
            {
                setActionButtonText(mInviteByIMFragment.getRecipients().size());
            }
            else
            {
                setActionButtonText(0);
            }

            // Title is dependent upon whether we are in a meeting or not
            if (mInMeeting)
            {
                toolbar.setTitle(R.string.invite_to_current_meeting);
            }
            else
            {
                toolbar.setTitle(R.string.create_meeting_activity_title);
            }
        }
    }

    /**
     * Example: in a meeting with 3 IM recipients the button shows invite_to_meeting formatted with
     * 3, and with 0 it shows return_to_meeting; outside a meeting the pair is
     * invite_and_start_meeting and start_meeting.
     */
    void setActionButtonText(int recipientCount)
    {
        if (meetingInterface != null && mInviteButton != null)
        {
            // Set the text of the button based on the number of
            // selected IM recipients.
            String buttonText;

            if (mInMeeting)
            {
                buttonText = getString(recipientCount > 0 ?
                                               R.string.invite_to_meeting :
                                               R.string.return_to_meeting,
                                           recipientCount);
            }
            else
            {
                buttonText = getString(recipientCount > 0 ?
                                               R.string.invite_and_start_meeting :
                                               R.string.start_meeting,
                                           recipientCount);
            }

            mInviteButton.setText(buttonText);
            log.d("button text: ", buttonText);
        }
    }

    @Override
    public void onSuccess(String meetingID)
    {
        log.i("Meeting ID is: ", meetingID);
        // The ID is set on the calling thread; only the view work is posted to the UI thread.
        mMeetingID = meetingID;

        // Enable the button and notify InviteByUrlFragment, if it exists, of the meeting
        runOnUiThread(() -> {
            mInviteButton.setEnabled(true);
            maybeNotifyInviteByUrlFragment();
        });
    }

    @Override
    public void onFailure(MeetingError exception)
    {
        // Also reached directly from onServiceConnected when the service offers no meeting
        // interface; the screen closes after the toast.
        log.e("Failed to get Meeting ID ", exception);
        new ToastDisplayer(this).showToast(R.string.unable_to_create_meeting, Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public void onServiceDisconnected(ComponentName comp)
    {
        // Clearing these makes the click handler and startMeeting return early through their null
        // checks until the service connects again.
        meetingInterface = null;
        mMeetingID = null;
        meetingHelper = null;
        super.onServiceDisconnected(comp);
    }

    private void setTabLayoutListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Tabs are matched by their displayed text; text that matches neither case leaves
                // the input mode unchanged.
                switch (String.valueOf(tab.getText()))
                {
                    case "Invite Others":
                        InputMethod.hideSoftInput(InviteMeetingParticipantsActivity.this);
                        // Keep the keyboard hidden on the "Invite Others" tab
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        break;
                    case "Invite IM Contacts":
                        // Show the keyboard for the contact picker and resize the window around it
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                                                     WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

}
