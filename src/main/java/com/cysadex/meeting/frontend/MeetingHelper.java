package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.launcher.frontend.LauncherActivity;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingError;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.meeting.MeetingUtils;
import com.cysadex.meeting.ScheduledMeetingInterface;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.AccountException;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.koin.java.KoinJavaComponent;

/**
 * Helper class to unify the frontend logic for starting a new invite activity from contacts,
 * recent contacts or the dial pad.
 */
public class MeetingHelper
{
    private static final Logger log = new Logger(MeetingHelper.class);

    private final Activity context;
    private final ToastDisplayer toastDisplayer;
    private final TelephonyManager telephonyManager;
    private final LocalBinderInterface binder;
    private final AccountManagementInterface accountInterface;
    /**
     * The branding utilities are resolved from Koin when the helper is created, not on each use.
     */
    private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    public MeetingHelper(Activity context, LocalBinderInterface binder)
    {
        this.context = context;
        toastDisplayer = new ToastDisplayer(context);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.binder = binder;
        // The account interface is fetched once at construction and reused by every check in this
        // helper.
        accountInterface = binder.getAccountInterface();
    }

    /**
     * Starts an InviteMeetingParticipantsActivity with the given preselected participants.
     *
     * @param recipients The participants to prefill the activity with.
     * @param tab The tab to open the activity on.
     */
    private void startInviteActivity(ArrayList<IMRecipient> recipients, int tab)
    {
        log.d("Firing Intent to InviteMeetingParticipantsActivity");
        Intent intent = new Intent(context, InviteMeetingParticipantsActivity.class);
        intent.putExtra("meeting invite tab", tab);
        // With null recipients the extra is left out entirely, so the receiving activity sees no
        // list at all rather than an empty one.
        if (recipients != null)
        {
            intent.putParcelableArrayListExtra("meeting invitees", recipients);
        }
        context.startActivity(intent);
    }

    /**
     * Creates a meeting invite with no participants.
     */
    public void createMeetingInvite()
    {
        log.d("Checking whether to show invite activity");
        MeetingInterface meetingInterface = binder.getMeetingInterface();
        // The checks short-circuit, and each one shows its own toast or dialog when it returns
        // true, so at most one message appears. The order decides which one wins: an active call
        // hides the locked-meeting and chat-offline prompts.
        if (!maybeShowInCallToast() && !maybeShowMeetingLockedPopup() && !maybeShowChatAccountOfflinePopup())
        {
            // A missing meeting interface and a lack of network both produce the same
            // MEETING_PROCESSOR_IS_NULL toast.
            if (meetingInterface != null && KoinJavaComponent.get(NetworkRepository.class).isConnected())
            {
                // The analytics event name depends on whether a meeting is already running at the
                // moment the invite starts.
                String event = (meetingInterface.isInMeeting()) ? "Adding Participant to Meeting" : "User Created new Meeting";
                AnalyticsAgent.logEvent(event, "From", "Scratch");

                startInviteActivity(null, 1);
            }
            else
            {
                MeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(context);
            }
        }
    }

