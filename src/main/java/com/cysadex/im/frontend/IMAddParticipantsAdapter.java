package com.cysadex.im.frontend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.Utils;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.groupcontacts.GroupContact;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * List adapter for the add-participants screen. It binds contacts and group contacts, greys rows
 * that cannot be used in the current SMS/IM flow, and turns checkbox clicks into recipient
 * selections on mHelper.
 */
public class IMAddParticipantsAdapter extends ArrayAdapter<ContactsListData> {
    private static final Logger log = new Logger(
            IMAddParticipantsAdapter.class);
    private final Context context;
    private final LayoutInflater layoutInflater;

    private final AbstractContactImageLoader<Long> contactImageLoader;
    protected final AbstractAddParticipantsFragment mHelper;
    private final PhoneNumbers phoneNumbers;

    // The check box for picker when multiple recipients found for a contact.
    private CheckBox mCheckBoxForPicker;

    // Indicates whether participants are being chosen for a meeting.
    private final boolean mIsForMeeting;

    // Indicates whether the list is for group contacts.
    private final boolean mIsForGroupContacts;

    // Indicates whether phone numbers are included for the contacts.
    private final boolean mIncludeNumbers;

    public IMAddParticipantsAdapter(Context context, AbstractContactImageLoader<Long> contactImageLoader,
                                    AbstractAddParticipantsFragment helper, PhoneNumbers phoneNumbers,
                                    boolean includeNumbers, boolean isForMeeting,
                                    boolean isForGroupContacts) {
        super(context, 0);
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);

