/*
 * Lets the user choose IM contacts to invite to a meeting inside
 * InviteMeetingParticipantsActivity, building on SelectByIMFragment's recipient list, autocomplete
 * and contact picker. Autocomplete picks are screened: empty group contacts and offline contacts
 * are refused with a warning. When the meeting is about to start, checkForOfflineRecipients splits
 * the selection by presence. If anyone is offline it shows a chooser dialog, and the dialog's
 * callback starts the meeting through the parent activity with the recipients the user kept.
 * Recipient changes update the parent's action button text with the recipient count.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.android.InputMethod;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMAddParticipantsActivity;
import com.cysadex.im.frontend.IMAutocompleteRecipientAdapter;
import com.cysadex.im.frontend.IMCannotAddContactsDialogFragment;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.im.frontend.InvalidRecipientReason;
import com.cysadex.im.frontend.SelectByIMFragment;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class InviteByIMFragment
  extends SelectByIMFragment
  implements IMCannotAddContactsDialogFragment.IMCannotAddContactsDialogFragmentListener
{
  private static final Logger log = new Logger(InviteByIMFragment.class);

  /**
   * Assigned by a cast in onAttach, so the host must be an InviteMeetingParticipantsActivity. It
   * shows the warnings, holds the action button and starts the meeting.
   */
  private InviteMeetingParticipantsActivity parentActivity;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    parentActivity = (InviteMeetingParticipantsActivity)activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Assigned before super.onCreate, so the meeting-specific key is already in place while the
    // superclass's onCreate runs.
    PREF_RECIPIENTS = "meetingInvitees";
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // The superclass's returned view is ignored, and this fragment's view comes from
    // im_new_meeting.
    return inflater.inflate(R.layout.im_new_meeting, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    log.d("onViewCreated");

    super.onViewCreated(view, savedInstanceState);

    // Choose the hint depending on whether dial-out is allowed
    BrandingUtils branding = KoinJavaComponent.get(BrandingUtils.class);
    String hintText;
    // With dial-out allowed the hint uses the wording that mentions dial-out. Both variants insert
    // the branding name.
    if (branding.isDialOutAllowed())
    {
      hintText = getString(R.string.im_invite_hint_with_dialout, branding.getName());
    } else
    {
      hintText = getString(R.string.im_invite_hint, branding.getName());
    }

    TextView onlyIMContacts = (TextView) view.findViewById(R.id.only_im_contacts);
    onlyIMContacts.setText(hintText);

    // Show the keyboard explicitly
    InputMethod.showSoftInput(this.parent, mContactsEntryView);
  }

  /**
   **********************************************************************************************
   * Set the listener of the contact picker button so that the IMAddParticipantsActivity is launched.
   * @see com.cysadex.im.frontend.SelectByIMFragment#setContactPicker(android.view.View)
   **********************************************************************************************
   */
  @Override
  protected void setContactPicker(View view)
  {
    // Opens the add-participants screen with a copy of the current recipients and the "is meeting"
    // flag, under request code 101.
    view.findViewById(R.id.pickContactButton).setOnClickListener((v) -> {

      log.user("Clicked 'Add Participants' button");
      Intent addParticipantsIntent = new Intent(parent, IMAddParticipantsActivity.class)
        .putParcelableArrayListExtra("recipients", new ArrayList<>(mRecipients))
        .putExtra("is meeting", true);
      startActivityForResult(addParticipantsIntent, 101);
    });
  }

  @Override
  protected void setUpAutoComplete()
  {
    log.d("setUpAutoComplete");

    final IMAutocompleteRecipientAdapter adapter =
      new IMAutocompleteRecipientAdapter(mActivity, true , false, true, true);
    mContactsEntryView.setAdapter(adapter);
    mContactsEntryView.setTokenizer(new SpaceTokenizer());
    // Clearing keepTrailingText first matters because the tap completes an entry. The chosen
    // participant is then screened before anything is added.
    mContactsEntryView.setOnItemClickListener((listView, selectedView, position, id) ->
    {
      IMRecipient participant = adapter.getRecipientForPosition(position);
      log.user("Select participant from suggestions: ", participant);

      // We've just moused-up from a complete entry in the list - prevent the TextWatcher from thinking
      // the user is in the middle of an entry by setting keepTrailingText to false.
      keepTrailingText = false;
      // Group members are fetched only to test for emptiness. An empty group shows
      // GROUP_CONTACT_EMPTY and adds nothing; otherwise the group itself goes to doContactLookup.
      if (participant.isGroupContact())
      {
        long groupContactId = participant.getContactId();
        List<IMRecipient> members = GroupContactManager.getGroupContactMembersAsIMRecipients(parentActivity, groupContactId);
        if (members.isEmpty())
        {
          InvalidRecipientReason.GROUP_CONTACT_EMPTY.showWarning(parentActivity);
        }
        else
        {
          doContactLookup(participant, true, false);
        }
      }
      else
      {
        LocalizedPresence presence = IMUtils.getPresence(mActivity, participant.getJid(imSystem));
        // No presence record counts as offline. An offline contact gets MEETING_CONTACT_OFFLINE
        // and is not added.
        if ((presence == null) || !presence.isOnline)
        {
          InvalidRecipientReason.MEETING_CONTACT_OFFLINE.showWarning(parentActivity);
        }
        else
        {
          // SMS recipients are added here before the lookup; other online contacts are left to
          // doContactLookup.
          if (participant.isSms())
          {
            addRecipient(participant);
          }
          doContactLookup(participant, true, false);
        }
      }

    });
  }

  /**
   ***********************************************************************************************
   * Wrapper method that exposes useCurrentContactText() to this package.
   **********************************************************************************************
   */
  protected boolean useCurrentContactTextWrapper()
  {
    log.d("useCurrentContactTextWrapper");

    return useCurrentContactText();
  }

  /**
   ***********************************************************************************************
   * Wrapper method that exposes clearAddresses() to this package.
   **********************************************************************************************
   */
  protected void clearAddressesWrapper()
  {
    clearAddresses();
  }

  /**
   ***********************************************************************************************
   * {@inheritDoc}
   * @see com.cysadex.im.frontend.SelectByIMFragment#addRecipient(com.cysadex.im.frontend.IMRecipient)
   **********************************************************************************************
   */
  @Override
  protected void addRecipient(IMRecipient recipient)
  {
    log.d("addRecipient");

    // Appends to mRecipients, then calls updateRecipients so the change takes effect.
    mRecipients.add(recipient);
    updateRecipients();
  }

  /**
   ***********************************************************************************************
   * Interrogate all the selected recipients to check that they are all online.
   * If any are offline, show a dialog listing them.
   *
   * @return true if any of the selected recipients are offline
   **********************************************************************************************
   */
  boolean checkForOfflineRecipients()
  {
    ArrayList<IMRecipient> onlineRecipients = new ArrayList<IMRecipient>();
    ArrayList<IMRecipient> offlineRecipients = new ArrayList<IMRecipient>();
    // For example, a group contact, an online contact and an offline contact give two online and
    // one offline, so the dialog is shown and true is returned.
    for (IMRecipient recipient : mRecipients)
    {
      // Group contacts and group chats have no presence, so they count as online.
      if (!recipient.isGroupContact() &&
          !GroupChatManager.isGroupChatRoomId(recipient.getAddress()))
      {
        // A missing presence counts as offline, the same rule the autocomplete applies.
        LocalizedPresence presence = IMUtils.getPresence(mActivity, recipient.getJid(imSystem));
        if ((presence != null) && presence.isOnline)
        {
          onlineRecipients.add(recipient);
        }
        else
        {
          offlineRecipients.add(recipient);
        }
      }
      else
      {
        onlineRecipients.add(recipient);
      }
    }

    // No dialog appears when everyone is online. When it does appear, the meeting is started from
    // onFinishIMCannotAddContactsChooserDialog with the user's choice.
    if (!offlineRecipients.isEmpty())
    {
      IMCannotAddContactsDialogFragment.newInstance(this,
                                                    offlineRecipients,
                                                    onlineRecipients,
                                                    true)
        .show(parentActivity.getSupportFragmentManager(), "attachment_type_chooser");
    }
    return (!offlineRecipients.isEmpty());
  }

  /**
   ***********************************************************************************************
   * Try to start the meeting after the user has dismissed the chooser dialog
   * (which asked them whether they wanted to include offline participants).
   **********************************************************************************************
   */
  @Override
  public void onFinishIMCannotAddContactsChooserDialog(IMCannotAddContactsDialogFragment dialog,
                                                       List<IMRecipient> chosenRecipients)
  {
    // Starts the meeting with the recipients the user chose in the dialog.
    parentActivity.startMeeting(new LinkedHashSet<>(chosenRecipients));
  }

  @Override
  protected void setUpAction()
  {
    log.d("setUpAction");

    // The parent's action button text follows the current recipient count.
    parentActivity.setActionButtonText(mRecipients.size());
  }

  /**
   ***********************************************************************************************
   * Only IM recipients are valid for meetings, so we don't support adding by
   * phone number (i.e., SMS)
   **********************************************************************************************
   */
  @Override
  protected boolean isSms(String address)
  {
    return false;
  }

  /**
   **********************************************************************************************
   * {@inheritDoc}
   **********************************************************************************************
   * @see com.cysadex.im.frontend.SelectByIMFragment#showBadAddressDialog(java.util.List)
   **********************************************************************************************
   */
  @Override
  protected void showBadAddressDialog(List<IMRecipient> recipients)
  {
    log.d("show bad addresses dialog");
    // The warning lists the recipients that had no matching contact, formatted with phoneNumbers.
    InvalidRecipientReason.MEETING_NO_MATCHING_CONTACT
      .showWarning(this.parentActivity, recipients, phoneNumbers);
  }
}

// vim: tabstop=2 shiftwidth=2 expandtab softtabstop=2