    /**
     * Creates a meeting invite with the given person or group chat as the first participant.
     *
     * @param recipientAddress The JID of the person to invite
     * @param recipientChatAddress The address at which the person to invite can be contacted by IM
     * @param source The source of the creation request, for analytics
     */
    public void createMeetingInvite(String recipientAddress, String recipientChatAddress, String source)
    {
        log.d("Checking whether to show invite activity");
        MeetingInterface meetingInterface = binder.getMeetingInterface();
        if (!maybeShowInCallToast() && !maybeShowMeetingLockedPopup() && !maybeShowChatAccountOfflinePopup())
        {
            if (meetingInterface != null && KoinJavaComponent.get(NetworkRepository.class).isConnected())
            {
                log.d("Checking whether to invite " + recipientChatAddress);
                // Group chat room IDs skip the empty-address and presence checks and only go
                // through the left-group check. One-to-one addresses are checked for an empty
                // value before presence, so an empty address never reaches the presence lookup.
                // The first branch whose helper returns true has already shown its dialog, so the
                // invite activity is not started.
                if (!GroupChatManager.isGroupChatRoomId(recipientChatAddress) &&
                    maybeShowNoChatAddressPopup(recipientChatAddress))
                {
                    // no-op, method call will produce popup.
                }
                else if (!GroupChatManager.isGroupChatRoomId(recipientChatAddress) &&
                         maybeShowOfflineContactPopup(recipientAddress, recipientChatAddress))
                {
                    // no-op, method call will produce popup.
                }
                else if (GroupChatManager.isGroupChatRoomId(recipientChatAddress) &&
                         maybeShowLeftGroupChatPopup(recipientChatAddress))
                {
                    // no-op, method call will produce popup.
                }
                else
                {
                    log.d("Inviting by IM");
                    String event = (meetingInterface.isInMeeting()) ? "Adding Participant to Meeting" : "User Created new Meeting";
                    AnalyticsAgent.logEvent(event, "From", source);
                    ArrayList<IMRecipient> recipients = new ArrayList<>();
                    recipients.add(IMRecipient.fromJid(recipientAddress, recipientChatAddress));
                    startInviteActivity(recipients, 1);
                }
            }
            else
            {
                MeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(context);
            }
        }
    }

    /**
     * Creates a meeting invite with the given group contact.
     *
     * @param groupContactId The ID of the GroupContact to invite
     */
    public void createMeetingInviteFromGroupContact(long groupContactId)
    {
        // The group contact is looked up before any guard runs, so the lookup happens even when a
        // toast or popup then stops the invite.
        String displayName = GroupContactManager.getGroupContact(context, groupContactId).displayName;

        MeetingInterface meetingInterface = binder.getMeetingInterface();
        if (!maybeShowInCallToast() && !maybeShowMeetingLockedPopup() && !maybeShowChatAccountOfflinePopup())
        {
            if (meetingInterface != null && KoinJavaComponent.get(NetworkRepository.class).isConnected())
            {
                String event = (meetingInterface.isInMeeting()) ? "Adding Participant to Meeting" : "User Created new Meeting";
                AnalyticsAgent.logEvent(event, "From", "Group Contact");
                ArrayList<IMRecipient> recipients = new ArrayList<>();
                recipients.add(IMRecipient.fromGroupContact(
                    displayName, groupContactId));

                startInviteActivity(recipients, 1);
            }
            else
            {
                MeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(context);
            }
        }
    }

    /**
     * Checks whether chat is allowed but the user is not signed in to it. If so, this will show a popup
     * warning that their invite won't be sent, and prompting them to share the meeting URL instead.
     *
     * @return true if the popup was shown
     */
    private boolean maybeShowChatAccountOfflinePopup()
    {
        // An AccountException is handed to its own handler and treated as "no popup", so the
        // invite flow carries on instead of stopping here.
        boolean shouldShowPopup;
        try {
            shouldShowPopup = accountInterface.isIMAllowed() && !IMHelper.isEnabledAndSignedIn();
        } catch (AccountException e) {
            e.handle(context);
            shouldShowPopup = false;
        }

        if (shouldShowPopup)
        {
            log.d("Chat account offline, asking user to invite by URL");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.meeting_no_chat_connection_title)
                .setMessage(context.getString(R.string.meeting_no_chat_connection_body, brandingUtils.getName()))
                .setOnCancelListener((dialog) ->
                    log.user("Dismissed Share Meeting URL dialog via back button"))
                .setPositiveButton(R.string.global_Continue, (dialog, which) -> {
                    log.user("Selected Share Meeting URL");
                    // Share-by-URL paths open tab 2 with an empty but non-null list, so the
                    // invitees extra is present but holds no entries.
                    startInviteActivity(new ArrayList<>(), 2);
                });
            // The sign-into-chat button is offered only when the "signed out" constant is set.
            // Otherwise the dialog has just Continue and back-button dismissal.
            if (Constants.getBoolean("signed out", false)) {
                alertBuilder.setNegativeButton(R.string.meeting_sign_into_chat, (dialog, which) -> {
                    log.user("Selected Sign into Chat");
                    context.startActivity(LauncherActivity.getTabIntent(context, TabEnum.CHAT));
                });
            }

            alertBuilder.create().show();
        }

