package com.cysadex.im.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reasons why a chat recipient is invalid, each with the title and messages used to warn the
 * user and a priority used to pick which warning to show.
 */
public enum InvalidRecipientReason {
  /**
   * The contact has no phone number.
   **/
  NO_PHONE_NUMBER(R.string.integrated_chat_add_participant_no_phone_number_title, 
                  R.string.integrated_chat_add_participant_no_phone_number_message,
                  0),
  
  /**
   * Participant has already been selected. Do not select a participant more than once
   **/
  RECIPIENT_ALREADY_SELECTED(R.string.integrated_chat_add_participant_one_chat_address_only_title,
                             R.string.integrated_chat_add_participant_one_chat_address_only_message,
                             R.string.integrated_chat_add_multi_participants_one_chat_address_only_message,
                             0),

  /**
   * The participant has no chat address.
   */
  NO_CHAT_ADDRESS(R.string.integrated_chat_add_participant_no_chat_address_title,
                  R.string.integrated_chat_add_participant_no_chat_address_message,
                  0),

  /**
   * The participant has neither a chat address nor a phone number.
   */
  NO_CHAT_ADDRESS_OR_NUMBER(R.string.integrated_chat_add_participant_no_chat_address_or_phone_title,
                   R.string.integrated_chat_add_participant_no_chat_address_or_phone_message, 0),

  /**
   * The contact invited to a meeting is offline.
   */
  MEETING_CONTACT_OFFLINE(R.string.meeting_invite_offline_contact, 2),

  /**
   * Indicates that a contact group which was tried to be selected, contains no
   * contacts which can be selected as recipients
   **/
    GROUP_CONTACT_EMPTY(R.string.group_contact_empty_dialog_title,
      R.string.group_contact_empty_dialog_message,
      1),

  /**
   * A second SMS recipient is not valid.
   */
  INVALID_PHONE_NUMBER(R.string.invalid_integrated_chat_second_sms_recipient_title,
                       R.string.invalid_integrated_chat_second_sms_recipient_message,
                       R.string.invalid_integrated_chat_multi_sms_recipients_message,
                       0),

  /**
   * The first IM recipient of a conversation is not valid.
   */
  INVALID_FIRST_IM_RECIPIENT(R.string.invalid_integrated_chat_first_recipient_title,
                           R.string.invalid_integrated_chat_first_recipient_message,
                           R.string.invalid_integrated_chat_multi_recipients_message,
                           0),

  /**
   * A second IM recipient is not valid.
   */
  INVALID_SECOND_IM_RECIPIENT(R.string.invalid_integrated_chat_second_im_recipient_title,
                            R.string.invalid_integrated_chat_second_im_recipient_message,
                            R.string.invalid_integrated_chat_group_im_recipients_message,
                            0),

  /**
   * Indicates that a chat participant is not a valid IM address
   */
  INVALID_ADDRESS(R.string.invalid_im_address_title, 
                  R.string.invalid_im_address_message, 
                  R.string.invalid_im_multi_addresses_message,
                  0),
  
  /**
   * Indicates that a chat participant is not a valid IM number.
   */
  INVALID_NUMBER(R.string.invalid_im_number_title, 
                 R.string.invalid_im_number_message,
                 R.string.invalid_im_multi_numbers_message,
                 0),

  /**
   * A participant cannot be added to a meeting because there is no matching contact.
   */
  MEETING_NO_MATCHING_CONTACT(R.string.meeting_invalid_address_title,
                              R.string.meeting_invalid_address_body,
                              R.string.meeting_invalid_multi_addresses_message,
                              0);

  private static final Logger log = new Logger(InvalidRecipientReason.class);

  /**
   * Message shown for a single invalid recipient.
   */
  private int singularMessageId;

  /**
   * This is used when more than one recipient is invalid. The two-id constructor makes it equal to
   * the singular message.
   */
  private int pluralMessageId;

  private final int titleId;

  /**
   * There is an implied priority for these options. The lower the value of the priority
   * the higher the priority
   */
  private final int priority;

  InvalidRecipientReason(int titleId,
                         int singularMessageId,
                         int pluralMessageId,
                         int priority) {
    this.titleId = titleId;
    this.singularMessageId = singularMessageId;
    this.pluralMessageId = pluralMessageId;
    this.priority = priority;
  }

  InvalidRecipientReason(int titleId, int singularMessageId, int priority) {
    this.titleId = titleId;
    this.singularMessageId = singularMessageId;
    this.pluralMessageId = singularMessageId;
    this.priority = priority;
  }

  /**
   * With only a title, both message ids stay 0, and showWarning treats that as "show a toast with
   * the title".
   */
  InvalidRecipientReason(int titleId, int priority) {
    this.titleId = titleId;
    this.priority = priority;
  }

  private int getTitleId() {
    return titleId;
  }

  private int getMessageId(boolean plural) {
    return plural ? pluralMessageId : singularMessageId;
  }

  private int getPriority() {
    return priority;
  }

  /**
   * From a list of warning messages, display the one with the highest priority.
   */
  public static void showWarning(final FragmentActivity activity,
                                 List<InvalidRecipientReason> messages) {
    log.user("Checked incompatible contact, reasons: ", messages);

    // Sorting happens in place, so the caller's list must be mutable and is reordered. An empty
    // list throws on get(0). Example: [MEETING_CONTACT_OFFLINE (2), GROUP_CONTACT_EMPTY (1),
    // NO_CHAT_ADDRESS (0)] shows NO_CHAT_ADDRESS. Ties keep their original order because the sort
    // is stable.
    Collections.sort(messages, sComparator);
    messages.get(0).showWarning(activity);
  }

