/*
 * Runs the message entry area shared by an open conversation and the new-message screen. It holds
 * the text box, send button, IM/SMS picker and at most one MMS attachment, and turns a send into
 * intents for AppService. Recipients and conversation details arrive through setRecipients and
 * setConversationDetails, often before the view exists, and are replayed in onViewCreated.
 * onSendClick takes the text and attachment, picks a send_as mode and may first create a group
 * chat, invite people and wait. It then starts one or more send intents, each with a
 * SendResultReceiver that counts down outstanding and restores the text on failure. Drafts live in
 * a SharedPreferences file named by the draft identifier; they are restored in onResume and saved
 * in onPause.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoggedInFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.mms.AttachmentFragment;
import com.cysadex.im.mms.AttachmentParcel;
import com.cysadex.im.mms.MmsAttachmentTypeChooserDialogFragment;
import com.cysadex.im.mms.MmsAudioAttachmentFragment;
import com.cysadex.im.mms.MmsImageAttachmentFragment;
import com.cysadex.im.mms.MmsUnsupportedAttachmentFragment;
import com.cysadex.im.mms.MmsVideoAttachmentFragment;
import com.cysadex.im.share.FileShareDialog;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.util.tinted.TintedImageButton;
import com.cysadex.util.tinted.TintedImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.ChatState;
import org.koin.java.KoinJavaComponent;

/**
 * Logic for sending text and picture messages.
 */