        return shouldShowPopup;
    }

    /**
     * Checks whether the meeting is locked, and if so shows a dialog asking whether to return to it or not.
     *
     * @return true if the dialog is shown, false otherwise.
     */
    public boolean maybeShowMeetingLockedPopup()
    {
        MeetingInterface meetingInterface = binder.getMeetingInterface();
        // The interface fetched here is captured by the positive-button lambda, so "return to
        // meeting" acts on the instance that was seen to be locked.
        boolean shouldShowPopup = (meetingInterface != null) && meetingInterface.isCurrentMeetingLocked();

        if (shouldShowPopup)
        {
            log.d("The current meeting is locked, showing popup");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.meeting_locked_title)
                .setMessage(R.string.meeting_locked_body)
                .setNegativeButton(R.string.global_Cancel,
                                   (dialog, which) -> log.user("Dismissed dialog"))
                .setPositiveButton(R.string.return_to_meeting, (dialog, which) -> {
                    log.user("Chooses to return to meeting");
                    meetingInterface.returnToMeeting();
                });

            alertBuilder.create().show();
        }

        return shouldShowPopup;
    }

    /**
     * Checks whether the provided chat address is null or blank, and if so prompts the user to share the
     * meeting URL instead.
     *
     * @return true if the dialog is shown, false otherwise.
     */
    private boolean maybeShowNoChatAddressPopup(String recipientChatAddress)
    {
        boolean shouldShowPopup = Strings.isEmpty(recipientChatAddress);

        if (shouldShowPopup)
        {
            log.d("No chat address, asking user to invite by URL");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.meeting_no_im_address_title)
                .setMessage(context.getString(R.string.meeting_no_im_address_body, brandingUtils.getName()))
                .setOnCancelListener((dialog) ->
                    log.user("Dismissed Share Meeting URL dialog via back button"))
                .setPositiveButton(R.string.global_Continue, (dialog, which) -> {
                    log.user("Selected Share Meeting URL");
                    startInviteActivity(new ArrayList<>(), 2);
                });

            alertBuilder.create().show();
        }

        return shouldShowPopup;
    }

    /**
     * Checks whether the user is in a call, and if so shows a Toast explaining why they can't start one.
     *
     * @return true if the Toast is shown, false otherwise.
     */
    public boolean maybeShowInCallToast()
    {
        // Any state other than idle counts as a native call, so both ringing and off-hook block.
        boolean nativeCallIsActive = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        boolean appCallIsActive = PJSUA.isActiveCall();
        boolean shouldShowToast = nativeCallIsActive || appCallIsActive;

        MeetingInterface meetingInterface = binder.getMeetingInterface();
        // This replaces the earlier result. With native voice, an active native call that is the
        // current meeting no longer blocks, but an app call always does.
        if (meetingInterface != null && accountInterface.isNativeVoiceEnabled())
        {
            // With native voice enabled, a call is only blocking if:
            //     - A native call is active, and is not the current meeting.
            //     - An app call is active.
            shouldShowToast = (nativeCallIsActive && !meetingInterface.isCurrentMeeting()) || appCallIsActive;
        }
        if (shouldShowToast)
        {
            log.d("User is in call. Native call: " + nativeCallIsActive + "; App call: " + appCallIsActive);

            toastDisplayer.showToast(R.string.meeting_in_call_error, Toast.LENGTH_LONG);
        }

        return shouldShowToast;
    }

    /**
     * Checks whether the provided one to one contact is online, and if it is not, shows the user a dialog
     * saying that there is no guarantee the invite will be seen, and asking if they want to continue
     * anyway.
     *
     * @param contactAddress The JID of the contact to check.
     * @param contactChatAddress The chat address of the contact to check.
     *
     * @return true if the dialog is shown (i.e. the contact is offline).
     */
    private boolean maybeShowOfflineContactPopup(String contactAddress, final String contactChatAddress)
    {
        LocalizedPresence userPresence = IMUtils.getPresence(
            context, contactChatAddress);
        // A missing presence is treated as offline, so contacts with no known presence get the
        // popup.
        boolean contactIsOffline = userPresence == null || !userPresence.isOnline;

        if (contactIsOffline)
        {
            log.d("User is offline.");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.meeting_offline_contact_dialog_title, contactAddress))
                .setMessage(context.getString(R.string.meeting_offline_contact_dialog_body, brandingUtils.getName()))
                .setOnCancelListener((dialog) ->
                    log.user("Dismissed Share Meeting URL dialog via back button"))
                .setPositiveButton(R.string.global_Continue, (dialog, which) -> {
                    log.user("Selected Share Meeting URL");
                    startInviteActivity(new ArrayList<>(), 2);
                });

            alertBuilder.create().show();
        }

        return contactIsOffline;
    }

    /**
     * Checks whether the provided group chat is inactive, and if it is, shows the user a dialog
     * saying that this group chat doesn't exist anymore.
     *
     * @param groupChatAddress The address of the group chat to check.
     *
     * @return true if the dialog is shown (i.e. the group chat is inactive).
     */
    private boolean maybeShowLeftGroupChatPopup(String groupChatAddress)
    {
        boolean dialogShown = !GroupChatManager.isGroupChatActive(context, groupChatAddress);
        if (dialogShown)
        {
            log.d("Showing left group chat dialog");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.meeting_left_group_chat_dialog_title))
                .setMessage(context.getString(R.string.meeting_left_group_chat_dialog_body))
                .setOnCancelListener((dialog) ->
                    log.user("Dismissed Share Meeting URL dialog via back button"))
                .setPositiveButton(R.string.global_Continue, (dialog, which) -> {
                    log.user("Selected Share Meeting URL");
                    // This dialog opens the invite activity on tab 1 with an empty invitee list.
                    startInviteActivity(new ArrayList<>(), 1);
                });

            alertBuilder.create().show();
        }

        return dialogShown;
    }

    /**
     * Checks whether we are currently in a meeting, and if so shows a Toast to that effect.
     *
     * @return true if the Toast is shown, false otherwise.
     */
    private boolean maybeShowMeetingInProgressToast()
    {
        MeetingInterface meetingInterface = binder.getMeetingInterface();
        boolean meetingInProgress = meetingInterface != null && meetingInterface.isInMeeting();

        if (meetingInProgress)
        {
            log.d("The current meeting is in progress, showing toast");
            toastDisplayer.showToast(R.string.meeting_error_meeting_in_progress, Toast.LENGTH_LONG);
        }
        return meetingInProgress;
    }

    /**
     * Return whether meeting and IM capabilities are allowed for the account. Returns false if there
     * is no account interface.
     */
    public boolean areMeetingAndIMAllowed()
    {
        // Returns false both when there is no account interface and when reading either capability
        // throws.
        if (accountInterface != null)
        {
            try
            {
                return accountInterface.isMeetingAllowed() &&
                       accountInterface.isIMAllowed();
            }
            catch (AccountException e)
            {
                e.handle(context);
            }
        }
        return false;
    }

    /**
     * Launches an activity to show the user's scheduled meetings to edit.
     */
    void startScheduledMeetingsListActivity()
    {
        MeetingInterface meetingInterface = binder.getMeetingInterface();
        if (meetingInterface != null && KoinJavaComponent.get(NetworkRepository.class).isConnected())
        {
            // The failure toast is posted with runOnUiThread, so this code does not assume the
            // callback arrives on the UI thread.
            meetingInterface.getScheduledMeetings(new MeetingInterface.ScheduledMeetingsCallback()
            {
                @Override
                public void onSuccess(ArrayList<ScheduledMeetingInterface> scheduledMeetings)
                {
                    Intent intent = new Intent(context, ScheduledMeetingsListActivity.class)
                        .putParcelableArrayListExtra("scheduled meetings", scheduledMeetings);
                    context.startActivity(intent);
                }

                @Override
                public void onFailure(MeetingError error)
                {
                    log.e("Failed to get meetings list: ", error);
                    // We have encountered an error trying to get the scheduled meetings
                    // Let the user know
                    context.runOnUiThread(() -> error.displayToast(context));
                }
            });
        }
        else
        {
            MeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(context);
        }
    }

    /**
     * Join a scheduled meeting, this takes a meeting id of a scheduled meeting
     * and triggers the meeting to start on this phone.
     *
     * @param meetingId Scheduled meeting id of the meeting to start.
     */
    void joinScheduledMeeting(final String meetingId)
    {
        // The meeting-in-progress check runs first and short-circuits, so the in-call toast is
        // never shown on top of it. The analytics event is logged before the connectivity check,
        // so it is recorded even when the join then fails with a toast.
        if (!maybeShowMeetingInProgressToast() &&
            !maybeShowInCallToast())
        {
            AnalyticsAgent.logEvent("User Joined Meeting", "From", "Upcoming Meetings");

            MeetingInterface meetingInterface = binder.getMeetingInterface();
            if (meetingInterface != null && KoinJavaComponent.get(NetworkRepository.class).isConnected())
            {
                // The meeting ID is passed through unchanged; starting the meeting is left to the
                // meeting interface.
                meetingInterface.joinScheduledMeeting(meetingId);
            }
            else
            {
                MeetingError.MEETING_PROCESSOR_IS_NULL.displayToast(context);
            }
        }
    }

    /**
     * Get the Meeting URL for meetingId, and copy it to the clipboard.
     *
     * @param meetingId The ID of the meeting to copy the URL for.
     */
    void copyToClipboard(String meetingId)
    {
        AnalyticsAgent.logEvent("Inviting participants to Meeting", "From", "Copy URL");
        // Copying is done by starting the clipboard activity with the invite URL as the "text to
        // copy" extra.
        Intent intent = getCopyToClipboardIntent(meetingId);
        context.startActivity(intent);
    }

    /**
     * Get the Meeting URL for meetingId, and send an email with it.
     *
     * @param meetingId The ID of the meeting to share the URL for.
     */
    void sendInviteEmail(String meetingId)
    {
        AnalyticsAgent.logEvent("Inviting participants to Meeting", "From", "Email");
        Intent intent = getEmailIntent(meetingId);
        // The email intent is wrapped in a chooser, so the user picks the mail app every time.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)));
    }

    /**
     * Shows a chooser with the available actions for the meeting, which is one of:
     * - Add to Calendar
     * - Share via email
     * - Copy URL to clipboard
     *
     * @param scheduledMeeting The meeting to show the chooser for.
     * @param isSupportedOnCalendar If the meeting is supported to be added to the calendar.
     */
    void showChooser(ScheduledMeetingInterface scheduledMeeting, boolean isSupportedOnCalendar)
    {
        Intent popupMenuIntent = Intent.createChooser(
            getEmailIntent(scheduledMeeting),
            context.getString(R.string.scheduled_meetings_context_menu_invite));

        List<LabeledIntent> intentList = new ArrayList<>();
        if (isSupportedOnCalendar) {
            // Add available share intents that can handle a calendar event.
            PackageManager packageManager = context.getPackageManager();
            Intent calendarIntent = getCalendarEventIntent(scheduledMeeting);
            List<ResolveInfo> availableActivities =
                    packageManager.queryIntentActivities(calendarIntent, 0);
            for(ResolveInfo resolveInfo : availableActivities){
                // Each calendar handler gets its own explicit-component copy of the intent, so
                // picking it in the chooser launches that exact activity. When nothing resolves
                // the calendar intent, no calendar entries are added.
                Intent labeledIntent = new Intent(calendarIntent)
                        .setComponent(new ComponentName(
                                resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name));
                intentList.add(new LabeledIntent(
                        labeledIntent,
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.loadLabel(packageManager),
                        resolveInfo.icon));
            }
        }

        // Add copy to clipboard option.
        Intent internalIntent = getCopyToClipboardIntent(scheduledMeeting.getId());
        // Label and icon are passed as resource IDs, which LabeledIntent resolves against the
        // given package name rather than loading here. This entry is always added, so the chooser
        // offers at least this option even with no calendar apps.
        intentList.add(new LabeledIntent(
            internalIntent,
            context.getPackageName(),
            R.string.meeting_copy_url_button,
            R.drawable.ic_content_copy_black_24dp));

        // Add the intent list to the chooser.
        LabeledIntent[] extraLabeledIntents = intentList.toArray(
            new LabeledIntent[intentList.size()]);
        // These extra entries are shown alongside the handlers that match the base email intent.
        popupMenuIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraLabeledIntents);

        context.startActivity(popupMenuIntent);
    }

    /**
     * Create an email intent to send to share the meeting invitation.
     *
     * @param meetingId The ID of the meeting to share.
     */
    private Intent getEmailIntent(String meetingId)
    {
        // The meeting name comes from branding and is used in both the subject and the body.
        log.i("Creating email intent for meeting: ", meetingId);
        String meetingName = brandingUtils.getMeetingName();
        String subject = context.getString(R.string.meeting_email_subject, meetingName);
        String inviteUrl = getInviteUrl(meetingId);
        String displayName = getDisplayName();

        // Add some text to the body of the email explaining what to do.
        String body;
        if (displayName != null)
        {
            // The named-host template takes the display name and then the meeting name. The
            // unnamed variant takes only the meeting name.
            body = String.format(context.getString(R.string.meeting_email_body_instant_named_host), displayName, meetingName);
        }
        else
        {
            body = String.format(context.getString(R.string.meeting_email_body_instant_unnamed_host), meetingName);
        }

        // Add the meeting URL.
        body += context.getString(R.string.meeting_email_body_url_without_password, inviteUrl);

        // Add phone numbers to dial in if available
        String formattedPhoneNumbers = getDialInNumbersString();
        if (!Strings.isEmpty(formattedPhoneNumbers))
        {
            // The format arguments are the joined dial-in numbers followed by the formatted
            // meeting ID, in that order.
            body += String.format(context.getString(R.string.meeting_email_body_phone),
                                  formattedPhoneNumbers, MeetingUtils.formatMeetingId(meetingId));
        }

        return getEmailIntent(subject, body);
    }

    /**
     * Create an email intent to send to share the scheduled meeting invitation.
     *
     * @param scheduledMeeting The scheduled meeting to share.
     */
    private Intent getEmailIntent(ScheduledMeetingInterface scheduledMeeting)
    {
        // The subject is the meeting topic, unlike instant meetings, whose subject is built from
        // the branded meeting name.
        log.i("Creating email intent for scheduled meeting: ", scheduledMeeting.getId());
        String subject = scheduledMeeting.getTopic();
        String body = createEmailBody(scheduledMeeting);
        return getEmailIntent(subject, body);
    }

    private String createEmailBody(ScheduledMeetingInterface scheduledMeeting)
    {
        String displayName = getDisplayName();
        String meetingName = brandingUtils.getMeetingName();

        String body;
        if (displayName != null)
        {
            body = context.getString(R.string.meeting_email_body_scheduled_named_host, displayName, meetingName);
        }
        else
        {
            body = context.getString(R.string.meeting_email_body_scheduled_unnamed_host, meetingName);
        }

        // Add the meeting start time and description.
        if (!scheduledMeeting.isRecurring())
        {
            // A non-recurring meeting's start time is shown in the meeting's own time zone, not
            // the device's. Recurring meetings get no date or time in the body.
            String meetingDateString = TimeUtils.formatDateTime(
                context,
                TimeZone.getTimeZone(scheduledMeeting.getTimeZoneId()),
                scheduledMeeting.getStartTime(),
                true);

            body += context.getString(R.string.meeting_email_body_scheduled_details_not_recurring,
                                      scheduledMeeting.getTopic(),
                                      meetingDateString);
        }
        else
        {
            body += context.getString(R.string.meeting_email_body_scheduled_details_recurring,
                                      scheduledMeeting.getTopic());
        }

        String password = scheduledMeeting.getPassword();
        // A null or empty password produces the URL-only text. Otherwise the password goes into
        // the same paragraph as the URL.
        if (Strings.isEmpty(password))
        {
            // Add the link if there is no password.
            body += context.getString(R.string.meeting_email_body_url_without_password,
                                      getInviteUrl(scheduledMeeting.getId()));
        }
        else
        {
            // Add the link and password.
            body += context.getString(R.string.meeting_email_body_url_with_password,
                                      getInviteUrl(scheduledMeeting.getId()), password);
        }

        // Add the phone number to dial in if there is one.
        String formattedPhoneNumbers = getDialInNumbersString();
        if (!Strings.isEmpty(formattedPhoneNumbers))
        {
            body += String.format(context.getString(R.string.meeting_email_body_phone),
                                  formattedPhoneNumbers, MeetingUtils.formatMeetingId(scheduledMeeting.getId()));
        }

        return body;
    }

    private String getDialInNumbersString()
    {
        String formattedPhoneNumbers = "";
        String separator = "";
        // Empty entries are skipped, and the separator only becomes non-empty after the first
        // number is added. For example, with numbers "111", "" and "222" and a separator resource
        // of "or", the result is "111 or 222". With no usable numbers it returns "", and callers
        // then leave out the phone section.
        for (String dialInNumber : brandingUtils.getDialInNumbers())
        {
            if (Strings.isEmpty(dialInNumber))
            {
                continue;
            }
            formattedPhoneNumbers += separator + dialInNumber;
            separator = " " + context.getString(R.string.meeting_email_phones_separator) + " ";
        }

        return formattedPhoneNumbers;
    }

    /**
     * Create an email intent to send to share the meeting invitation.
     *
     * @param subject The subject of the email.
     * @param body The body of the email.
     */
    private Intent getEmailIntent(String subject, String body)
    {
        // ACTION_SENDTO with a mailto URI and an empty address limits matches to email apps and
        // leaves the recipient for the user to fill in.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Create a calendar intent to send to add a calendar event,
     * the meeting is used to populate the intent.
     *
     * @param scheduledMeeting The scheduled meeting to add to the calendar.
     */
    private Intent getCalendarEventIntent(ScheduledMeetingInterface scheduledMeeting)
    {
        return new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, scheduledMeeting.getTopic())
            .putExtra(CalendarContract.Events.EVENT_LOCATION, getInviteUrl(scheduledMeeting.getId()))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, scheduledMeeting.getStartTime())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduledMeeting.getEndTime())
            .putExtra(CalendarContract.Events.DESCRIPTION, createEmailBody(scheduledMeeting));
    }

    /**
     * Create a copy to clipboard intent to send to copy the meeting url to the clipboard,
     * the meeting invite url is used to populate the intent.
     *
     * @param meetingId The ID of the meeting to copy.
     */
    private Intent getCopyToClipboardIntent(String meetingId)
    {
        return new Intent(context, CopyToClipboardActivity.class)
            .putExtra("text to copy", getInviteUrl(meetingId));
    }

    /**
     * @return Display name for logged in user.
     */
    String getDisplayName() {
        // The display name falls back in order: the account display name, then the formatted
        // mailbox number, then the configured constant. The first two steps need an account
        // interface.
        String userDisplayName = accountInterface != null ?
                                 accountInterface.getDisplayName() : null;
        if (userDisplayName == null && accountInterface != null)
        {
            // if display name is null, display mailbox number instead
            PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
            userDisplayName = phoneNumbers.formatNumberToDisplay(
                accountInterface.getMailboxNumber());
        }

        if (userDisplayName == null)
        {
            userDisplayName = Constants.getString("accession meeting display name");
        }

        return userDisplayName;
    }

    /**
     * Convenience method for getting the invite URL for the provided meeting.
     *
     * @param meetingId The ID of the meeting.
     * @return The meeting URL.
     */
    private String getInviteUrl(String meetingId)
    {
        // The base is joined directly to "j/" and the ID, so any separator before "j/" has to come
        // from getVanityUrl(). For example, a base of "B/" and ID "123" give "B/j/123".
        return (MeetingUtils.getVanityUrl() + "j/" + meetingId);
    }

}
