/*
 * Drives a contact picker whose confirm button does one of four things: shares text or a file with
 * the first chosen recipient, returns the chosen recipients to the message composer, adds people
 * to an existing group chat, or turns a one-to-one chat into a new group conversation. onCreate
 * reads the mode flags and initial recipients from a bundle. refreshAddSelectedButton keeps the
 * button label in step with mRecipients. onAddSelectedButtonClicked picks the action from the
 * share flags and mConversationId. Adapter and loader creation use the same numbers-only or
 * integrated SMS condition.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.contacts.frontend.ContactsListLoader;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.share.ShareInfo;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IMAddParticipantsFragment extends AbstractAddParticipantsFragment {
    private static final Logger log = new Logger(IMAddParticipantsFragment.class);

    /*
     * Note: If mConversationId = null, we just return the selected contacts to the composer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle fragmentBundle = ((IMParticipantsActivity) getActivity()).fragmentBundle;
        // Source order is a bundle already stored on the hosting activity, then the saved instance
        // state, then the fragment arguments. The cast assumes the host is an
        // IMParticipantsActivity.
        Bundle arguments = (fragmentBundle != null) ? fragmentBundle : (savedInstanceState != null) ? savedInstanceState : getArguments();
        ArrayList<IMRecipient> recipients = arguments.getParcelableArrayList("recipients");
        mConversationId = arguments.getString("conversation id");
        mIsForMeeting = arguments.getBoolean("is meeting");
        mNumbersOnly = arguments.getBoolean("with numbers only");

        // The conversation id and mode flags are assigned before the base onCreate runs, so they
        // are already set while it executes.
        super.onCreate(savedInstanceState);

        // When restoring and the activity holds no bundle yet, the saved state is kept on the
        // activity so later creations of this fragment take the first source above.
        if (savedInstanceState != null && fragmentBundle == null) {
            ((IMParticipantsActivity) context).fragmentBundle = savedInstanceState;
        }

        initRecipients(recipients);
    }

    @Override
    protected void createParticipantsAdapter() {
        log.d("createParticipantsAdapter");
        mAdapter = new IMAddParticipantsAdapter(context, contactImageLoader, this, phoneNumbers,
                mNumbersOnly || IMHelper.isIntegratedSmsEnabledAndSignedIn(),
                mIsForMeeting, false);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onAddSelectedButtonClicked() {
        log.d("onAddSelectedButtonClicked");

        // The file share call stands apart from the else-if chain that follows, which starts with
        // the text share check.
        if (mIsForFileShare) {
            handleFileShare();
        }
        if (mIsForTextShare) {
            handleTextShare();
        } else if (mConversationId == null) {
            log.user("Return to Message Composer: ", Arrays.toString(mRecipients.toArray(new IMRecipient[mRecipients.size()])), " and ", mConversationId);
            // Return the recipients to the chat composer without a conversation id.
            Intent intent = getActivity().getIntent();
            // With no conversation, the launching intent is reused as the result and carries the
            // full recipient set. The composer is told to keep its draft.
            intent.putParcelableArrayListExtra("recipients", new ArrayList<IMRecipient>(mRecipients));

            // Don't clear the message composer draft content. We need it.
            intent.putExtra("clear_draft", false);

            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        else if (GroupChatManager.isGroupChatRoomId(mConversationId)) {
            // Acts only when the selection holds a group contact or an address not yet in this
            // room's participants table; otherwise pressing the button does nothing.
            if (haveAddedRecipientsToGroupChat()) {
                log.user("Add to Group Chat: ", Arrays.toString(mRecipients.toArray(new IMRecipient[mRecipients.size()])), " and ", mConversationId);
                removeActivityFromBackStack();
                IMConversationHelper.showForGroupChat(context, new ArrayList<IMRecipient>(mRecipients), mConversationId);
            }
        }
        else if (haveAddedRecipientsToOneToOneChat()) {
            log.user("Add to 1-1 Chat: ", Arrays.toString(mRecipients.toArray(new IMRecipient[mRecipients.size()])), " and ", mConversationId);
            removeActivityFromBackStack();

            // A one-to-one chat with added people opens a new conversation screen holding all
            // recipients and a cleared draft, after this activity leaves the back stack.
            Intent newGroupConversation = new Intent(getActivity(), IMNewActivity.class);
            newGroupConversation.putParcelableArrayListExtra("recipients", new ArrayList<IMRecipient>(mRecipients));
            newGroupConversation.putExtra("clear_draft", true);
            startActivity(newGroupConversation);
        }
    }

    private void handleTextShare() {
        Bundle args = getArguments();
        String text = args.getString("shared text");
        log.i("Sharing text: ", text);
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setText(text);
        handleShare(shareInfo);
    }

    private void handleFileShare() {
        Bundle args = getArguments();
        Uri fileUri = args.getParcelable("shared file");
        log.i("Sharing uri: ", fileUri.getPath());
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setFile(fileUri);
        handleShare(shareInfo);
    }

    /**
     * Both the contact id and the jid come from the first recipient in selection order, because
     * mRecipients is a LinkedHashSet. MainActivity receives the ShareInfo as an extra, and this
     * activity is finished.
     */
    private void handleShare(ShareInfo shareInfo) {
        long contactId = getContactIdFromRecipientsSet(mRecipients);
        String contactJid = getContactJidFromRecipientsSet(mRecipients);
        shareInfo.setContactId(contactId);
        shareInfo.setJid(contactJid);
        log.i("Sharing with ", mRecipients.toString());
        Intent startMain = new Intent(getContext(), MainActivity.class);
        startMain.putExtra("share info", shareInfo);
        startActivity(startMain);
        getActivity().finish();
    }

    private long getContactIdFromRecipientsSet(LinkedHashSet<IMRecipient> recipients) {
        return recipientsSetToRecipient(recipients).getContactId();
    }

    private String getContactJidFromRecipientsSet(LinkedHashSet<IMRecipient> recipients) {
        return recipientsSetToRecipient(recipients).getJid(IMSystemHolder.getIMSystem());
    }

    /**
     * Copies the set into a list to read its first element. An empty set makes get(0) throw, and
     * the share button stays disabled while nothing is selected.
     */
    private IMRecipient recipientsSetToRecipient(Set<IMRecipient> recipients) {
        List<IMRecipient> list = new ArrayList<>(recipients);
        return list.get(0);
    }

    private boolean haveAddedRecipientsToGroupChat() {
        log.d("haveAddedRecipientsToGroupChat");
        boolean haveAddedRecipients = false;
        // Stops at the first recipient that would be new to the room. A group contact always
        // counts as new because it is never checked against the table.
        for (IMRecipient recipient : mRecipients) {
            if (recipient.isGroupContact()
                    || !GroupChatManager.isParticipantInParticipantsTable(context, mConversationId, recipient.getAddress())) {
                haveAddedRecipients = true;
                break;
            }
        }
        return haveAddedRecipients;
    }

    private boolean haveAddedRecipientsToOneToOneChat() {
        log.d("haveAddedRecipientsToOneToOneChat");
        // True only with more than one recipient, so a lone recipient never starts a new
        // conversation.
        return mRecipients.size() > 1;
    }

    @Override
    protected ContactsListLoader getContactsListLoader(String query) {
        // Numbers-only mode clears the four flags passed as !mNumbersOnly. The SMS condition is
        // the same expression given to the adapter in createParticipantsAdapter.
        return new ContactsListLoader(context, mCache, query,
                0L,
                mNumbersOnly || IMHelper.isIntegratedSmsEnabledAndSignedIn(),
                !mNumbersOnly,
                !mNumbersOnly,
                mIsForMeeting,
                !mNumbersOnly,
                false,
                false);
    }

    @Override
    protected void refreshAddSelectedButton() {
        log.d("refreshAddSelectedButton with ", Integer.valueOf(mRecipients.size()), ", was ", Integer.valueOf(mOriginalRecipientCount), ", with conversation:", mConversationId);
        if (!mIsForFileShare&& !mIsForTextShare) {
            // An empty selection leaves the button enabled with a clear-recipients label.
            if (mRecipients.size() == 0) {
                mAddSelectedButton.setText(R.string.chat_clear_recipients);
                mAddSelectedButton.setEnabled(true);
            } else if (mConversationId == null) {
                int recipientCount = mRecipients.size();
                mAddSelectedButton.setText(getResources().getQuantityString(R.plurals.chat_add_selected_recipients_with_count, recipientCount, recipientCount));
                mAddSelectedButton.setEnabled(true);
            } else if (mRecipients.size() > mOriginalRecipientCount) {
                // Counts only newly added people: with 2 original and 5 selected, the label is
                // built for 3.
                int numberAdded = mRecipients.size() - mOriginalRecipientCount;
                mAddSelectedButton.setText(getResources().getQuantityString(R.plurals.chat_add_selected_recipients_with_count, numberAdded, numberAdded));
                mAddSelectedButton.setEnabled(true);

            } else {
                // A selection no larger than the original set, such as the same 2 people, disables
                // the button.
                mAddSelectedButton.setText(getString(R.string.chat_add_selected_recipients));
                mAddSelectedButton.setEnabled(false);
            }
        }
        else {
            // Share modes keep one label and only toggle the enabled state, dimming to half
            // opacity while nothing is selected.
            if (mRecipients.size() == 0) {
                mAddSelectedButton.setText(R.string.button_share_a_file);
                mAddSelectedButton.setEnabled(false);
                mAddSelectedButton.setAlpha(0.5f);
            } else {
                mAddSelectedButton.setText(R.string.button_share_a_file);
                mAddSelectedButton.setEnabled(true);
                mAddSelectedButton.setAlpha(1f);
            }
        }
    }

}