        this.contactImageLoader = contactImageLoader;
        mHelper = helper;
        this.phoneNumbers = phoneNumbers;
        mIncludeNumbers = includeNumbers;
        mIsForMeeting = isForMeeting;
        mIsForGroupContacts = isForGroupContacts;
    }

    /**
     * Row view holder. It also keeps the numbers and JID from the latest bind, so the checkbox
     * listener reads the data of the row it belongs to.
     */
    public static class Tag {
        protected CircleImageView mContactPicture;
        protected TextView mContactName;
        protected TextView mText;
        protected ImageView mPresenceIndicator;
        protected CheckBox mCheckBox;
        protected HashMap<String, String> mSmsNumbers;
        protected String mJid;
        protected TextView mFirstNameInitial;
        protected ImageView mImOrSmsIndicator;
        protected TextView mContactInitials;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactsListData item = getItem(position);

        Tag tag;

        if(convertView == null) {
            convertView = layoutInflater.inflate(R.layout.im_add_participants_list_item, null);
            tag = new Tag();
            tag.mContactPicture = convertView.findViewById(R.id.contactPicture);
            tag.mContactName = convertView.findViewById(R.id.contactExtension);
            tag.mText = convertView.findViewById(R.id.itemText);
            tag.mPresenceIndicator = convertView.findViewById(R.id.presenceIndicator);
            tag.mCheckBox = convertView.findViewById(R.id.selectedCheckBox);
            tag.mFirstNameInitial = convertView.findViewById(R.id.add_participants_contact_first_name_initial);
            tag.mContactInitials = convertView.findViewById(R.id.invite_participants_contact_item_initials);
            tag.mImOrSmsIndicator = convertView.findViewById(R.id.imOrSmsIndicator);
            // The checkbox carries the Tag so the click listener can reach its row's data.
            tag.mCheckBox.setTag(tag);

            setupCheckboxClickListener(tag.mCheckBox);

            convertView.setTag(tag);
        } else {
            tag = (Tag) convertView.getTag();
        }

        boolean isFirstTimeFirstNameInitialShown;
        boolean shouldGrey = false;

        if (position == 0) {
            // This is the first contact of the contacts list. So the first name initial should be
            // shown in front of this contact.
            isFirstTimeFirstNameInitialShown = true;
        } else {
            // Display names must be non-blank after trim(), or charAt(0) throws. The comparison is
            // case-sensitive, so "Ann" followed by "amy" shows an initial on both rows.
            String previousContactName = getItem(position - 1).getDisplayName();
            char previousFirstNameInitial = previousContactName.trim().charAt(0);
            char currentFirstNameInitial = getItem(position).getDisplayName().trim().charAt(0);

            if (currentFirstNameInitial == previousFirstNameInitial) {
                // The previous contact has the same first name initial, so it is not shown again.
                isFirstTimeFirstNameInitialShown = false;
            } else {
                isFirstTimeFirstNameInitialShown = true;
            }
        }

        tag.mFirstNameInitial.setText(String.valueOf(getItem(position).getDisplayName().trim().charAt(0)));
        tag.mFirstNameInitial.setVisibility(isFirstTimeFirstNameInitialShown ? View.VISIBLE : View.INVISIBLE);

        if (item.isGroupContact()) {
            this.contactImageLoader.setGroupContactImage(tag.mContactPicture);
        } else {
            this.contactImageLoader.setContactImage(item.getId(), tag.mContactPicture);
            tag.mContactInitials.setText(Utils.initialsFromName(item.getDisplayName()));

        }
        tag.mContactName.setText(item.getDisplayName());

        LocalizedPresence presence = item.getPresence();
        if (presence != null) {
            tag.mPresenceIndicator.setImageLevel(presence.level);
            tag.mText.setText(presence.status);
        }

        // With no presence, the stale text and level left on a recycled row are hidden rather than
        // cleared.
        tag.mText.setVisibility(presence != null ? View.VISIBLE : View.INVISIBLE);
        tag.mPresenceIndicator.setVisibility(presence != null ? View.VISIBLE : View.INVISIBLE);

        if (!item.isGroupContact()) {
            Uri contactLookupUri = ContactsContract.Contacts.getLookupUri(item.getId(),
                    item.getAndroidLookupKey());

            if (mIncludeNumbers) {
                // Numbers are looked up again on every bind of a non-group row.
                tag.mSmsNumbers = KoinJavaComponent.get(ContactDisplayUtils.class).getPhoneNumbersForSms(contactLookupUri);
            } else {
                // We are not interested in the phone numbers.
                tag.mSmsNumbers = new HashMap<>();
            }
            tag.mJid = item.getJid();

            // Checked state is recomputed on every bind because recycled views still hold the
            // previous row's state.
            tag.mCheckBox.setChecked(mHelper.isContactSelected(tag.mSmsNumbers, tag.mJid));
        } else {
            tag.mSmsNumbers = new HashMap<>();
            tag.mJid = null;
            tag.mCheckBox.setChecked(mHelper.isGroupContactSelected(item.getId()));
        }

        boolean disableCheckBox = false;
        String conversationId = mHelper.getConversationId();
        if (conversationId != null) {
            if (GroupChatManager.isGroupChatRoomId(conversationId)) {
                // It is a group chat. If the contact is a participant of the conversation, his or
                // her check box should be disabled to avoid being invited.
                if (tag.mJid != null) {
                    disableCheckBox = GroupChatManager.isParticipantInParticipantsTable(context, conversationId,
                            tag.mJid);
                }
            } else {
                // It is a one to one chat. If the contact is the participant of the conversation,
                // his or her check box should be disabled to avoid being invited.
                if (tag.mJid != null && tag.mJid.equals(conversationId)) {
                    // One to one IM chat.
                    disableCheckBox = true;
                } else {
                    // Might be a one to one SMS chat.
                    if (!tag.mSmsNumbers.isEmpty()) {
                        // Exact string match only. A number formatted differently from the
                        // conversation id does not disable the box.
                        for (String phoneNumber : tag.mSmsNumbers.values()) {
                            if (phoneNumber.equals(conversationId)) {
                                disableCheckBox = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Existing participants stay visible but cannot be toggled.
        tag.mCheckBox.setEnabled(!disableCheckBox);

        // Work out whether to grey out the item and/or hide the SMS/IM indicator.
        boolean hideImOrSms = true;

        if (mIsForMeeting) {
            // Supporting meetings only requires that the contact is online, not reachable via SMS
            // or IM (so we don't care that it's a group contact).
            shouldGrey = !item.isGroupContact() && (presence == null || !presence.isOnline);
        } else if (item.isGroupContact()) {
            if (!(IMHelper.isGroupChatEnabled()) || (mHelper.mIsSmsDetermined && mHelper.mIsSms)) {
                // Group contacts need group chat enabled, and cannot be used once the
                // selection is determined to be SMS.
                shouldGrey = true;
            }
        } else if (!mIsForGroupContacts && mIncludeNumbers) {
            // Worked examples. In the SMS flow, a contact with no numbers is hidden and greyed. In
            // the IM flow with group chat off, only rows already checked keep their indicator;
            // every other row is greyed.
            if (mHelper.mIsSmsDetermined) {
                // Hide the SMS/IM indicator if the contact cannot be reached by the selected flow.
                hideImOrSms = !(IMHelper.isGroupChatEnabled() || mHelper.mIsSms
                        || tag.mCheckBox.isChecked())
                        || !((mHelper.mIsSms && !tag.mSmsNumbers.isEmpty())
                                || (!mHelper.mIsSms && !Strings.isEmpty(tag.mJid)));
                if (hideImOrSms) {
                    shouldGrey = true;
                } else {
                    // Set the SMS/IM indicator icon according to the selected flow.
                    Drawable smsImIcon;
                    if(mHelper.mIsSms) {
                        smsImIcon = ContextCompat.getDrawable(context, R.drawable.sms);
                    } else {
                        smsImIcon = ContextCompat.getDrawable(context, R.drawable.im);
                    }

                    tag.mImOrSmsIndicator.setImageDrawable(smsImIcon);
                }
            } else if (!tag.mSmsNumbers.isEmpty() || tag.mJid != null) {
                // The SMS icon is shown only for exactly one number and no JID. Otherwise the
                // choice is made later in the picker and the indicator stays hidden.
                if (tag.mSmsNumbers.size() == 1 && Strings.isEmpty(tag.mJid)) {
                    // Only one number available for this selection, set the SMS icon accordingly.
                    Drawable sms = ContextCompat.getDrawable(context, R.drawable.sms);
                    tag.mImOrSmsIndicator.setImageDrawable(sms);
                    hideImOrSms = false;
                }
            } else {
                shouldGrey = true;
            }
        }

        // Greying is visual only; whether the checkbox can be clicked is set separately above.
        convertView.setAlpha(shouldGrey ? 0.2f : 1);
        tag.mImOrSmsIndicator.setVisibility(hideImOrSms ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /* Set up OnClickListener for the CheckBox as it needs more functionality than its
     * standard behaviour, such as updating mIsSmsDetermined after selecting/deselecting
     * a contact.
     */
    private void setupCheckboxClickListener(CheckBox checkBox) {
        // By the time onClick runs, CheckBox has already toggled, so isChecked() is the new state.
        // Cancelling flips it back.
        checkBox.setOnClickListener(v -> {
            CheckBox checkBox1 = (CheckBox) v;
            boolean cancelClick;

            if(checkBox1.isChecked()) {
                // While a picker is open (mCheckBoxForPicker set), every click is undone. When
                // sharing, a second recipient cannot be checked.
                final boolean isQueryingNumbers = mHelper.mIsForFileShare || mHelper.mIsForTextShare;

                // When sharing a file or text only a single recipient may be selected.
                cancelClick = isQueryingNumbers ?
                        (mHelper.mRecipients.size() > 0 || mCheckBoxForPicker != null) :
                        mCheckBoxForPicker != null;
            }
            else {
                cancelClick = mCheckBoxForPicker != null;
            }

            if (cancelClick) {
                // Don't allow the user to click the checkbox, but restore its previous state.
                log.i("Cancel user click on checkbox while not allowed");
                checkBox1.setChecked(!checkBox1.isChecked());
                return;
            }
            ContactsListData item = getItem(mHelper.getListView().getPositionForView(v));
            Tag tag = (Tag) checkBox1.getTag();
            List<InvalidRecipientReason> warnings = new ArrayList<>();
            // Captured before select/deselect so a change in the SMS/IM decision can be detected
            // afterwards.
            boolean wasSmsDetermined = mHelper.mIsSmsDetermined;
            if (checkBox1.isChecked()) {
                // Check for empty group contacts first
                if (item != null && item.isGroupContact()) {
                    long groupContactId = item.getId();
                    if (GroupContactManager
                            .getGroupContactMembersAsIMRecipients(context, groupContactId)
                            .isEmpty()) {
                        warnings.add(InvalidRecipientReason.GROUP_CONTACT_EMPTY);
                    }
                }
                LocalizedPresence presence = item != null ? item.getPresence() : null;
                if (mIsForMeeting) {
                    // Only need to figure out the contact level, not recipient level
                    if (presence == null || !presence.isOnline) {
                        warnings.add(InvalidRecipientReason.MEETING_CONTACT_OFFLINE);
                    }
                } else if (mHelper.mIsSmsDetermined) {
                    // Validate based on the selected method only
                    if (mHelper.mIsSms && tag.mSmsNumbers.isEmpty()) {
                        warnings.add(InvalidRecipientReason.NO_PHONE_NUMBER);
                    } else if (!mHelper.mIsSms) {
                        // In the IM flow without group chat, any further check is refused.
                        if (!IMHelper.isGroupChatEnabled()) {
                            warnings.add(InvalidRecipientReason.RECIPIENT_ALREADY_SELECTED);
                        } else if (!item.isGroupContact() && Strings.isEmpty(tag.mJid)) {
                            // Group contacts are allowed here since group chat is enabled.
                            warnings.add(InvalidRecipientReason.NO_CHAT_ADDRESS);
                        }
                    }
                } else if (!item.isGroupContact()) {
                    if (tag.mSmsNumbers.isEmpty() && Strings.isEmpty(tag.mJid)) {
                        warnings.add(InvalidRecipientReason.NO_CHAT_ADDRESS_OR_NUMBER);
                    }
                }
            }

            // Any warning shows the dialog and leaves the row unchecked with nothing selected.
            if (!warnings.isEmpty()) {
                mHelper.showWarning(warnings);
                checkBox1.setChecked(false);
            } else {
                if (checkBox1.isChecked()) {
                    IMRecipient recipient;
                    if (item.isGroupContact()) {
                        recipient = chooseRecipient(item.getId());
                    } else {
                        recipient = chooseRecipient(tag.mContactName.getText().toString(),
                                tag.mSmsNumbers, tag.mJid);
                    }

                    // A null result leaves the row unchecked, and mCheckBoxForPicker then blocks
                    // all other clicks until the picker reports back.
                    if (recipient != null) {
                        mHelper.selectRecipient(recipient);
                    } else {
                        // Leave the check box unselected until the user picks a recipient.
                        checkBox1.setChecked(false);
                        // Set the check box for picker when multiple recipients found for a contact.
                        mCheckBoxForPicker = checkBox1;
                    }
                } else {
                    if (item.isGroupContact()) {
                        mHelper.deselectGroupContact(item.getId());
                    } else {
                        mHelper.deselectContact(tag.mSmsNumbers, tag.mJid);
                    }
                }

                // Reloads the list so rows are re-greyed for the newly decided, or undecided,
                // flow.
                if (wasSmsDetermined != mHelper.mIsSmsDetermined) {
                    mHelper.getLoaderManager().restartLoader(0, null, mHelper);
                }
            }
        });
    }

    /**
     * Picks a recipient with which to add to the list of recipients, based on the underlying
     * criteria and contact data.
     *
     * @param name The name of the contact.
     * @param smsNumbers The SMS numbers for the contact.
     * @param jid The JID for the contact.
     */
    private IMRecipient chooseRecipient(String name, HashMap<String, String> smsNumbers,
                                        String jid) {

        // Examples: two numbers and no JID opens the picker. One number and no JID selects that
        // number at once. One number plus a JID while the flow is undecided opens the picker with
        // two entries. Returning null means the picker was shown.
        boolean canBeSmsContact = mIncludeNumbers
                && (!mHelper.mIsSmsDetermined || mHelper.mIsSms) && !smsNumbers.isEmpty();
        boolean canBeIMContact = (!mHelper.mIsSmsDetermined || !mHelper.mIsSms) && !Strings.isEmpty(jid);

        IMRecipient recipient = null;
        if (canBeSmsContact && !mIsForMeeting) {
            if (canBeIMContact || smsNumbers.size() != 1) {
                userChooseRecipient(name, smsNumbers, canBeIMContact ? jid : null);
            } else {
                Map.Entry<String, String> entry = smsNumbers.entrySet().iterator().next();
                recipient = IMRecipient.fromSms(name,
                        entry.getValue(), phoneNumbers);
            }
        } else {
            // Meetings always use the JID, even when SMS numbers exist.
            recipient = IMRecipient.fromJid(name, jid);
        }

        return recipient;
    }

    /**
     * Choose one group contact with which to add to the list of recipients.
     *
     * @param groupContactId The group contact's ID
     */
    private IMRecipient chooseRecipient(long groupContactId) {
        IMRecipient recipient = null;
        Context context = this.context;
        // Null when the group contact no longer exists.
        GroupContact groupContact = GroupContactManager.getGroupContact(context, groupContactId);
        if (groupContact != null) {
            recipient = IMRecipient.fromGroupContact(
                    groupContact.displayName, groupContactId);
        }
        return recipient;
    }

    /**
     * Prompts the user to choose which of a potential many JID/numbers will
     * be stored as the selected recipient.
     * <p>
     * Asks the recipient list picker fragment to ask the appropriate question
     * to the user.
     *
     * @param name The name of the contact.
     * @param smsNumbers The SMS numbers for the contact.
     * @param jid The JID for the contact.
     */
    private void userChooseRecipient(String name, HashMap<String, String> smsNumbers,
                                     String jid) {
        log.user("Choose one number/address for contact with numbers: ", smsNumbers,
                " and JID: ", jid);
        ArrayList<IMRecipient> recipients = new ArrayList<>();
        if (smsNumbers != null) {
            for (Map.Entry<String, String> entry : smsNumbers.entrySet()) {
                String numberOrAddress = entry.getValue();
                // Values containing "@" are not offered as SMS options.
                if (!numberOrAddress.contains("@")) {
                    String type = entry.getKey();
                    recipients.add(IMRecipient.fromSmsWithType(name, numberOrAddress, phoneNumbers,
                            type));
                }
            }
        }
        if (jid != null) {
            recipients.add(IMRecipient.fromJid(name, jid));
        }
        IMRecipientPickerDialogFragment picker = IMRecipientPickerDialogFragment
                .newInstance(recipients);
        // The target fragment receives the picker's answer, which ends up in onAddressSelected or
        // onAddressNotSelected.
        picker.setTargetFragment(mHelper, 0);
        picker.show(mHelper.getFragmentManager(), "recipient_picker");
    }

    /**
     * Called when the user picked a recipient in the recipient picker.
     */
    public void onAddressSelected(IMRecipient recipient) {
        // Check the checkbox as the user selected a recipient.
        mCheckBoxForPicker.setChecked(true);
        // Cleared so checkbox clicks are accepted again. This relies on mCheckBoxForPicker having
        // been set when the picker opened.
        mCheckBoxForPicker = null;

        // Select the recipient the user choose.
        mHelper.selectRecipient(recipient);

        // Restart the loader to refresh the displayed contacts.
        mHelper.getLoaderManager().restartLoader(0, null, mHelper);
    }

    /**
     * The picker was dismissed without a choice. The pending row stays unchecked and clicks are
     * unblocked.
     */
    public void onAddressNotSelected() {
        if (mCheckBoxForPicker != null) {
            mCheckBoxForPicker.setChecked(false);
        }
        mCheckBoxForPicker = null;
    }

    public void setContents(Collection<ContactsListData> contacts) {
        // Suppresses a refresh on every add(); notifyDataSetChanged() at the end gives one refresh
        // and turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        for (ContactsListData contact : contacts) {
            add(contact);
        }
        notifyDataSetChanged();
    }
}