// This class pulls in and shares functionality between the Text section of the conversation view and the New Message
// section used for creating a new conversation.
public class TextSender extends LoggedInFragment implements MmsAttachmentTypeChooserDialogFragment.MmsAttachmentTypeChooserDialogListener,
            IMSetConversationSubjectDialogFragment.SetConversationSubjectDialogFragmentListener,
            IMRecipientPickerSelectionListener,
            IMCannotAddContactsDialogFragment.IMCannotAddContactsDialogFragmentListener,
            IMNewMsgFragment.RecipientTextChangedListener {
    private static final Logger log = new Logger(TextSender.class);
    /**
     * Key for the draft text inside the per-draft SharedPreferences file returned by
     * formPreferenceName.
     */
    private static final String DRAFT_MESSAGE = "draftMessage";
    /**
     * The three draft attachment keys are written together; empty strings in all three mean the
     * draft has no attachment, because useThisAttachment ignores an empty URI.
     */
    public static final String DRAFT_ATTACHMENT_URI = "draftAttachmentUri";
    public static final String DRAFT_ATTACHMENT_MIME_TYPE = "draftAttachmentMimeType";
    public static final String DRAFT_ATTACHMENT_FILENAME = "draftAttachmentFileName";
    /**
     * Matched exactly, so a MIME type with different case or parameters does not trigger the GIF
     * toast.
     */
    public static final String MIME_TYPE_GIF = "image/gif";

    // The view of this fragment.
    private View mView;

    /**
     * The conversation ID of the conversation we are sending in
     */
    private String mConversationId;

    /*
     * The remote JIDs we can send to. The first (i.e. only) recipient from this list will appear in the IM/SMS picker.
     * Whether the contact allows us to IM or not depends on their presence.
     */
    private IMRecipient[] mRecipients;

    /**
     * Resolved from Koin when the fragment is constructed; used to build SMS recipients and to
     * format their addresses for display.
     */
    private final PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);

    /* Observes the participants table of the conversation while waiting for invitees to respond.
     */
    private ContentObserver participantsTableInvitationObserver;

    /**
     * Set by the first failed result in a send batch and cleared by onSendClick. While set, later
     * failures do not append the same text again, and a new-message activity is not finished.
     */
    private boolean mFailed;

    /**
     * Receives composing, active and gone states as the user types, resumes and pauses, plus the
     * current recipients and conversation.
     */
    private ChatStateUpdater mChatState;
    /**
     * Created in onCreate on the main thread, so every ResultReceiver built with it delivers its
     * results on that thread.
     */
    private Handler mHandler;
    /**
     * True while any send intent has not yet reported back. It blocks onSendClick and is one of
     * the conditions that disable the send button.
     */
    private boolean sending;

    // Fields used to control the re-sizing of text box.
    // A listener is used to work out when to re-size, then these values are used to work out how much to resize.
    private int mLineCount = -1;
    /**
     * mSpace and mHeight hold the space and height from the last resize; like mLineCount, -1 means
     * no resize has been applied yet.
     */
    private int mSpace = -1;
    private int mHeight = -1;

    // The name by which this draft is identified; also used as the shared preferences name
    private String draftIdentifier;

    // The currently displayed attachment
    private AttachmentFragment mCurrentAttachmentFragment;

    /**
     *  True while an attachment is being added; sending is disabled meanwhile.
     */
    private boolean currentlyAddingAttachment;

    /**
     * Fetched once in onCreate from IMSystemHolder; used for JID conversion, validation, length
     * indication and conversation IDs.
     */
    private IMSystem imSystem;

    /**
     * Reassigned several times: the activity in onAttach and onCreate, then the application
     * context in onActivityCreated and onResume.
     */
    private Context context;
    private String mUsername;

    // Misc UI items
    private EditText sendText;
    private TextView lengthIndicator;
    private TextView sendButtonLabel;
    private TintedImageButton sendButton;
    private ImageButton groupChatButton;
    private TextView groupChatLabel;
    private TintedImageView integratedChatPickerButton;
    private ImageButton attachmentButton;
    private ScrollView attachmentFragmentContainer;

    /**
     * Set only by the three-argument setRecipients; may stay null for an existing conversation,
     * which the send-result path checks for.
     */
    private TextSenderListener mListener;

    /**
     * Number of send intents started in the current batch whose results have not arrived. It is
     * reset to zero by onSendClick, raised per intent and lowered per result.
     */
    private int outstanding;

    /**
     * Value sent as the send_as extra. It is set to 1 for a single non-group recipient or an IM
     * picker selection, to 2 for group chat and to 3 for several recipients or SMS. When it equals
     * 4, convertJidToJid receives true as its second argument.
     */
    private int sendAs = 0;
    private ProgressDialog invitationActivityProgress;
    private Timer invitationTimer;
    /**
     * True from createGroupChat until the first message has been sent or creation is abandoned;
     * completeInvitationHandling sends the held message only while it is set.
     */
    private boolean creatingGroupChat;
    /**
     * When true, a user send creates a group chat even for a single recipient.
     */
    private boolean recipientsIncludesGroupContact;

    // The recipient data and conversation ID are passed to this fragment through a call to "setRecipients" or
    // "setConversationDetails" which may be made prior to the view actually being created.  If it is not
    // created, these functions skip the view setup.  Those functions complete the relevant parts of view setup when
    // they are called, but if the view is not yet created they must ensure that the same parts are set up when the
    // view is subsequently created
    private boolean isViewCreated;

    /*
     * If null then we don't show the IM/SMS picker button.
     */
    private IMConversationType mConversationType;

    /*
     * The SMS number(s) of the other party in this conversation (if the remote JID happens to be a contact).  There
     * may well be multiple phone numbers in this list (or no phone numbers at all).
     */
    private HashMap<String, String> mSmsNumbers;

    /*
     * Sometimes in the IM/SMS picker we show a JID and sometimes a phone number.  This is the JID that is displayed.
     * It may be null.
     */
    private String mJid;

    /*
     * Stores a user's last choice in the IM/SMS picker.  This is initially null.
     */
    private IMRecipient currentPickerSelection;

    /*
     * Indicates whether the user has changed their selection in the picker since the last time a message was sent.
     * If they have not, the picker may be changed automatically (see setPickerTo).
     */
    private boolean userHasChangedPickerSelectionSinceLastSend;

    /*
     * Set by owner to listen for picker changes.
     */
    private TextSenderPickerChangedListener pickerChangedListener;

    /*
     * The list view that is displaying the chat history.
     */
    private ListView chatHistoryListView;

    /*
     * The URI of where we would store a freshly captured image (from the camera)
     */
    private Uri imageCaptureFileUri;

    /**
     * True while the entry box is in the single-line, ellipsized mode used to fit the hint; the
     * first typed character clears it.
     */
    private boolean sendTextHintShowing;
    /**
     * True when no recipients were given, or when the recipient was typed as a raw number. While
     * true, onRecipientTextChanged turns the recipient text into an SMS recipient.
     */
    private boolean isCustomSmsNumber = true;

    /**
     * Shows the long toast only for the exact GIF MIME type; any other type, including null, does
     * nothing.
     */
    public static void maybeShowGifWillBeSentAsImageToast(final String mimeType, Activity toastDisplayingActivity) {
        if (MIME_TYPE_GIF.equals(mimeType)) {
            new ToastDisplayer(toastDisplayingActivity).showToast(R.string.mms_gif_will_be_sent_as_image, Toast.LENGTH_LONG);
        }
    }

    /**
     * Carries a copy of everything about one send intent, so the result can open the right
     * conversation, or put the text and attachment back into the entry box or the saved draft.
     */
    private final class SendResultReceiver extends ResultReceiver {
        private final SharedPreferences preferences;
        private final boolean startChat;
        private final Context context;
        private final boolean mIsNewChat;
        private final String mText;
        private final String mAttachmentUri;
        private final String mAttachmentMimeType;
        private final String mAttachmentFileName;
        private final AttachmentType mAttachmentType;
        private final long mAttachmentSize;
        private final String[] mJids;
        private final String mSendConversationId;
        private final long mContactId;

        /**
         * Takes the send values from sendTextAndAttachment. startChat is the inverse of that
         * method's restartChat flag, so individual SMS sends to several people do not each open a
         * conversation.
         */
        private SendResultReceiver(Context context, Handler handler,
                SharedPreferences preferences, boolean isNewChat, String text,
                String attachmentUri, String attachmentMimeType, String attachmentFileName,
                AttachmentType attachmentType, long attachmentSize, String[] jids,
                String sendConversationId, long contactId, boolean startChat) {
            super(handler);
            log.d("Create SendResultReceiver",
                  " JID: ", jids,
                  " startChat: ", startChat,
                  " isNewChat: ", isNewChat);
            this.preferences = preferences;
            this.context = context;
            this.mIsNewChat = isNewChat;
            this.mText = text;
            this.mAttachmentUri = attachmentUri;
            this.mAttachmentMimeType = attachmentMimeType;
            this.mAttachmentFileName = attachmentFileName;
            this.mAttachmentType = attachmentType;
            this.mAttachmentSize = attachmentSize;
            this.mJids = jids;
            this.mSendConversationId = sendConversationId;
            this.mContactId = contactId;
            this.startChat = startChat;
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            // Locks on the fragment, the same monitor onSendClick and sendTextAndAttachment use,
            // so outstanding, sending and mFailed change together.
            synchronized (TextSender.this) {
                // Lowered before the result is handled, so the checks below and in finally see how
                // many sends are still pending.
                outstanding--;
                try {
                    // resultCode is read as an ordinal of ChatConnectionResult, so the service
                    // must report the enum's ordinal.
                    ChatConnectionResult retVal = ChatConnectionResult.values()[resultCode];
                    Activity currentActivity = getActivity();
                    if (retVal.isSuccess()) {
                        // Send was successful -
                        if (mIsNewChat) {
                            if (startChat && currentActivity != null) {
                                log.d("Starting chat to: ",
                                      mJids);
                                // A group chat room ID opens the group view; otherwise a known
                                // contact ID (non-zero only for a single recipient) opens that
                                // contact, and anything else opens by conversation ID.
                                if (GroupChatManager.isGroupChatRoomId(mSendConversationId)) {
                                    IMConversationHelper.showForGroupChat(currentActivity,
                                                                          null,
                                                                          mSendConversationId);
                                } else if (mContactId != 0) {
                                    IMConversationHelper.showWithContact(currentActivity,
                                                                         mContactId,
                                                                         null,
                                                                         null);
                                } else {
                                    IMConversationHelper.showNoContact(currentActivity,
                                                                       null,
                                                                       mSendConversationId);
                                }
                            }
                            if (mListener != null) {
                                mListener.onSendSuccess(mJids);
                            }
                            // The new-message screen closes only after the last pending send
                            // succeeds with no failure in the batch. For example, three individual
                            // SMS sends set outstanding to 3, and the third success finishes the
                            // activity.
                            if (outstanding == 0 && currentActivity != null && !mFailed) {
                                currentActivity.finish();
                            }
                        }
                        // A success clears the stored draft text; the entry box was already
                        // emptied when the send started.
                        saveDraftText("");
                    } else {
                        // The size passed to analytics is the text length plus the attachment size
                        // in bytes, with zero bytes when there is no attachment.
                        IMUtils.sendMessageFailedAnalytic(context,
                                                          retVal,
                                                          mText.length() + mAttachmentSize,
                                                          mAttachmentType);
                        handleSendFailed(currentActivity);
                        // Has no effect unless a group chat was being created, in which case the
                        // progress, timer and buddy-listener state are undone.
                        abandonCreatingGroupChat();
                    }
                } finally {
                    // sending clears only when every send in the batch has reported, so the button
                    // stays disabled until then; checkSendEnabled runs after both success and
                    // failure.
                    if (outstanding == 0) {
                        sending = false;
                    }
                    checkSendEnabled();
                }
            }
        }

        /**
         * With the fragment attached, the failed text and attachment go back into the entry box;
         * with no activity, they are merged into the saved draft so restoreDraft shows them later.
         */
        private void handleSendFailed(Activity currentActivity) {
            if (currentActivity != null) {
                log.i("Unable to send message at this time to: ",
                      mJids);
                // Only the first failure restores content. Every receiver in a batch holds the
                // same text, so later failures would only repeat it.
                if (!mFailed) {
                    // A newline separates restored text from anything the user has typed since the
                    // send.
                    if (!Strings.isEmpty(sendText.getText())) {
                        sendText.append("\n");
                    }
                    sendText.append(mText);
                    if (mAttachmentUri != null) {
                        // The failed attachment is rebuilt from its URI, MIME type and file name;
                        // useThisAttachment skips it if the URI can no longer be opened.
                        useThisAttachment(mAttachmentUri,
                                          mAttachmentMimeType,
                                          mAttachmentFileName);
                    }
                }
                mFailed = true;
            } else {
                log.i("Unable to send message at this time: ",
                      mJids,
                      " and activity destroyed");

                // If the current activity is null, put the failed message into the saved draft
                // so that it is restored next time the draft is shown.
                synchronized (TextSender.this) {
                    if (!mFailed) {
                        // Existing draft text is kept ahead of the failed text, with a newline
                        // between them, and both are saved through saveDraftText.
                        String oldText = preferences.getString(DRAFT_MESSAGE, mText);
                        String newText;
                        if (Strings.isEmpty(oldText)) {
                            newText = mText;
                        } else {
                            newText = oldText + "\n" + mText;
                        }
                        saveDraftText(newText);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The attachment keys are written in the same editor so the draft either
                        // names the failed attachment or clearly has none.
                        if (mAttachmentUri != null) {
                            editor.putString(DRAFT_ATTACHMENT_URI, mAttachmentUri);
                            editor.putString(DRAFT_ATTACHMENT_MIME_TYPE, mAttachmentMimeType);
                            editor.putString(DRAFT_ATTACHMENT_FILENAME, mAttachmentFileName);
                        } else {
                            editor.putString(DRAFT_ATTACHMENT_URI, "");
                            editor.putString(DRAFT_ATTACHMENT_MIME_TYPE, "");
                            editor.putString(DRAFT_ATTACHMENT_FILENAME, "");
                        }
                        editor.apply();
                    }
                    // Only the first failure is written to the draft.
                    mFailed = true;
                }
            }
            return;
        }
    }

    /**
     * Handles the service results for group chat creation, invitation and leaving. One instance is
     * reused from creation to invitation, so both results arrive here with the recipient list
     * captured at creation.
     */
    private final class CreateMUCResultReceiver extends ResultReceiver {
        private final IMRecipient[] mRecipients;

        private CreateMUCResultReceiver(Handler handler, IMRecipient[] recipients) {
            super(handler);
            log.d("CreateMUCResultReceiver", " Recipients: ", Arrays.toString(recipients));
            this.mRecipients = recipients;
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            synchronized (TextSender.this) {
                ChatConnectionResult retVal = ChatConnectionResult.values()[resultCode];
                // Results are told apart by the action stored under "action copy" in the result
                // bundle, not by the result code.
                String action = resultData.getString("action copy");
                if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CREATE_GROUP_CHAT".equals(action)) {
                    if (retVal.isSuccess()) {
                        // The conversation ID of the new room comes from the result bundle. It
                        // must be stored before inviting, because the observer and the invite
                        // intent both read mConversationId.
                        mConversationId = resultData.getString("conversation id");
                        // Passing this receiver on means the invitation result comes back to this
                        // same method under the invite action.
                        inviteProspectiveParticipants(mRecipients, this);
                    } else {
                        new ToastDisplayer(getActivity()).showToast(R.string.im_unable_to_create_group_chat, Toast.LENGTH_LONG);
                        abandonCreatingGroupChat();
                    }
                } else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action)) {
                    if (retVal.isSuccess()) {
                        log.i("Invite group chat participants succeeded: ", retVal);
                    } else {
                        new ToastDisplayer(getActivity()).showToast(R.string.im_unable_to_add_participants_to_group_chat, Toast.LENGTH_LONG);
                        abandonCreatingGroupChat();
                    }
                }else if ("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LEAVE_GROUP_CHAT".equals(action)) {
                    log.i("Left group chat ", retVal.isSuccess(), " - ", retVal);
                }
            }
        }
    }

    /**
     * Resets group-chat creation after a failure. It acts only while creation is in progress, and
     * then resumes the buddy-change listeners that completeCreateGroupChat paused.
     */
    private void abandonCreatingGroupChat() {
        if (creatingGroupChat) {
            creatingGroupChat = false;
            killInvitationTimer();
            hideInvitationActivityProgress();
            mListener.restartBuddyChangeListeners();
        }
    }

    /**
     * Watches the participant list of mConversationId, including descendant URIs, so completion
     * can happen as soon as every invitee has answered rather than when the timer fires.
     */
    private void registerParticipantsTableInvitationObserver() {
        /*
         * Listening to changes in the participants table so that we know when all invitees have
         * responded.
         */
        participantsTableInvitationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (mConversationId != null) {
                    if (allInviteesAccepted()) {
                        // The timer is cancelled before completing, so the timeout cannot run
                        // completeInvitationHandling a second time.
                        killInvitationTimer();
                        completeInvitationHandling();
                    }
                }
            }
        };
        Uri participantsUri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI, mConversationId);
        context.getContentResolver().registerContentObserver(participantsUri, true, participantsTableInvitationObserver);
    }

    private void unregisterParticipantsTableInvitationObserver() {
        if (participantsTableInvitationObserver != null) {
            context.getContentResolver().unregisterContentObserver(participantsTableInvitationObserver);
            participantsTableInvitationObserver = null;
        }
    }

    /**
     * Returns false as soon as any participant row has status 1 in the third projected column. No
     * rows, or a null cursor, count as all accepted.
     */
    private boolean allInviteesAccepted() {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri uri = IMProvider.GROUP_CHAT_PARTICIPANT_LIST_CONTENT_URI;
        Uri participantsUri = Uri.withAppendedPath(uri, mConversationId);
        try (Cursor cursor = ManagedCursor.query(contentResolver, participantsUri, IMDBDefinition.ParticipantsTable.PROJECTION)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int invitationStatus = cursor.getInt(2);
                    if (invitationStatus == 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts a fresh five-second timeout and cancels any earlier one first. When it fires, the
     * invitation is completed even if some invitees have not answered.
     */
    private void startInvitationTimer() {
        if (invitationTimer == null) {
            invitationTimer = new Timer();
        } else {
            invitationTimer.cancel();
            invitationTimer = new Timer();
        }
        invitationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread; with no activity the completion is skipped,
                // but the timer is still released.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        completeInvitationHandling();
                    });
                }
                killInvitationTimer();
            }
        }, 5000L);
    }

    private void killInvitationTimer() {
        if (invitationTimer != null) {
            invitationTimer.cancel();
            invitationTimer = null;
        }
    }

    /**
     * Finishes invitation waiting, whether reached through the observer or the timeout. It hides
     * the progress dialog, stops observing, asks the service to handle invitees who did not
     * answer, and then sends any message held back for a new group chat.
     */
    private void completeInvitationHandling() {
        hideInvitationActivityProgress();
        unregisterParticipantsTableInvitationObserver();
        addGroupItemTableEntriesForNonRespondingInvitees();

        if (creatingGroupChat) {
            // Send the user's initial message.
            creatingGroupChat = false;
            onSendClick(false);
        }
    }

    private void showInvitationActivityProgress() {
        // Any earlier dialog is dismissed first so two progress dialogs never stack.
        hideInvitationActivityProgress();
        // Show ProgressDialog so the user sees that something is happening.
        invitationActivityProgress = new ProgressDialog(getActivity(),
                R.style.ProgressDialogTheme);
        invitationActivityProgress
                .setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        invitationActivityProgress.setIndeterminate(true);
        invitationActivityProgress.setCancelable(false); // Don't want the user to cancel it and do something else.
        invitationActivityProgress.show();
    }

    private void hideInvitationActivityProgress() {
        if (invitationActivityProgress != null) {
            invitationActivityProgress.dismiss();
            invitationActivityProgress = null;
        }
    }

    /**
     * Sends only the conversation ID; the service decides what to record for invitees who did not
     * respond.
     */
    private void addGroupItemTableEntriesForNonRespondingInvitees() {
        Intent intent = new Intent(getActivity(), AppService.class);
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.HANDLE_NON_RESPONDING_INVITEES")
                .putExtra("conversation id", mConversationId);
        getActivity().startService(intent);
    }

    /**
     * Invites recipients into the room in mConversationId, reusing the creation receiver when
     * given one. The observer is registered before the service starts so early participant changes
     * are not missed, and the timeout starts last.
     */
    private void inviteProspectiveParticipants(IMRecipient[] recipients,
            CreateMUCResultReceiver receiverToReuse) {
        final CreateMUCResultReceiver receiver = receiverToReuse == null ? new CreateMUCResultReceiver(mHandler, recipients) : receiverToReuse;
        registerParticipantsTableInvitationObserver();
        String[] jids = IMUtils.jidsForRecipients(recipients, imSystem);
        Intent intent = new Intent(getActivity(), AppService.class);
        intent.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INVITE_GROUP_CHAT_PARTICIPANTS")
                .putExtra("receiver", receiver)
                .putExtra("conversation id", mConversationId)
                .putExtra("remote jids", jids);
        getActivity().startService(intent);
        startInvitationTimer();
    }

    /**
     * General Fragment workflow methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep this fragment across configuration changes
        setRetainInstance(true);

        mUsername = Constants.getString("im_address", "");
        mHandler = new Handler();
        imSystem = IMSystemHolder.getIMSystem();
        // This is the activity for now; onActivityCreated and onResume replace it with the
        // application context.
        context = getActivity();
        mChatState = new ChatStateUpdater(imSystem, this, mHandler);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes only when the hardware keyboard is reported as definitely shown or hidden, not
        // for an undefined state.
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO
                || newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
            setTextAreaHeight();
        }
    }

    /**
     * Form used for an existing conversation. A null conversationId is derived from the
     * recipients' JIDs. View work runs only once the view exists, and onViewCreated calls this
     * again to catch up.
     */
    public void setRecipients(IMRecipient[] recipients, String conversationId) {
        log.i("setRecipients ", Arrays.toString(recipients), conversationId);

        // An empty or null recipient list marks the recipient as typed, so later recipient text
        // edits replace it.
        isCustomSmsNumber = recipients == null || recipients.length == 0;
        mRecipients = recipients;

        setConversationId(conversationId);

        if (isViewCreated) {
            mChatState.setConversation(mRecipients, mConversationId);

            if (mRecipients != null) {
                // In an enabled group chat room, recipients not yet in the participant table are
                // invited, with a progress dialog, unless removeOfflineBuddies reports that some
                // were removed.
                if (IMHelper.isGroupChatEnabled() &&
                        GroupChatManager.isGroupChatRoomId(mConversationId)) {
                    /*
                     * Make sure the text entry is focusable
                     */
                    sendText.setFocusableInTouchMode(true);
                    sendText.setFocusable(true);

                    IMRecipient[] newParticipantRecipients = checkForProspectiveParticipants();
                    if (newParticipantRecipients.length > 0) {
                        if (!removeOfflineBuddies(newParticipantRecipients)) {
                            startInvitationHandling(newParticipantRecipients);
                        }
                    }
                } else {
                    // Each recipient overwrites the focusability set by the previous one, so the
                    // last recipient decides. For [valid, invalid] the entry box ends up not
                    // focusable.
                    for ( IMRecipient recipient : mRecipients) {
                        if (!imSystem.validateImRecipient(recipient)) {
                            log.w("Cannot send to invalid remote JID ", recipient);
                            sendText.setFocusable(false);
                        } else {
                            sendText.setFocusable(true);
                            sendText.setFocusableInTouchMode(true);
                        }
                    }
                }
            }

            checkSendEnabled();
            setIntegratedChatPicker();
        }
    }

    /**
     * Stores the picker inputs, which may arrive before the view exists; the picker and hint are
     * refreshed now only if the view is created, otherwise onViewCreated applies them.
     */
    public void setConversationDetails(IMConversationType conversationType,
                                       HashMap<String, String> smsNumbers,
                                       String jid,
                                       IMRecipient currentPickerSelection,
                                       boolean userHasChangedPickerSelectionSinceLastSend,
                                       TextSenderPickerChangedListener pickerChangedListener,
                                       ListView chatHistoryListView) {
        mConversationType = conversationType;
        mSmsNumbers = smsNumbers;
        mJid = jid;

        this.userHasChangedPickerSelectionSinceLastSend = userHasChangedPickerSelectionSinceLastSend;
        this.currentPickerSelection = currentPickerSelection;

        this.pickerChangedListener = pickerChangedListener;
        this.chatHistoryListView = chatHistoryListView;

        if (isViewCreated) {
            setIntegratedChatPicker();
            setMessageEntryHint();
        }
    }

    /**
     * Returns the recipients who are not yet in the participants table of the conversation.
     */
    private IMRecipient[] checkForProspectiveParticipants() {
        List<IMRecipient> prospectiveParticipants = new ArrayList<>();
        // Find which buddies are not existing participants
        for ( IMRecipient recipient : mRecipients) {
            String jid = recipient.getJid(imSystem);
            if (!GroupChatManager.isParticipantInParticipantsTable(context, mConversationId, jid)) {
                prospectiveParticipants.add(recipient);
            }
        }
        IMRecipient[] newParticipantRecipients = new IMRecipient[prospectiveParticipants.size()];
        prospectiveParticipants.toArray(newParticipantRecipients);
        return newParticipantRecipients;
    }

    /**
     * Entry point for adding people to an existing room: shows the progress dialog, then invites
     * with a new receiver.
     */
    private void startInvitationHandling(IMRecipient[] recipients) {
        showInvitationActivityProgress();
        inviteProspectiveParticipants(recipients, null);
    }

    /**
     * Form used by the new-message screen. It also records whether a group contact is included and
     * which listener gets send and buddy callbacks. Unlike the other form, it makes the entry box
     * focusable without checking isViewCreated.
     */
    public void setRecipients(IMRecipient[] recipients,
            boolean recipientsIncludesGroupContact,
            TextSenderListener listener) {
        log.i("setRecipients ", Arrays.toString(recipients));

        isCustomSmsNumber = recipients == null || recipients.length == 0;

        /*
         * Make sure the text entry is focusable
         */
        sendText.setFocusableInTouchMode(true);
        sendText.setFocusable(true);


        // Reacts only to a change from one or no recipients to several.
        if ((mRecipients != null) &&
                (recipients != null) &&
                (mRecipients.length <= 1) &&
                (recipients.length > 1)) {
            showChatModeToast();
        }

        mRecipients = recipients;
        this.recipientsIncludesGroupContact = recipientsIncludesGroupContact;
        mListener = listener;

        if (isViewCreated) {
            mChatState.setConversation(mRecipients, mConversationId);
            checkSendEnabled();
            setGroupChatButton();
            setIntegratedChatPicker();
        }
    }

    private void showChatModeToast() {
    }

    /**
     * With a null ID, the ID is derived from the current recipients' JIDs. The draft identifier is
     * computed only on the first call and kept, so later ID changes do not move the draft.
     */
    private void setConversationId(String conversationId) {
        log.d("setConversationId ", conversationId);
        mConversationId = conversationId;

        if (mConversationId == null) {
            String[] jids = IMUtils.jidsForRecipients(mRecipients, imSystem);
            mConversationId = IMSystemHolder.getIMSystem().conversationIdForJids(jids);
        }

        getDraftIdentifier();
    }

    /***************************************************************************
     * Group chat button
     ***************************************************************************/
    private void setGroupChatButton() {
        // Don't do anything if we've detached
        if (getActivity() != null) {
            hideGroupChatButton();
        }
    }

    /**
     * Set the label in the send button according to whether there is an attachment
     */
    private void setSendButtonLabel() {
        // Returns early before onViewCreated has found the label, or when the fragment is
        // detached.
        if (sendButtonLabel == null) {
            return;
        }
        Activity currentActivity = getActivity();
        if (currentActivity == null) {
            return;
        }
        Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.GroupMessageAsMMS", true);
        // The MMS label appears only while an attachment fragment is shown.
        if (mCurrentAttachmentFragment != null) {
            sendButtonLabel.setText(R.string.send_button_mms);
        } else {
            sendButtonLabel.setText("");
        }
    }

    /**
     * Recomputes the send button state on the UI thread, because it is also called from result
     * receivers and the attachment thread. The button is enabled only if IM is allowed, there is
     * sendable text or an attachment, a recipient exists, no send is pending and no attachment is
     * being added.
     */
    private void checkSendEnabled() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (sendButton != null) {
                    boolean enabled;
                    synchronized (TextSender.this) {
                        // Enable/disable send button
                        enabled = contactAllowsIm()
                                && (imSystem.canSendText(sendText.getText().toString())
                                        || mCurrentAttachmentFragment != null)
                                && haveRemoteJidToSendTo()
                                /* Can't send while we're sending */
                                && !sending
                                /* wait for any attachment to be added */
                                && !currentlyAddingAttachment;
                    }
                    // Set the drawable rather than the background so it gets tinted correctly
                    sendButton.setImageResource(enabled ? R.drawable.active : R.drawable.send_icon);
                    sendButton.setEnabled(enabled);
                    setSendButtonLabel();
                }
                setMessageEntryHint();
            });
        }
    }

    /**
     * False for null or empty recipients.
     */
    private boolean haveRemoteJidToSendTo() {
        return mRecipients != null && mRecipients.length != 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null root leaves the layout parameters for setTextAreaHeight to set;
        // mLineCount is reset so the next resize cannot be skipped as unchanged.
        mView = inflater.inflate(R.layout.text_send, null);

        mLineCount = -1;

        return mView;
    }

    /**
     * Finds the views, sets the initial send, picker and hint states, and then replays any
     * recipients set earlier. isViewCreated must be true before that replay so the view branches
     * of setRecipients run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sendButton = view.findViewById(R.id.chat_send);
        integratedChatPickerButton = view.findViewById(R.id.integrated_chat_picker);
        groupChatButton = view.findViewById(R.id.contact_picker);
        groupChatLabel = view.findViewById(R.id.chat_group_label);
        sendText = view.findViewById(R.id.chat_entry);
        lengthIndicator = view.findViewById(R.id.chat_text_length);
        lengthIndicator.setText(imSystem.textToLengthIndication(""));
        sendButtonLabel = view.findViewById(R.id.chat_send_label);
        attachmentButton = view.findViewById(R.id.integrated_attachment_picker);
        attachmentButton.setOnClickListener(v -> pickFileTransfer());
        sendButtonLabel.setText("");
        attachmentFragmentContainer = view.findViewById(R.id.attachment_fragment_container);

        checkSendEnabled();
        hideGroupChatButton();
        setIntegratedChatPicker();
        setMessageEntryHint();

        isViewCreated = true;

        // If the recipients or the conversation ID were set before the view was created, apply these now
        // (That is, we defer any actions that must happen when the recipients or conversation are set
        // until the view exists.)
        if (mRecipients != null) {
            // A known conversation ID means the existing-conversation form; otherwise the
            // new-message form is replayed with the stored group flag and listener.
            if (mConversationId != null) {
                setRecipients(mRecipients, mConversationId);
            } else {
                setRecipients(mRecipients, recipientsIncludesGroupContact, mListener);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Switches to the application context, which outlives the activity, for preferences,
        // content resolvers and receivers.
        context = getActivity().getApplicationContext();

        setTextAreaHeight();

        /*
         * Make the keyboard's send or enter button send the text to the recipients.
         */
        sendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean processed = false;
                // IME_NULL covers the enter key from a hardware keyboard as well as the soft
                // keyboard's send action.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_NULL)) {
                    // Only allow sending if the send button is enabled.
                    if (sendButton.isEnabled()) {
                        InputMethod.hideSoftKeyboardIfFullScreen(getActivity(), v);
                        onSendClick(true);
                    }
                    // The action is consumed even when the button is disabled, so enter never
                    // falls through to default handling.
                    processed = true;
                }
                return processed;
            }
        });

        // Force a re-size of the text input region if the layout changes.
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setTextAreaHeight();
            }
        };

        sendText.addOnLayoutChangeListener(listener);
        mView.addOnLayoutChangeListener(listener);
        ((ViewGroup) mView.getParent()).addOnLayoutChangeListener(listener);
        ((ViewGroup) mView.getParent().getParent()).addOnLayoutChangeListener(listener);

        sendText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit reports composing; onResume and sends switch back to active.
                mChatState.setState(ChatState.composing);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit that enters text after the hint was shown undoes the single-line,
                // ellipsized mode used to fit the hint. It also moves the caret to the end.
                if (sendTextHintShowing && s.length() > 0) {
                    sendTextHintShowing = false;
                    sendText.setEllipsize(null);
                    sendText.setSingleLine(false);
                    sendText.setSelection(s.length());
                }
                checkSendEnabled();
                // The indicator shows whatever imSystem derives from the current text, recomputed
                // on each change.
                lengthIndicator.setText(String.valueOf(imSystem.textToLengthIndication(s.toString())));
                log.i("chars ", s.length(), " lines ", sendText.getLineCount());
                setTextAreaHeight();
            }
        });

        // The button path always passes true, so the group-chat and send-mode decisions in
        // onSendClick run.
        sendButton.setOnClickListener(view -> onSendClick(true));

        groupChatButton.setOnClickListener(view -> onToggleGroupChatModeClick());
    }

    /**
     * Toggle the stored group chat mode when tapping on the group chat button.
     */
    private void onToggleGroupChatModeClick() {
        boolean oldMmsGroupChatValue = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.GroupMessageAsMMS", true);
        boolean newMmsGroupChatValue = ! oldMmsGroupChatValue;

        if (newMmsGroupChatValue && mRecipients.length > 10) {
            new ToastDisplayer(getActivity()).showToast(R.string.chat_too_many_recipients, 15);
            return;
        }

        Constants.putBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.GroupMessageAsMMS",
                newMmsGroupChatValue);
        showGroupChatButton();

        setSendButtonLabel();

        showChatModeToast();
    }

    private void showGroupChatButton() {
        // Reads the same stored preference as the toggle, defaulting to true, to choose the on or
        // off icon and label style.
        boolean groupMode = Constants.getBoolean("com.cysadex.cp.Cable_Bahamas_Ltd_5126.GroupMessageAsMMS", true);
        if (groupMode) {
            groupChatButton.setImageResource(R.drawable.mms_group_on);
            groupChatLabel.setTextAppearance(R.style.CP_SmallButtonSubtitleOn);
        } else {
            groupChatButton.setImageResource(R.drawable.mms_group_off);
            groupChatLabel.setTextAppearance(R.style.CP_SmallButtonSubtitleOff);
        }
        groupChatButton.setVisibility(View.VISIBLE);
        groupChatLabel.setVisibility(View.VISIBLE);
    }

    private void hideGroupChatButton() {
        groupChatButton.setVisibility(View.GONE);
        groupChatLabel.setVisibility(View.GONE);
    }

    /**
     * The first recipient stands for the whole list; an empty list counts as not SMS. The array
     * must not be null.
     */
    private boolean areRecipientsSms() {
        return mRecipients.length > 0 ? mRecipients[0].isSms() : false;
    }

    // Sets the graphic on the button displayed to allow the user to pick which conversation they're sending in,
    // whether to hide the button, whether to allow clicking it and whether to grey it out.
    private void setIntegratedChatPicker() {
        int resourceId;
        boolean showPickerButton;
        boolean enablePickerButton;

        if (!IMHelper.isIntegratedSmsEnabled()) {
            resourceId = R.drawable.disabled;
            showPickerButton = false;
            enablePickerButton = false;
        } else {
            // On the new-message screen the button is shown but never clickable; its icon follows
            // the first recipient, or is greyed until someone is chosen.
            if (getActivity() instanceof IMNewActivity) {
                // New message, so display the "New" button, or a disabled button if the user hasn't
                // picked anyone yet
                showPickerButton = true;
                enablePickerButton = false;

                if (mRecipients != null && mRecipients.length > 0) {
                    if (areRecipientsSms()) {
                        resourceId = R.drawable.message_sms;
                    } else {
                        resourceId = R.drawable.message_chat;
                    }
                } else {
                    resourceId = R.drawable.disabled;
                }
            } else if ((mConversationType == IMConversationType.GROUP_CHAT) || (mConversationType == null)) {
                // Either we didn't pass in an IMConversationType, or we know it's a group chat.
                // Either way, hide the button.
                resourceId = R.drawable.disabled;
                showPickerButton = false;
                enablePickerButton = false;
            } else {
                showPickerButton = true;

                boolean autoSelected = false;

                // The picker counts as automatic for a roster request, or when the conversation's
                // JID equals the current picker selection.
                if (mConversationType == IMConversationType.ROSTER_REQUEST) {
                    autoSelected = true;
                } else if ((mJid != null) &&
                           (currentPickerSelection != null) &&
                           (mJid.equals(currentPickerSelection.getAddress()))) {
                    /*
                     * The JID is the current picker selection.
                     */
                    autoSelected = true;
                }

                // Endpoints are counted as one for the JID plus each SMS number. A contact with a
                // JID and two numbers has 3 and gets a clickable picker; a JID alone gives 1 and
                // does not.
                int numberOfParticipants = 0;

                if (mJid != null) {
                    numberOfParticipants = 1;
                }

                int numberOfSmsParticipants = (mSmsNumbers != null) ? mSmsNumbers.size() : 0;

                /*
                 * The picker can only be clicked for a one-to-one conversation with a contact that has more
                 * than one endpoint.
                 */
                if ((mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT) &&
                    ((numberOfParticipants + numberOfSmsParticipants) > 1)) {

                    if (autoSelected) {
                        resourceId = R.drawable.im_picker;
                    } else {
                        resourceId = R.drawable.sms_picker;
                    }
                    enablePickerButton = true;
                } else {
                    enablePickerButton = false;

                    if (autoSelected) {
                        resourceId = R.drawable.im_picker;
                    } else {
                        resourceId = R.drawable.sms_picker;
                    }
                }

                // The owner is told whether the current state is automatic each time a one-to-one
                // picker is set up.
                if (pickerChangedListener != null) {
                    pickerChangedListener.onPickerChanged(autoSelected);
                }
            }

            if (enablePickerButton) {
                integratedChatPickerButton.setOnClickListener(view -> {
                    log.user("Clicked the IM/SMS picker");
                    showRecipientPickerDialog();
                });
            } else {
                integratedChatPickerButton.setOnClickListener(null);
            }

            // Only the disabled icon gets the translucent colour filter; other icons are set
            // without touching the filter.
            if (resourceId == R.drawable.disabled) {
                integratedChatPickerButton.setImageResource(resourceId);
                integratedChatPickerButton.setColorFilter(Color.parseColor("#25000000"));
            } else {
                integratedChatPickerButton.setImageResource(resourceId);
            }
        }

        log.i("setIntegratedChatPicker: show ", showPickerButton, ", resourceId ", resourceId, ", clickable ", enablePickerButton);

        integratedChatPickerButton.setVisibility(showPickerButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers each SMS number whose value has no "@", with the map key passed as its type, and then
     * the JID last. The target fragment routes the choice back to onAddressSelected.
     */
    private void showRecipientPickerDialog() {
        ArrayList<IMRecipient> recipients = new ArrayList<>();
        if (mSmsNumbers != null) {
            for (Map.Entry<String, String> entry : mSmsNumbers.entrySet()) {
                if (!entry.getValue().contains("@")) {
                    recipients.add(IMRecipient.fromSmsWithType(null,
                            entry.getValue(),
                            phoneNumbers,
                            entry.getKey()));
                }
            }
        }
        if (mJid != null) {
            recipients.add(IMRecipient.fromJid(null, mJid));
        }
        IMRecipientPickerDialogFragment dialog = IMRecipientPickerDialogFragment.newInstance(recipients);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "recipient_picker");
    }

    /**
     * Marks the choice as the user's own so setPickerTo will not override it before the next send.
     * Reusing setRecipients refreshes focusability, the send state and the picker icon.
     */
    @Override
    public void onAddressSelected(IMRecipient address) {
        currentPickerSelection = address;
        userHasChangedPickerSelectionSinceLastSend = true;

        /*
         * Treat this as if we've picked a new set of recipients, such that we process the
         * integrated SMS button states.
         */
        setRecipients(new IMRecipient[]{address}, mConversationId);
    }

    @Override
    public void onAddressNotSelected() {
    }

    /**
     * Sets the entry box hint, and whether the box is enabled, from the recipients. Without
     * integrated SMS, the box is disabled when contactAllowsIm fails. With integrated SMS, the
     * hint depends on group, none, one SMS, one IM or several recipients.
     */
    private void setMessageEntryHint() {
        int resourceId = R.string.im_not_enabled;

        // If integrated SMS is not enabled, then set the message hint here. If integrated SMS is
        // enabled we'll set our own hint below.
        if (!IMHelper.isIntegratedSmsEnabled()) {
            boolean allowsIm = contactAllowsIm();

            sendText.setEnabled(allowsIm);

            if (allowsIm) {
                resourceId = R.string.send_hint;
            }

            sendText.setHint(resourceId);
        } else {
            if (IMHelper.isGroupChatEnabled() && GroupChatManager.isGroupChatRoomId(mConversationId)) {
                sendText.setHint(R.string.send_hint_integrated_sms_im_participant);
            } else if ((mRecipients == null) || (mRecipients.length == 0)) {
                sendText.setHint(R.string.send_hint_integrated_sms_no_participants);
            } else if (mRecipients.length == 1) {
                if (areRecipientsSms()) {
                    // A single SMS recipient's display address is placed into the hint string.
                    sendText.setHint(getString(R.string.send_hint_integrated_sms_sms_participant, mRecipients[0].getAddressForDisplay(phoneNumbers)));
                } else {
                    // For IM contacts, disable the edit text box entirely if we're not allowed to
                    // IM them
                    boolean allowsIm = contactAllowsIm();

                    sendText.setEnabled(allowsIm);

                    if (allowsIm) {
                        resourceId = R.string.send_hint_integrated_sms_im_participant;
                    }

                    sendText.setHint(resourceId);
                }
            } else {
                // Multiple recipients
                sendText.setHint(areRecipientsSms() ? R.string.send_hint_integrated_sms_sms_broadcast
                                                    : R.string.send_hint_integrated_sms_im_participant);
            }

            // An empty box switches to single-line ellipsized mode so a long hint fits on one
            // line. afterTextChanged undoes this on the first typed character.
            if (sendText.length() == 0) {
                sendText.setEllipsize(TextUtils.TruncateAt.END);
                sendText.setSingleLine(true);
                sendTextHintShowing = true;
            }
        }
    }

    /*
     * Works out how much space is available for the text input box and sizes it, growing with the
     * text up to a limit. Called from layout change listeners, plus when text gets added.
     */
    private void setTextAreaHeight() {
        // Space above us is available.
        ViewGroup textEntryLayout = (ViewGroup) mView.getParent();
        if (textEntryLayout == null) {
            return;
        }
        int topHeight = 0;
        int numKids = textEntryLayout.getChildCount();
        for (int i = 0; i < numKids; i++) {
            View child = textEntryLayout.getChildAt(i);

            // Space taken by the recipient area above, when the parent contains it, is removed
            // from the available space.
            if (child.getId() == R.id.im_new_msg) {
                topHeight = child.getHeight();
                break;
            }
        }

        int fullPageHeight = textEntryLayout.getHeight();
        // Available space is the parent height minus the top area and a 10-pixel margin.
        int space = fullPageHeight - topHeight - 10;
        int lineCount = sendText.getLineCount();
        if (lineCount == 0) {
            lineCount = 1;
        }
        int requestedHeight = 0;
        int attachmentFragmentHeight = 0;
        // If there is an attachment, make sure we take it into account
        if (mCurrentAttachmentFragment != null) {
            attachmentFragmentHeight = getResources().getDimensionPixelSize(R.dimen.mmsAttachmentHeight);
        }
        // The height is built from mLineCount and mSpace as stored by the previous pass; each pass
        // stores new values below. For example, with mLineCount 2, line height 40 and no
        // attachment: (2 + 1) × 40 + 10 = 130, and an attachment adds its fixed dimension.
        requestedHeight = ((mLineCount + 1) * sendText.getLineHeight()) + 10 + attachmentFragmentHeight;

        // If there is nothing above the text entry box, leave one line of space spare.
        if (topHeight == 0) {
            requestedHeight = Math.min(requestedHeight, mSpace - sendText.getLineHeight());
        } else {
            requestedHeight = Math.min(requestedHeight, mSpace);
        }

        // Never go below 48dp (the height of a button).
        if (requestedHeight < ViewUtils.dpToPx(getActivity(), 48)) {
            requestedHeight = ViewUtils.dpToPx((getActivity()), 48);
        }
        // Don't allow ourself to grow more than 5 lines high
        if (requestedHeight >= (sendText.getLineHeight() * 5)) {
            requestedHeight = sendText.getLineHeight() * 5 + sendText.getLineHeight() / 2;
        }

        log.d("Full: ", fullPageHeight, " top: ", topHeight, " space: ", space, " line count: ", lineCount,
                " current height: ", mView.getHeight(), " requested height: ", requestedHeight);

        // Only update when something has changed, so that layout passes settle.
        final int finalRequestedHeight = requestedHeight;
        // Applying new layout parameters triggers the layout listeners, which call this again;
        // returning when nothing has changed stops that loop.
        if (mLineCount == lineCount && space == mSpace && finalRequestedHeight == mHeight && finalRequestedHeight == mView.getHeight()) {
            return;
        } else {
            mLineCount = lineCount;
            mSpace = space;
            mHeight = finalRequestedHeight;
        }

        // Posted to the UI thread because this can be reached from the attachment background
        // thread. The parent and grandparent are asked to lay out too, so the new height is used.
        getActivity().runOnUiThread(() -> {
            ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
            layoutParams.height = mHeight;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mView.setLayoutParams(layoutParams);
            sendText.requestLayout();
            sendText.invalidate();
            mView.requestLayout();
            mView.invalidate();
            // Lay out the parents as well.
            mView.getParent().requestLayout();
            mView.getParent().getParent().requestLayout();
        });
    }

    /**
     * Unpacks a parcel, which may be null, into URI, MIME type and file name, and delegates.
     */
    void useThisTextAndAttachment(String processedText, AttachmentParcel attachmentParcel) {
        String attachmentUri = null;
        String attachmentMimeType = null;
        String attachmentFileName = null;

        if (attachmentParcel != null) {
            attachmentUri = attachmentParcel.getUri();
            attachmentMimeType = attachmentParcel.getMimeType();
            attachmentFileName = attachmentParcel.getFileName();
        }
        useThisTextAndAttachment(processedText, attachmentUri, attachmentMimeType, attachmentFileName);
    }

    /**
     * Replaces the entry text and stored draft text with processedText, treating null as empty,
     * and then applies the attachment, if any.
     */
    void useThisTextAndAttachment(String processedText, String attachmentUri,
                                  String attachmentMimeType, String attachmentFileName) {

        sendText.setText("");

        if (processedText != null) {
            sendText.append(processedText);
            lengthIndicator.setText(String.valueOf(imSystem.textToLengthIndication(processedText)));
            saveDraftText(processedText);
        } else {
            lengthIndicator.setText(String.valueOf(imSystem.textToLengthIndication("")));
            saveDraftText("");
        }

        useThisAttachment(attachmentUri, attachmentMimeType, attachmentFileName);
    }

    /**
     * Shows the attachment described by the URI, picking the fragment class from the MIME type. A
     * null or empty URI leaves the current attachment as it is. If the URI can no longer be
     * opened, the exception is logged and nothing is added.
     */
    private void useThisAttachment(String attachmentUri, String attachmentMimeType,
            String attachmentFileName) {
        if (attachmentUri != null && attachmentUri.length() > 0) {
            AttachmentFragment newFragment = null;
            try {
                // Check that the attachment can still be opened
                CloseableUtils.safeClose(getActivity().getContentResolver().openInputStream(Uri.parse(attachmentUri)));

                AttachmentType type = AttachmentType.fromMimeType(attachmentMimeType);
                switch (type) {
                    case IMAGE:
                        newFragment = MmsImageAttachmentFragment.newInstance(Uri.parse(attachmentUri),
                                                                             attachmentMimeType,
                                                                             attachmentFileName);
                        break;
                    case VIDEO:
                        newFragment = MmsVideoAttachmentFragment.newInstance(Uri.parse(attachmentUri),
                                                                             attachmentMimeType,
                                                                             attachmentFileName);
                        break;
                    case AUDIO:
                        newFragment = MmsAudioAttachmentFragment.newInstance(Uri.parse(attachmentUri),
                                                                             attachmentMimeType,
                                                                             attachmentFileName);
                        break;
                    case UNKNOWN:
                    // Unknown and absent MIME types both get the unsupported-attachment fragment
                    // rather than being dropped.
                    case NONE:
                        newFragment = MmsUnsupportedAttachmentFragment.newInstance(Uri.parse(attachmentUri),
                                                                                   attachmentMimeType,
                                                                                   attachmentFileName);
                        break;
                }

                if (newFragment != null) {
                    newFragment.setArgsAndTarget(Uri.parse(attachmentUri),
                                                 attachmentFileName,
                                                 attachmentMimeType,
                                                 TextSender.this);
                    log.i("Created new fragment for: ",
                          attachmentUri,
                          " filename: ",
                          attachmentFileName);
                    // Passing false skips the refresh inside, because the send state and height
                    // are refreshed below in every case.
                    refreshAfterAttachmentChange(newFragment, false);
                }
            } catch (Exception e) {
                log.exception("Exception checking for " +
                              attachmentUri,
                              e);
            }
        }

        checkSendEnabled();
        setTextAreaHeight();
    }

    private void saveDraftText(String draft) {
        // Writes asynchronously with apply; an empty string is how a sent or cleared draft is
        // recorded.
        log.i("Save draft text: ", draft, " using ID ", getDraftIdentifier());
        SharedPreferences.Editor editor = formPreferenceName().edit();
        editor.putString(DRAFT_MESSAGE, draft).apply();
    }

    private void restoreDraft() {
        SharedPreferences preferences = formPreferenceName();
        // Missing keys read as empty strings, which restore no text and no attachment.
        String draft = preferences.getString(DRAFT_MESSAGE, "");
        log.d("Restore draft text: ", draft);

        useThisTextAndAttachment(draft,
                                 preferences.getString(DRAFT_ATTACHMENT_URI, ""),
                                 preferences.getString(DRAFT_ATTACHMENT_MIME_TYPE, ""),
                                 preferences.getString(DRAFT_ATTACHMENT_FILENAME, ""));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application context is taken again here, because the activity may have been
        // recreated while this instance was retained.
        context = getActivity().getApplicationContext();

        // restoreDraft empties the entry box first, so resuming replaces the box contents with the
        // saved draft.
        restoreDraft();
        mChatState.setState(ChatState.active);
    }

    @Override
    public void onDestroy() {
        mChatState.stop();
        // The participant observer is removed here in case invitation handling never completed.
        unregisterParticipantsTableInvitationObserver();
        super.onDestroy();
    }

    /**
     * Computed once and cached. Every new-message screen uses a null conversation, so they share
     * one draft per user; a conversation uses its own ID.
     */
    private String getDraftIdentifier() {
        if (draftIdentifier == null) {
            if (getActivity() instanceof IMNewActivity) {
                draftIdentifier = IMUtils.getDraftIdentifier(mUsername, null);
            } else {
                draftIdentifier = IMUtils.getDraftIdentifier(mUsername, mConversationId);
            }
        }

        return draftIdentifier;
    }

    /**
     * Opens the private preferences file whose name is the draft identifier.
     */
    private SharedPreferences formPreferenceName() {
        return context.getSharedPreferences(getDraftIdentifier(), Context.MODE_PRIVATE);
    }

    @Override
    public void onPause() {
        // The untrimmed text is saved as typed, while onSendClick trims before sending.
        saveDraftText(sendText.getText().toString());
        mChatState.setState(ChatState.gone);
        super.onPause();
    }

    /**
     * A present attachment writes its own draft keys through saveToDraft; otherwise the three
     * attachment keys are emptied.
     */
    private void saveCurrentAttachmentToDraft(Context appContext) {
        final String draftIdent = getDraftIdentifier();
        SharedPreferences.Editor editor = formPreferenceName().edit();
        if (mCurrentAttachmentFragment != null) {
            mCurrentAttachmentFragment.saveToDraft(appContext,
                                                   editor,
                                                   draftIdent);
        } else {
            log.i("Clearing draft fragment: ", draftIdent);
            editor.putString(DRAFT_ATTACHMENT_URI, "");
            editor.putString(DRAFT_ATTACHMENT_MIME_TYPE, "");
            editor.putString(DRAFT_ATTACHMENT_FILENAME, "");
        }
        editor.apply();
    }

    /**
     * Functionality callable from other activities
     */
    public void onSendClick(boolean initiateSend) {
        log.i("onSendClick", initiateSend ? " initiateSend" : "");

        int msgLength;
        synchronized (this)  {
            if (sending)  {
                return;
            }

            if (getActivity() instanceof IMNewActivity) {
                // The new-message screen can veto the send while it tidies its contact list.
                if (!((IMNewActivity) getActivity()).tidyContactsWhenSendPressed()) {
                    return;
                }
            }

            // Leading and trailing whitespace is removed before the length checks and the send.
            String text = sendText.getText().toString().trim();
            Uri attachmentUri = null;
            String attachmentMimeType = null;
            String attachmentFileName = null;
            if (mCurrentAttachmentFragment != null && mCurrentAttachmentFragment.getAttachmentUri() != null) {
                attachmentUri = mCurrentAttachmentFragment.getAttachmentUri();
                attachmentMimeType = mCurrentAttachmentFragment.getAttachmentMimeType();
                attachmentFileName = mCurrentAttachmentFragment.getAttachmentFileName();
            }

            AttachmentType attachmentType = AttachmentType.NONE;

            // With no attachment fragment the type is NONE, which the failure analytic receives.
            if (mCurrentAttachmentFragment != null) {
                attachmentType = AttachmentType.fromMimeType(mCurrentAttachmentFragment.getAttachmentMimeType());
            }

            if (initiateSend) {
                // This is a send initiated by the user pressing the "Send" button.
                boolean groupChat = false;

                // An existing enabled group chat room is sent to as a group, using the current
                // conversation ID.
                if (IMHelper.isGroupChatEnabled() && (mConversationId != null) &&
                        GroupChatManager.isGroupChatRoomId(mConversationId)) {

                    groupChat = true;
                    sendAs = 2;
                }

                if (!groupChat) {

                    // A group contact, or several non-SMS recipients, leads to creating a group
                    // chat first. The send stops here and runs again from
                    // completeInvitationHandling once invitations are done.
                    if (IMHelper.isGroupChatEnabled() &&
                            (mRecipients != null) &&
                            (recipientsIncludesGroupContact || (mRecipients.length > 1 && !areRecipientsSms()))) {
                        // Create the group chat first; the message is sent once the invitations
                        // have been handled.
                        sendAs = 2;
                        createGroupChat();
                        return;
                    }

                    // Not a group message, so derive the conversation ID from the recipients.
                    setConversationId(null);

                    setSendAsForNonGroupIM(attachmentUri);
                }
            }
            // Checked before the entry box is cleared, so a full store leaves the user's text and
            // attachment in place.
            if ((attachmentUri != null) && (IMProvider.attachmentStorageIsFull(context))) {
                new ToastDisplayer(getActivity()).showToastTop(R.string.attachment_storage_full_for_send, Toast.LENGTH_LONG);
                return;
            }
            // The box and attachment are cleared before sending; a failed result puts them back
            // through the receiver.
            sendText.setText("");
            refreshAfterAttachmentChange(null, true);
            checkSendEnabled();
            mFailed = false;
            // Reset so the new batch counts only its own sends; each send intent adds one.
            outstanding = 0;
            sendTextAndAttachment(text, attachmentUri, attachmentMimeType, attachmentFileName, attachmentType);
            msgLength = text.length();
        }
        mChatState.setState(ChatState.active);
        log.user("Send chat message length ", msgLength);
        AnalyticsAgent.logEvent("IM send message", "message length", msgLength);
    }

    /*
     * Chooses the send mode for non-group messages, depending on the number of recipients.
     */
    private void setSendAsForNonGroupIM(Uri attachmentUri) {
        if (mRecipients != null) {
            boolean multipleRecipients = mRecipients.length > 1;
            if (multipleRecipients) {
                sendAs = 3;
            } else {
                sendAs = 1;
            }
        }
    }

    /**
     * Sends text with no attachment to the given recipients, under the given conversation ID.
     */
    private void sendTextOnly(String processedText, IMRecipient[] theseRecipients, String theseRecipientsConversationId, boolean restartChat) {
        sendTextAndAttachment(processedText, null, null, null, null, theseRecipients, theseRecipientsConversationId, restartChat);
    }

    /**
     * Starts one send intent to AppService and registers it as pending. The attachment size is
     * read now, so a failure analytic can report it later. The receiver gets copies of the text,
     * attachment details, JIDs, conversation ID and contact ID it needs to open the chat or
     * restore the draft.
     */
    private void sendTextAndAttachment(String processedText, Uri attachmentUri, String attachmentMimeType, String attachmentFileName, AttachmentType attachmentType, IMRecipient[] theseRecipients, String theseRecipientsConversationId, boolean restartChat) {
        // Counting under the fragment lock keeps the count in step with the receivers, which
        // decrement it under the same lock.
        synchronized (this) {
            outstanding++;

            if (outstanding != 0) {
                sending = true;
            }
        }

        String[] theseJIDs = new String[theseRecipients.length];
        for (int i = 0; i < theseRecipients.length; i++) {
            // Each recipient's JID is converted with the current sendAs, so sendAs must be set
            // before this call.
            theseJIDs[i] = imSystem.convertJidToJid(theseRecipients[i].getJid(imSystem), sendAs == 4);
        }

        // A contact ID is kept only for a single recipient; zero makes the receiver open the chat
        // by conversation ID.
        long theseRecipientsContactId = theseRecipients.length == 1 ? theseRecipients[0].getContactId() : 0;
        boolean isNewChat = getActivity() instanceof IMNewActivity;
        final long attachmentSize;
        final String attachmentUriString;
        SharedPreferences preferences = formPreferenceName();
        if (attachmentUri != null) {
            attachmentSize = IMProcessor.getAttachmentSize(context, attachmentUri);
            attachmentUriString = attachmentUri.toString();
        } else {
            attachmentSize = 0;
            attachmentUriString = null;
        }

        // Now the user has pressed the button, they have another chance to express
        // a preference in the picker.
        userHasChangedPickerSelectionSinceLastSend = false;

        SendResultReceiver receiver =
                new SendResultReceiver(context,
                                       mHandler,
                                       preferences,
                                       isNewChat,
                                       processedText,
                                       attachmentUriString,
                                       attachmentMimeType,
                                       attachmentFileName,
                                       attachmentType,
                                       attachmentSize,
                                       theseJIDs,
                                       theseRecipientsConversationId,
                                       theseRecipientsContactId,
                                       !restartChat);
        Intent intent = new Intent(getActivity(), AppService.class)
                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.SEND_MESSAGE")
                .putExtra(Intent.EXTRA_TEXT, processedText)
                .putExtra("receiver", receiver)
                .putExtra("remote jids", theseJIDs)
                .putExtra("conversation id", theseRecipientsConversationId)
                .putExtra("send_as", sendAs);
        if (attachmentUri != null) {
            intent.putExtra("attachment", attachmentUri.toString());
        }
        if (chatHistoryListView != null) {
            // Posted so the history list scrolls to its last row after its pending layout.
            chatHistoryListView.post(() -> {
                // Scroll the chat history to the bottom.
                chatHistoryListView.setSelection(chatHistoryListView.getCount() - 1);
            });
        }
        getActivity().startService(intent);
    }

    /**
     * Splits one send into send intents for the right recipients. The storage check is repeated
     * for callers that come here directly. Empty text with no attachment, or null recipients, logs
     * an error and sends nothing.
     */
    private void sendTextAndAttachment(String processedText, Uri attachmentUri, String attachmentMimeType, String attachmentFileName, AttachmentType attachmentType) {
        if ((attachmentUri != null) && (IMProvider.attachmentStorageIsFull(context))) {
            new ToastDisplayer(getActivity()).showToastTop(R.string.attachment_storage_full_for_send, Toast.LENGTH_LONG);
            return;
        }

        if (((processedText.length() == 0) && (attachmentUri == null)) || (mRecipients == null)) {
            // Nothing to send or nobody to send to.
            log.e("sendTextAndAttachment - no way to send!");
            return;
        }

        if (IMHelper.isIntegratedSmsEnabled()) {
            // In integrated mode a one-to-one conversation sends only to the picker selection,
            // which must be set, and sendAs follows whether that selection is SMS.
            if ((mConversationType == IMConversationType.ONE_TO_ONE_NO_CONTACT) ||
                (mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT) ||
                (mConversationType == IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS)) {
                // One-to-one conversations send to the picker selection
                IMRecipient[] recipients = new IMRecipient[1];
                recipients[0] = currentPickerSelection;

                sendAs = currentPickerSelection.isSms() ? 3 : 1;

                String jid = currentPickerSelection.getJid(imSystem);
                sendTextOnly(processedText, recipients, imSystem.conversationIdForJid(jid), false);
            } else if (areRecipientsSms()) {
                // Multiple SMS recipients are each sent an individual message.  Notify the user of this.
                if (mRecipients.length > 1) {
                    new ToastDisplayer(getActivity()).showToast(R.string.chat_send_as_individual, 5);
                }

                for (IMRecipient recipient: mRecipients) {
                    IMRecipient[] recipients = new IMRecipient[1];
                    recipients[0] = recipient;

                    // Sending as SMSes.
                    sendAs = 3;

                    String jid = recipient.getJid(imSystem);
                    sendTextOnly(processedText, recipients, imSystem.conversationIdForJid(jid), mRecipients.length > 1);
                }
            } else {
                // Non-SMS recipients outside a one-to-one conversation go out as one send to all
                // of them.
                sendTextOnly(processedText, mRecipients, mConversationId, false);
            }
        } else {
            // We don't have an integrated SMS mode. All messages go to the IM network.
            sendTextOnly(processedText, mRecipients, mConversationId, false);
        }
    }

    /**
     * Marks creation in progress; the subject dialog appears unless removeOfflineBuddies reports
     * removals, in which case the offline-contacts dialog continues the flow.
     */
    private void createGroupChat() {
        creatingGroupChat = true;

        if (!removeOfflineBuddies(mRecipients)) {
            // Nothing was removed, so no offline buddies encountered. Time to go!
            readyToCreateGroupChat();
        }
    }

    /**
     * Asks for a subject with a generated default; a positive answer continues in
     * completeCreateGroupChat.
     */
    private void readyToCreateGroupChat() {
        IMSetConversationSubjectDialogFragment dialog =
                IMSetConversationSubjectDialogFragment.newInstance(TextSender.this,
                                                                   null,
                                                                   GroupChatManager.getNewGroupChatDefaultSubject(getActivity()));
        dialog.show(getFragmentManager(), "set_conversation_subject");
    }

    @Override
    public void onSetConversationSubjectNegativeClick() {
    }

    @Override
    public void onSetConversationSubjectPositiveClick(String originalSubject, String userSubject) {
        completeCreateGroupChat(userSubject);
    }

    /**
     * Pauses the listener's buddy-change updates, shows progress and asks the service to create
     * the room. The receiver keeps the recipients so it can invite them once the room exists.
     */
    private void completeCreateGroupChat(String userSubject) {
        if (mListener != null) {
            mListener.inhibitBuddyChangeListeners();
        }
        showInvitationActivityProgress();

        CreateMUCResultReceiver receiver = new CreateMUCResultReceiver(mHandler, mRecipients);

        String[] used = IMUtils.jidsForRecipients(mRecipients, imSystem);
        Intent msg = new Intent(getActivity(), AppService.class);
        msg.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.CREATE_GROUP_CHAT").putExtra(
                "receiver", receiver).putExtra(
                "remote jids", used).putExtra("subject",
                userSubject);
        getActivity().startService(msg);
    }

    /**
     * Reads presence from the first roster row for the recipient's JID; no row, or a null cursor,
     * counts as offline.
     */
    private boolean isBuddyOnline(IMRecipient recipient) {
        boolean online = false;

        try (Cursor cursor = ManagedCursor.query(context.getContentResolver(), IMUtils
                .getRosterUri(recipient.getJid(imSystem)), JidRosterEntry.RosterQuery.PROJECTION)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    JidRosterEntry entry = JidRosterEntry.fromRosterEntry(context, cursor);
                    online = entry.presence.isOnline;
                }
            }
        }
        return online;
    }

    private void showOfflineBuddiesPopup(ArrayList<IMRecipient> acceptedRecipients, ArrayList<IMRecipient> offline) {
        IMCannotAddContactsDialogFragment.newInstance(this, acceptedRecipients, offline, false)
                .show(getFragmentManager(), "attachment_type_chooser");
    }

    private boolean removeOfflineBuddies(IMRecipient[] recipients) {
        return false;
    }

    /**
     * Continues with the contacts the user kept. During creation this shows the subject dialog;
     * otherwise those contacts are invited into the existing room. An empty list does nothing and
     * leaves any creation flag set.
     */
    @Override
    public void onFinishIMCannotAddContactsChooserDialog(final IMCannotAddContactsDialogFragment dialogFragment, List<IMRecipient> willing){
        dialogFragment.dismiss();
        if (!willing.isEmpty()) {
            /*
             * What we need to do with these people depends on our context
             */
            if (creatingGroupChat) {
                // If we're creating a group chat, they are accepted
                readyToCreateGroupChat();
            } else {
                // We are adding participants to an existing group chat
                startInvitationHandling(willing.toArray(new IMRecipient[willing.size()]));
            }
        }
        return;
    }

    public void requestFocus() {
        sendText.requestFocus();
        // Resizes after focusing, because the keyboard can change the space available.
        setTextAreaHeight();
    }

    /**
     * Opens the attachment type chooser unless attachment storage is full. A second attachment is
     * refused unless allowReplace is true.
     */
    public void displayAttachmentTypeChooser(boolean allowReplace) {
        if (IMProvider.attachmentStorageIsFull(context)) {
            new ToastDisplayer(getActivity()).showToastTop(R.string.attachment_storage_full_for_send, Toast.LENGTH_LONG);
        } else if (allowReplace || (mCurrentAttachmentFragment == null)) {
            MmsAttachmentTypeChooserDialogFragment dialog = MmsAttachmentTypeChooserDialogFragment.newInstance(this);
            dialog.show(getFragmentManager(), "attachment_type_chooser");
        } else {
            new ToastDisplayer(getActivity()).showToastTop(R.string.message_limited_to_one_attachment, Toast.LENGTH_LONG);
        }
    }

    // Called with the attachment type chosen by the user.
    @Override
    public void onFinishMmsAttachmentTypeChooserDialog(Integer userChoice) {
        if (userChoice == MmsAttachmentTypeChooserDialogFragment.MMS_PICK_PHOTO_CHOICE) {
            log.i("user chose to pick photo");
            pickPhotoAttachment();
        } else if (userChoice == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE) {
            log.i("user to take photo");
            capturePhotoAttachment();
        } else if (userChoice == MmsAttachmentTypeChooserDialogFragment.MMS_PICK_AUDIO_CHOICE) {
            log.i("user chose to pick audio");
            pickAudioAttachment();
        } else if (userChoice == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_AUDIO_CHOICE) {
            log.i("user chose to capture audio");
            captureAudioAttachment();
        } else if (userChoice == MmsAttachmentTypeChooserDialogFragment.MMS_PICK_VIDEO_CHOICE) {
            log.i("user chose to pick video");
            pickVideoAttachment();
        } else if (userChoice == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_VIDEO_CHOICE) {
            log.i("user chose to capture video");
            captureVideoAttachment();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        log.lifecycle("onAttach: ", activity);

        // Stored so callers have a context from attach onward; later lifecycle steps replace it.
        this.context = activity;
    }

    /**
     * Builds an attachment fragment from a picker or capture result and adds it on a background
     * thread. File-transfer results start a transfer instead and produce no fragment.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AttachmentFragment newFragment = null;
        Uri attachmentUri = null;

        switch (requestCode) {
            case MmsAttachmentTypeChooserDialogFragment.MMS_PICK_PHOTO_CHOICE:
                newFragment = handleImagePicked(resultCode, data);
                break;

            case MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE:
                newFragment = handleImageCaptured(resultCode);
                break;

            case MmsAttachmentTypeChooserDialogFragment.MMS_PICK_AUDIO_CHOICE:
                newFragment = handleAudioPicked(resultCode, data);
                break;

            case MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_AUDIO_CHOICE:
                newFragment = handleAudioCaptured(resultCode, data);
                break;

            case MmsAttachmentTypeChooserDialogFragment.MMS_PICK_VIDEO_CHOICE:
                newFragment = handleVideoPicked(resultCode, data);
                break;

            case MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_VIDEO_CHOICE:
                newFragment = handleVideoCaptured(resultCode, data);
                break;

            case MmsAttachmentTypeChooserDialogFragment.FILE_TRANSFER_PICKER:
                newFragment = handleFilePicked(resultCode, data);
                break;

            default:
                break;
        }

        if (newFragment != null) {
            // The camera writes to the file URI chosen in capturePhotoAttachment, so that stored
            // URI is used; every other result takes its URI from the returned intent.
            if (requestCode == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE) {
                attachmentUri = imageCaptureFileUri;
            } else {
                attachmentUri = data.getData();
            }

            final AttachmentFragment finalNewFragment = newFragment;
            final Uri attachmentUriToAdd = attachmentUri;
            // A captured photo is a temporary file which is deleted once the attachment has been added.
            final boolean deleteFileIsTemp = requestCode == MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE;

            // Try to keep access to the URI.
            try {
                // Tries to keep long-term read access to the URI. Which flag is requested depends
                // on the activity's launching intent flags, not on the result intent. URIs without
                // a persistable grant make this throw, and the exception is only logged.
                boolean isForReading = (getActivity().getIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
                getActivity().getContentResolver().takePersistableUriPermission(attachmentUriToAdd,
                    isForReading ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0);
                List<UriPermission> uriPermissions = getActivity().getContentResolver().getPersistedUriPermissions();
                log.i("got permissions ", uriPermissions);
            } catch (Exception e) {
                log.d("Exception persisting permission grant", e);
            }

            String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), attachmentUriToAdd);
            Uri attachmentUri1 = attachmentUriToAdd;
            // The fragment is given the MIME type and file name resolved from the URI itself
            // rather than values from the picker.
            newFragment.setArgsAndTarget(attachmentUri1,
                                         IMProvider.filenameFromUri(getActivity().getContentResolver(), attachmentUri1),
                                         mimeType,
                                         TextSender.this);

            // Both the fragment and the fragment's own flag are marked as adding, and the button
            // is disabled at once. refreshAfterAttachmentChange clears both.
            newFragment.setCurrentlyAddingAttachment(true);

            // Disable sending until the attachment has been added.
            sendButton.setEnabled(false);
            currentlyAddingAttachment = true;
            (new Thread() {
                @Override
                public void run() {
                    log.i("Adding attachment ", attachmentUriToAdd, " on background thread");
                    refreshAfterAttachmentChange(finalNewFragment, true);
                    log.i("Finished adding attachment ", attachmentUriToAdd);
                    if (deleteFileIsTemp) {
                        File tmpFile = new File(attachmentUriToAdd.getPath());
                        boolean result = tmpFile.delete();
                        log.i(result ? "Succeeded" : "Failed", " deleting ", attachmentUriToAdd);
                    }
                }
            }).start();
        }
    }

    /**
     * Accepts a picked image only when its MIME type resolves to IMAGE; otherwise it shows a toast
     * and returns null. Picking a GIF also shows the GIF toast.
     */
    private AttachmentFragment handleImagePicked(int resultCode, Intent data) {
        AttachmentFragment newFragment = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data.getData() == null) {
                log.i("Image pick - null returned");
            } else {
                String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), data.getData());
                if (AttachmentType.fromMimeType(mimeType) != AttachmentType.IMAGE) {
                    new ToastDisplayer(getActivity()).showToastTop(R.string.mms_cannot_infer_attachment_type, Toast.LENGTH_LONG);
                } else {
                    log.d("pick result ", data);
                    log.i("User picked a photo");
                    newFragment = MmsImageAttachmentFragment.newInstance(context, data.getData());
                    maybeShowGifWillBeSentAsImageToast(mimeType, getActivity());
                }
            }
        }

        return newFragment;
    }

    /**
     * A picked file goes straight to a file transfer to the first recipient's JID. The method
     * returns null in every case, so no attachment fragment is ever shown for it.
     */
    private AttachmentFragment handleFilePicked(int resultCode, Intent data) {
        AttachmentFragment newFragment = null;
        if (resultCode == Activity.RESULT_OK) {
            Uri dataUri = data.getData();
            if (dataUri == null) {
                log.i("File pick - null returned");
                new ToastDisplayer(getActivity()).showToast(R.string.ft_file_selection_failed, Toast.LENGTH_LONG);
            } else {
                log.d("pick result ", data);
                IMRecipient singleRecipient = (mRecipients != null && mRecipients.length > 0) ? mRecipients[0] : null;
                if (singleRecipient != null) {
                    log.user("Selected ", dataUri, " for transfer");

                    IMFileTransferHelper.send(context, dataUri, singleRecipient.getJid(imSystem));
                } else {
                    log.e("Attempted to start file transfer to null recipient: ", dataUri);
                }
            }
        } else {
            log.i("Picker activity returned ", resultCode);
        }

        return newFragment;
    }

    /**
     * Same transfer as a picked file, for a URI supplied by the caller; it is logged and ignored
     * when there is no recipient.
     */
    public void sendFile(Uri fileUri) {
        IMRecipient singleRecipient = (mRecipients != null && mRecipients.length > 0) ? mRecipients[0] : null;
        if (singleRecipient != null) {
            log.user("Selected ", fileUri, " for transfer");

            IMFileTransferHelper.send(context, fileUri, singleRecipient.getJid(imSystem));
        } else {
            log.e("Attempted to start file transfer to null recipient: ", fileUri);
        }
    }

    /**
     * Puts the text in the box and goes through the send button's click listener, the same path as
     * a tap.
     */
    public void sendTextToRecipient(String text) {
        sendText.setText(text);
        sendButton.performClick();
    }

    /**
     * Uses the file the camera was told to write. It is accepted only if the file exists and is
     * not empty, since a cancelled or failed capture can leave nothing behind.
     */
    private AttachmentFragment handleImageCaptured(int resultCode) {
        AttachmentFragment newFragment = null;

        if (resultCode == Activity.RESULT_OK) {
            if (imageCaptureFileUri == null) {
                log.i("Image capture - null returned");
            } else {
                File imageFile = new File(imageCaptureFileUri.getPath());

                if (imageFile.exists() && imageFile.length() > 0) {
                    log.i("Image captured");
                    newFragment = MmsImageAttachmentFragment.newInstance(context, imageCaptureFileUri);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            log.i("Image capture cancelled");
        } else {
            log.d("Image capture request failed");
        }

        return newFragment;
    }

    /**
     * Checks that the MIME type resolves to AUDIO and that the size is at most 2,097,152 bytes (2
     * MiB), inclusive; anything else gets a toast and returns null.
     */
    private AttachmentFragment handleAudioPicked(int resultCode, Intent data) {
        AttachmentFragment newFragment = null;
        if (resultCode == Activity.RESULT_OK) {
            log.d("pick result ", data);
            log.i("User picked audio");
            if (data.getData() == null) {
                log.i("Audio pick - null returned");
            } else {
                String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), data.getData());
                if (AttachmentType.fromMimeType(mimeType) != AttachmentType.AUDIO) {
                    new ToastDisplayer(getActivity()).showToastTop(R.string.mms_cannot_infer_attachment_type, Toast.LENGTH_LONG);
                } else {
                    if (IMProcessor.getAttachmentSize(context, data.getData()) <= 2097152L) {
                        newFragment = MmsAudioAttachmentFragment.newInstance(context, data.getData());
                    } else {
                        new ToastDisplayer(getActivity()).showToastTop(R.string.mms_audio_attachment_too_large_to_send, Toast.LENGTH_LONG);
                    }
                }
            }
        }
        return newFragment;
    }

    /**
     * No MIME check is made for recorded audio; only the same 2 MiB size limit applies.
     */
    private AttachmentFragment handleAudioCaptured(int resultCode, Intent data) {
        AttachmentFragment newFragment = null;
        if (resultCode == Activity.RESULT_OK) {
            log.i("audio captured");
            if (data.getData() == null) {
                log.i("Audio capture - null returned");
            } else {
                if (IMProcessor.getAttachmentSize(context, data.getData()) <= 2097152L) {
                    newFragment = MmsAudioAttachmentFragment.newInstance(context, data.getData());
                } else {
                    new ToastDisplayer(getActivity()).showToastTop(R.string.mms_audio_attachment_too_large_to_send, Toast.LENGTH_LONG);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            log.i("audio capture cancelled");
        } else {
            log.d("audio capture request failed");
        }

        return newFragment;
    }

    /**
     * Same rules as picked audio: the type must resolve to VIDEO, and the size must be at most
     * 2,097,152 bytes.
     */
    private AttachmentFragment handleVideoPicked(int resultCode, Intent data) {
        AttachmentFragment newFragment = null;
        if (resultCode == Activity.RESULT_OK) {
            log.i("User picked video");
            if (data.getData() == null) {
                log.i("Video pick - null returned");
            } else {
                String mimeType = AttachmentType.mimeTypeFromUri(getActivity(), data.getData());
                if (AttachmentType.fromMimeType(mimeType) != AttachmentType.VIDEO) {
                    new ToastDisplayer(getActivity()).showToastTop(R.string.mms_cannot_infer_attachment_type, Toast.LENGTH_LONG);
                } else {
                    if (IMProcessor.getAttachmentSize(context, data.getData()) <= 2097152L) {
                        newFragment = MmsVideoAttachmentFragment.newInstance(context, data.getData());
                    } else {
                        new ToastDisplayer(getActivity()).showToastTop(R.string.mms_video_attachment_too_large_to_send, Toast.LENGTH_LONG);
                    }
                }
            }
        }
        return newFragment;
    }

    /**
     * Recorded video is checked only against the 2 MiB size limit, matching the size limit given
     * to the camera.
     */
    private AttachmentFragment handleVideoCaptured(int resultCode, Intent data) {
        AttachmentFragment newFragment = null;
        if (resultCode == Activity.RESULT_OK) {
            log.i("video captured");
            if (data.getData() == null) {
                log.i("Video captured - null returned");
            } else {
                if (IMProcessor.getAttachmentSize(context, data.getData()) <= 2097152L) {
                    newFragment = MmsVideoAttachmentFragment.newInstance(context, data.getData());
                } else {
                    new ToastDisplayer(getActivity()).showToastTop(R.string.mms_video_attachment_too_large_to_send, Toast.LENGTH_LONG);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            log.i("video capture cancelled");
        } else {
            log.d("video capture request failed");
        }

        return newFragment;
    }

    /**
     * @param newFragment      the newly created fragment to attach to this Activity, or 'null'
     *                         if the current state is that of no attachment
     * @param refreshActivity  whether to resize the text area and refresh the send button afterwards
     */
    private void refreshAfterAttachmentChange(AttachmentFragment newFragment, boolean refreshActivity) {
        FragmentActivity currentActivity = getActivity();
        if (newFragment == null) {
            // Remove the attachment fragment
            if (mCurrentAttachmentFragment != null) {
                log.i("Removing fragment");
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .remove(mCurrentAttachmentFragment)
                        // The activity may already have saved its state
                        .commitAllowingStateLoss();
                mCurrentAttachmentFragment.beenRemoved();
            }
        } else if (mCurrentAttachmentFragment == null) {
            // Add an attachment
            log.i("Adding fragment");
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.attachment_fragment_container,
                            newFragment,
                            "current_attachment_fragment")
                    // The activity may already have saved its state
                    .commitAllowingStateLoss();
        } else {
            // Replace an attachment
            log.i("Replacing fragment");
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.attachment_fragment_container,
                            newFragment,
                            "current_attachment_fragment")
                    // The activity may already have saved its state
                    .commitAllowingStateLoss();
            mCurrentAttachmentFragment.beenRemoved();

        }
        // Set after the transaction so mCurrentAttachmentFragment always names the fragment just
        // committed, or null.
        mCurrentAttachmentFragment = newFragment;

        // Make sure we save the draft
        saveCurrentAttachmentToDraft(currentActivity);

        // We can send once we have an attachment
        currentlyAddingAttachment = false;
        if (mCurrentAttachmentFragment != null) {
            mCurrentAttachmentFragment.setCurrentlyAddingAttachment(false);
        }

        if (refreshActivity) {
            setTextAreaHeight();
            checkSendEnabled();
        }
    }

    /**
     * Forces the IM/SMS picker into IM mode.  This happens when an IM-specific function is used,
     * such as a file share.
     */
    private void forcePickerToIM() {
        if (IMHelper.isIntegratedSmsEnabled()) {
            log.i("Force picker to IM: ", mJid);

            /*
             * Make sure the text entry is focusable
             */
            sendText.setFocusableInTouchMode(true);
            sendText.setFocusable(true);

            isCustomSmsNumber = false;

            userHasChangedPickerSelectionSinceLastSend = false;
            currentPickerSelection = IMRecipient.fromJid(null, mJid);
            mRecipients = new IMRecipient[1];
            mRecipients[0] = currentPickerSelection;

            mChatState.setConversation(mRecipients, mConversationId);
            setIntegratedChatPicker();
            setMessageEntryHint();
        }
    }

    /**
     * Sets the picker, when switching to a new chat, to the endpoint of the given conversation,
     * unless the user has changed the picker since the last send.
     */
    public void setPickerTo(String conversationId) {
        if (IMHelper.isIntegratedSmsEnabled() &&
            !GroupChatManager.isGroupChatRoomId(conversationId) &&
            !userHasChangedPickerSelectionSinceLastSend) {
            log.i("Set picker to: ", conversationId);

            mRecipients = new IMRecipient[1];

            // The conversation ID itself is the address, read as an SMS number when imSystem says
            // so and as a JID otherwise.
            if (imSystem.isConversationIdForSms(conversationId)) {
                mRecipients[0] = IMRecipient.fromSms(null, conversationId, phoneNumbers);
            } else {
                mRecipients[0] = IMRecipient.fromJid(null, conversationId);
            }

            /*
             * Make sure the text entry is focusable
             */
            sendText.setFocusableInTouchMode(true);
            sendText.setFocusable(true);

            isCustomSmsNumber = false;

            currentPickerSelection = mRecipients[0];

            mChatState.setConversation(mRecipients, conversationId);
            setIntegratedChatPicker();
            setMessageEntryHint();
        }
    }

    /**
     * This is a sort of "can we message this person" test.
     * <p>
     * It's OK if this is an SMS conversation.
     * It's NOT OK if there is a single recipient whose presence says they are not IM capable.
     *
     * @return true if we can message the contact/buddy
     */
    private boolean contactAllowsIm() {
        boolean gotSmsEndpoint = mConversationId != null && imSystem.isConversationIdForSms(mConversationId);
        boolean gotAvailableEndpoint = true;

        if (mRecipients != null && mRecipients.length == 1) {
            LocalizedPresence presence = IMUtils.getPresence(context, mRecipients[0].getJid(imSystem));
            if (presence != null && !presence.isImCapable()) {
                gotAvailableEndpoint = false;
            }
        }
        return gotSmsEndpoint || gotAvailableEndpoint;
    }

    /**
     * Offers two share choices: 0 for photo or video, 1 for document. Both force the picker to IM
     * first, so the picked file is sent to the JID.
     */
    private void pickFileTransfer() {
        FileShareDialog attachmentDialog = new FileShareDialog();

        attachmentDialog.setSelectListener(option -> {
            switch (option) {

                case 0:
                    log.i("Share photo or video clicked.");
                    forcePickerToIM();
                    sharePhotoAndVideo();
                    break;

                case 1:
                    log.i("Share document or video clicked.");
                    forcePickerToIM();
                    shareDocument();
                    break;

            }
        });

        attachmentDialog.show(getFragmentManager(), "com.cysadex.im.fileshare.FileShareDialog");
    }

    private void sharePhotoAndVideo() {
        showAttachmentIntent(buildPhotoAndVideoShareIntent(),
                             MmsAttachmentTypeChooserDialogFragment.FILE_TRANSFER_PICKER,
                             R.string.ft_file_selection_failed);
    }

    private void shareDocument() {
        showAttachmentIntent(buildDocumentShareIntent(),
                MmsAttachmentTypeChooserDialogFragment.FILE_TRANSFER_PICKER,
                R.string.ft_file_selection_failed);
    }

    private Intent buildDocumentShareIntent() {
        Intent intent = buildShareIntent(new String[] {"text/*", "application/*"});
        return intent;
    }

    private Intent buildPhotoAndVideoShareIntent() {
        Intent intent = buildShareIntent(new String[] {"image/*", "video/*"});
        return intent;
    }

    private Intent buildShareIntent(String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return intent;
    }

    private void pickPhotoAttachment() {
        // ACTION_PICK restricted to images, unlike the GET_CONTENT used for audio and video.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        showAttachmentIntent(intent,
                             MmsAttachmentTypeChooserDialogFragment.MMS_PICK_PHOTO_CHOICE,
                             R.string.photo_pick_intent_failed);
    }

    private void pickAudioAttachment() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        showAttachmentIntent(intent,
                MmsAttachmentTypeChooserDialogFragment.MMS_PICK_AUDIO_CHOICE,
                R.string.audio_pick_intent_failed);
    }

    private void pickVideoAttachment() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        showAttachmentIntent(intent,
                MmsAttachmentTypeChooserDialogFragment.MMS_PICK_VIDEO_CHOICE,
                R.string.video_pick_intent_failed);
    }

    private void captureAudioAttachment() {
        // The recorder is given the same 2,097,152-byte ceiling that handleAudioCaptured checks
        // afterwards.
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        intent.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES,
                2097152L);
        showAttachmentIntent(intent, MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_AUDIO_CHOICE, R.string.audio_capture_intent_failed);
    }

    private void captureVideoAttachment() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Asks the camera for low quality, at most 2,097,152 bytes and at most 20 seconds, so the
        // result usually fits the size check.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2097152L);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
        showAttachmentIntent(intent, MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_VIDEO_CHOICE, R.string.video_capture_intent_failed);
    }

    private void capturePhotoAttachment() {
        // Builds a timestamped JPEG path in the public Pictures directory, removes any stale file
        // there, and keeps its URI for onActivityResult. The file is deleted once the attachment
        // has been added.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File imageFile =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                         File.separator +
                         KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).getName() +
                         "_attachment_" +
                         timeStamp +
                         ".jpg");
        if (imageFile.exists() && !imageFile.delete()) {
            log.w("Failed to delete existing file: ", imageFile);
        }

        imageCaptureFileUri = Uri.fromFile(imageFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureFileUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        showAttachmentIntent(intent, MmsAttachmentTypeChooserDialogFragment.MMS_CAPTURE_PHOTO_CHOICE, R.string.photo_capture_intent_failed);
    }

    /**
     * A missing activity to handle the intent shows the given error toast instead of failing.
     */
    private void showAttachmentIntent(Intent intent, int requestCode, int errorStringResourceId) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            new ToastDisplayer(getActivity()).showToastTop(errorStringResourceId, Toast.LENGTH_LONG);
        }
    }

    /**
     * Removes the stored draft attachment before offering the chooser, with replacement allowed.
     */
    public void replaceAttachment() {
        // Delete the existing attachment from the database
        IMProvider.deleteAttachmentForDraft(getActivity().getContentResolver(), getDraftIdentifier());

        // Display the attachment type chooser to add the new attachment
        displayAttachmentTypeChooser(true);
    }

    /**
     * Removes the draft attachment in the provider, then clears the shown fragment and its draft
     * keys.
     */
    public void removeAttachment() {
        IMProvider.deleteAttachmentForDraft(getActivity().getContentResolver(), getDraftIdentifier());
        refreshAfterAttachmentChange(null, true);
    }

    public void scrollAttachmentToBottom() {
        attachmentFragmentContainer.fullScroll(View.FOCUS_DOWN);
    }

    public void hideKeyboard() {
        // Skipped when the entry box is not attached to a window, since there is then no keyboard
        // to hide.
        if (sendText.getWindowToken() != null) {
            InputMethod.hideSoftInput(getActivity(), sendText);
        }
    }

    /**
     * While no recipient is chosen, or the current one was typed, the recipient text becomes a
     * single SMS recipient, or none when the text is empty. setRecipients clears isCustomSmsNumber
     * for a one-recipient list, so it is set again here; that way each further keystroke replaces
     * the recipient instead of being ignored.
     */
    @Override
    public void onRecipientTextChanged(String text) {
        if ((mRecipients != null && mRecipients.length == 0) || isCustomSmsNumber) {
            setRecipients(Strings.isEmpty(text) ? new IMRecipient[0] :
                            new IMRecipient[] { IMRecipient.fromSms(null, text, phoneNumbers) }, null);

            isCustomSmsNumber = true;
        }
    }

    /**
     * Implemented by the owner passed to setConversationDetails, and called each time a one-to-one
     * picker is set up.
     */
    public interface TextSenderPickerChangedListener {
        /**
         * The picker selection has changed.
         *
         * @param pickerStateIsAutomatic true if the JID is selected in the picker (or the conversation is a roster
         * request)
         */
        void onPickerChanged(boolean pickerStateIsAutomatic);
    }
}