  /**
   * Creates a dialog containing the resource id error message from this invalid 
   * recipient reason.
   */
  public void showWarning(FragmentActivity activity) {
    // Pass a 'null' recipient.
    showWarning(activity, (List<IMRecipient>) null, null);
  }

  /**
   * Creates a dialog containing the resource id error message from this invalid
   * recipient reason, and the recipient who was invalid.
   */
  public void showWarning(FragmentActivity activity,
                          IMRecipient invalidRecipient,
                          PhoneNumbers phoneNumbers) {
    // Wrapping the recipient in a one-element list sends it down the list path and selects the
    // singular message.
    showWarning(activity, Collections.singletonList(invalidRecipient), phoneNumbers);
  }

  /**
   * Creates a dialog containing the resource id error message from this invalid
   * recipient reason, and the recipients who were invalid.
   */
  public void showWarning(FragmentActivity activity,
                          List<IMRecipient> invalidRecipients,
                          PhoneNumbers phoneNumbers) {
    // When the activity is missing or ending, nothing is shown and the warning is only logged.
    if ((activity == null) || activity.isDestroyed() || activity.isFinishing()) {
      log.w("Unable to show toast/dialog for " + this.toString() +
                " since activity is null.");
      return;
    }

    log.i("Showing toast/dialog for " + this.toString() +
              " in activity " + activity.getLocalClassName());

    // If we don't have a message ID, we only have a title.  In this case, we show a toast.
    // If we have a title ID and a message ID, we show a dialog box.
    if (getMessageId((invalidRecipients != null) && (invalidRecipients.size() > 1)) == 0) {
      new ToastDisplayer(activity).showToast(getTitleId(), Toast.LENGTH_SHORT);
    } else {
      // The plural message is used only for more than one recipient. A null list counts as
      // singular.
      InvalidRecipientDialogFragment.newInstance(this,
                                                 invalidRecipients,
                                                 phoneNumbers)
        .show(activity.getSupportFragmentManager(), "dialog");
    }
  }

  private static final Comparator<InvalidRecipientReason> sComparator =
    new Comparator<InvalidRecipientReason>() {
      @Override
      public int compare(InvalidRecipientReason lhs, InvalidRecipientReason rhs) {
        // Subtraction is safe here because all priorities are small (0 to 2). A lower value sorts
        // first.
        return lhs.getPriority() - rhs.getPriority();
      }
    };

  /**
   * All dialog state travels in the arguments bundle so the fragment manager can recreate the
   * dialog.
   */
  public static class InvalidRecipientDialogFragment extends MaxDialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_RECIPIENT = "recipient";

    public static InvalidRecipientDialogFragment newInstance(InvalidRecipientReason reason,
                                                             List<IMRecipient> invalidRecipients,
                                                             PhoneNumbers phoneNumbers) {
      log.d("newInstance");

      Bundle args = new Bundle();
      args.putInt(ARG_TITLE, reason.getTitleId());
      // This follows the same plural rule as showWarning, so the toast and dialog choice and the
      // message agree.
      args.putInt(ARG_MESSAGE,
                  reason.getMessageId((invalidRecipients != null) &&
                                          (invalidRecipients.size() > 1)));

      // Show all of the invalid recipients in a comma-separated list (changed to an "and" for
      // the last recipient).  Take the display address for each recipient, join them using a
      // comma, and finally replace the last comma with ' and'.
      List<String> invalidRecipientAddresses = new ArrayList<>();

      // With a null list, ARG_RECIPIENT is never set.
      if (invalidRecipients != null) {
        for (IMRecipient invalidRecipient : invalidRecipients) {
          invalidRecipientAddresses.add(invalidRecipient.getAddressForDisplay(phoneNumbers));
        }

        StringBuilder invalidRecipientsBuilder =
          new StringBuilder(TextUtils.join(", ", invalidRecipientAddresses));
        // Example: ["a", "b", "c"] joins to "a, b, c" and becomes "a, b and c". A single address
        // has no comma and is left unchanged.
        if (invalidRecipientsBuilder.toString().contains(",")) {
          int lastComma = invalidRecipientsBuilder.lastIndexOf(",");
          invalidRecipientsBuilder.replace(lastComma, lastComma + 1, " and");
        }
        args.putString(ARG_RECIPIENT,
                       invalidRecipientsBuilder.toString());
      }

      InvalidRecipientDialogFragment fragment = new InvalidRecipientDialogFragment();
      fragment.setArguments(args);

      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The dialog built by super is discarded. Only the AlertDialog below is used.
      super.onCreateDialog(savedInstanceState);

      return new AlertDialog.Builder(getActivity())
        .setTitle(getString(getArguments().getInt(ARG_TITLE)))
        .setMessage(getString(getArguments().getInt(ARG_MESSAGE),
          getArguments().getString(ARG_RECIPIENT)))
        .setNeutralButton(android.R.string.ok, (dialog, whichButton) -> {
            log.user("Clicked OK after invalid chat address popup");
            dialog.dismiss();
          })
        .create();
    }
  }
}
