package com.cysadex.im.frontend;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.mms.AttachmentParcel;
import com.cysadex.im.share.ShareInfo;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Shows one conversation: the history fragment plus the TextSender input. It works out the
 * conversation IDs and which recipient the number picker starts on from the launching intent.
 */
public class IMActivity extends LoggedInActivity {

    public final static String EXTRA_RECIPIENTS = "recipients";
    public static final String EXTRA_CLEAR_DRAFT = "clear_draft";

    private static final Logger log = new Logger(IMActivity.class);

    private IMConversationType mConversationType;
    private String[] mConversationIds;
    private String mJid;
    String mFirstSmsNumber;
    private HashMap<String, String> mSmsNumbers;
    long mContactId;
    String mBody;
    List<IMRecipient> mRecipientsList;
    private ContentObserver mConversationChangeObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AnalyticsAgent.logEvent("IM view conversation");

        mRecipientsList = getIntent().getParcelableArrayListExtra(EXTRA_RECIPIENTS);
        mJid = getIntent().getStringExtra("edited jid");

        mConversationType = (IMConversationType) getIntent().getSerializableExtra(
                "conversation_summary_type");
        mBody = getIntent().getStringExtra("android.intent.extra.TEXT");

        if (mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT) {
            // Stays 0 when the extra is absent. The value is read as an int and widened to long.
            mContactId = getIntent().getIntExtra("contact_id", 0);
            log.i("Show one-to-one conversation with contactId ", mContactId);
            ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
            mSmsNumbers = contactDisplayUtils.getPhoneNumbersForSms(contactUri);

            // If we don't have a set of preferred addresses, pick the first one,
            // if there are any.
            if (mJid == null) {
                List<String> chatAddresses = contactDisplayUtils.getChatAddresses(contactUri);
                // Without a preferred chat address, the first one listed is used, or none.
                mJid = chatAddresses.isEmpty() ? null : chatAddresses.get(0);
            }

            // Sized for every SMS number plus one slot for the chat address, with at least one slot.
            // For example, two SMS numbers and a chat address give three IDs, with the chat address last.
            mConversationIds = new String[Math.max(1, (mSmsNumbers != null ? mSmsNumbers.size() : 0)
                    + (mJid != null ? 1 : 0))];

            int i = 0;
            if (mSmsNumbers != null) {
                for (String addr : mSmsNumbers.values()) {
                    mConversationIds[i] = addr;
                    // The first number is whichever the HashMap yields first, which is not a
                    // defined order.
                    mFirstSmsNumber = (mFirstSmsNumber != null) ? mFirstSmsNumber : addr;
                    i++;
                }
            }

            if (mJid != null) {
                mConversationIds[i] = mJid;
            }


            log.i("and Chat Address: ", mJid, ", and SMS Numbers: ", mSmsNumbers);
            log.i("and optional recipient to set picker to: ", mRecipientsList);

        } else {
            mContactId = 0;
            // Every other type has exactly one conversation ID, taken from the intent. It may be
            // null, and later steps pass it on unchanged.
            mConversationIds = new String[1];
            String name = "";
            mConversationIds[0] = getIntent().getStringExtra("conversation id");
            if (mConversationType == IMConversationType.GROUP_CHAT) {
                // The name is only used for the log line below.
                name = "Group Chat";
            } else if (mConversationType == IMConversationType.ROSTER_REQUEST) {
                name = "Roster Request";
            } else {
                // The log line below makes sense whether or not there are recipients,
                // because if the system couldn't summarise the recipients it would be
                // null, and printing null just like any other value means we can easily
                // see when things are going wrong here.
                name = "Conversation with someone who is not a contact";
            }
            log.i("Show ", name, ", conversation ID: ", mConversationIds[0],
                    ", recipients: ", mRecipientsList);
        }
        if (mBody != null) {
            log.i("and body: ", mBody);
        }

        IMRecipient imRecipient = null;
        boolean imRecipientFromArgs = false;
        PhoneNumbers phoneNumbers = KoinJavaComponent.get(PhoneNumbers.class);
        // The picker prefers, in order: a single recipient from the intent, the chat address, then
        // the first SMS number.
        if (mConversationType == IMConversationType.ONE_TO_ONE_WITH_CONTACT) {
            // When opening the conversation with a person in your contacts,
            // find the number to pre-populate the number picker with.
            if ((mRecipientsList == null) || (mRecipientsList.size() != 1)) {
                // No recipients list, or a one-to-multiple recipients list.
                if (mJid != null) {
                    // We have a chat address - use that.
                    imRecipient = IMRecipient.fromJid(null, mJid);
                } else if (mFirstSmsNumber != null) {
                    // There's no chat address, use an SMS address.
                    imRecipient = IMRecipient.fromSms(null, mFirstSmsNumber, phoneNumbers);
                }
                // Last case: no chat address and no SMS address. We'll catch this later.
            } else {
                // We have a one-to-one recipients list - use that.
                imRecipient = mRecipientsList.get(0);
                imRecipientFromArgs = true;
            }

            if (!imRecipientFromArgs && imRecipient == null) {
                // We couldn't find anything to show in the number picker. Give up.
                log.e("No chat addresses: ", mJid,
                        " or SMS addresses: ", mSmsNumbers);
                String convId = getIntent().getStringExtra("conversation id");
                if (convId != null) {
                    log.i("Contact ID obtained for this conversation ID ", convId,
                            " is ", IMCurrentChatsHelper.getContactIdFromConversationId(convId));
                }
                // Finishes before setContentView, so no fragments are set up for a contact with no
                // reachable address.
                finish();
                return;
            }
        } else if ((mConversationType == IMConversationType.ONE_TO_ONE_NO_CONTACT
                || mConversationType == IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS)
                && IMHelper.isIntegratedSmsEnabled()
                && mConversationIds[0] != null
                && IMSystemHolder.getIMSystem().isConversationIdForSms(mConversationIds[0])) {

            // Message from an SMS non-contact or a person who is in more than one contact
            // list - pre-populate the number picker with their SMS address.
            log.i("No/multiple contacts, SMS number");
            // Only applies when integrated SMS is on and the single conversation ID is an SMS one.
            imRecipient = IMRecipient.fromSms(null, mConversationIds[0], phoneNumbers);
        }

        setContentView(R.layout.im);

        IMRecipient[] recipients;
        // Recipients come from the picker choice first. They are rebuilt from the conversation ID
        // on recreation or when no list was passed, and otherwise unpacked from the intent's list.
        if (imRecipient != null) {
            // Pre-populate the number picker using imRecipient.
            log.i("Picker will be set to: ", imRecipient.getAddressForDisplay(phoneNumbers));
            recipients = new IMRecipient[]{ imRecipient };
        } else if ((savedInstanceState != null) || (mRecipientsList == null)) {
            // The activity has just been recreated, or was started without a recipientsList.
            recipients = IMSystemHolder.getIMSystem().recipientsForConversationId(
                    mConversationIds[0]);
        } else {
            // Otherwise, use the recipients list from the intent.
            GroupContactHelper gch = new GroupContactHelper(this);
            recipients =  gch.unpackRecipients(mRecipientsList).toArray(new IMRecipient[0]);
        }

        IMFragment historyFragment =
                (IMFragment) getSupportFragmentManager().findFragmentById(R.id.history);
        historyFragment.setConversationDetails(
                mConversationType, mJid, recipients, mConversationIds);
        log.i("View conversation with contact ", mContactId, ", recipients ",
                Arrays.toString(recipients));

        ListView historyListView = historyFragment.getListView();
        TextSender textSenderFragment =
            (TextSender) getSupportFragmentManager().findFragmentById(R.id.text_chat);

        // The first conversation ID is treated as the active one for sending.
        textSenderFragment.setRecipients(recipients, mConversationIds[0]);
        textSenderFragment.setConversationDetails(mConversationType,
                mSmsNumbers,
                mJid,
                imRecipient,
                imRecipientFromArgs,
                historyFragment,
                historyListView);
        // The text sender is only primed when the intent carries a body or an MMS attachment.
        AttachmentParcel attachment = getIntent().getParcelableExtra("mms attachment extra");

        if (mBody != null || attachment != null) {
            textSenderFragment.useThisTextAndAttachment(mBody,attachment);
        }
        registerGroupConversationChangeListener();

    }

    protected String[] getConversationIds() {
        return mConversationIds;
    }

    private void setUpViewTreeObserver() {

            findViewById(R.id.im_activity_root).getViewTreeObserver()
                    .addOnGlobalLayoutListener(layoutListener);
    }

    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        final View rootView = findViewById(R.id.im_activity_root);
        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
        // A root view taller than this view by over 100 px is read as the soft keyboard being
        // open. The attachment is then kept in view.
        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
            TextSender textSenderFragment =
                    (TextSender) getSupportFragmentManager().findFragmentById(R.id.text_chat);

            textSenderFragment.scrollAttachmentToBottom();
        }
    };

    /**
     * Only group chats get an observer, and it only logs. It watches descendant URIs too and is
     * removed in onDestroy.
     */
    private void registerGroupConversationChangeListener() {
        //Listen to changes of the group chat and log them
        if (mConversationType == IMConversationType.GROUP_CHAT) {
            log.i("Register conversation change listener for ",
                    mConversationIds[0]);
            Uri flagUri = Uri.withAppendedPath(
                    IMProvider.GROUP_CHAT_LIST_CONTENT_URI, mConversationIds[0]);
            mConversationChangeObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    log.i("conversation change listener fired for ",
                            mConversationIds[0]);
                }
            };

            getContentResolver().registerContentObserver(flagUri, true,
                    mConversationChangeObserver);
        }
    }

    @Override
    protected void onDestroy() {
        if (mConversationChangeObserver != null) {
            getContentResolver().unregisterContentObserver(mConversationChangeObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The service is told which conversation IDs are on screen while the activity is visible.
        super.onStart();
        // Tell the service that we are viewing this chat
        startService(new Intent(this, AppService.class)
            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INFORM_CURRENT_CHAT")
                .putExtra("conversation ids", mConversationIds));
}

    @Override
    protected void onStop() {
        super.onStop();
        // Tell the service that we have finished viewing this chat
        startService(new Intent(this, AppService.class)
            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.INFORM_CURRENT_CHAT")
            .putExtra("conversation ids", new String[0]));
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.logUserClickedNotification(getIntent());
    }

    @Override
    public void onBackPressed() {

        log.user("Clicked 'Back'");

        // Opened from a notification with no activity beneath it, so Back would leave the app. The
        // main UI is opened on the chat tab instead.
        if ((("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.IM_NOTIF").equals(getIntent().getAction()))
                && isTaskRoot()) {
            // If we don't have any activities on the back stack, we need to back to the main activity.
            log.i("Opening IM list as nothing on the back stack");
            Intent mainIntent = new Intent(this, PrimaryUIManager.getMainUIClass());
            mainIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId",
                    getIntent().getLongExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MailboxId", -1));
            mainIntent.putExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId",
                    TabEnum.CHAT);
            // Brings an existing main activity forward rather than stacking a new one.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainIntent);
            finish();
        } else {
            // Otherwise just finish the chat activity.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home just finishes this activity, returning to whatever launched it.
            case android.R.id.home: //intercept home and finish this activity
                log.user("Home selected");
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void addContact(String addr) {

        // Adding a contact needs the service's account interface. Without it the request is only
        // logged.
        if (accountInterface != null) {
            try {
                contactsInterface.getHelper().handleAddToContactPressed(this, addr, 0, null,
                        accountInterface);
            } catch (AccountException e) {
                log.i("Account error ", e);
                // The exception handles its own reporting in the context of this activity.
                e.handle(this);
            }
        } else {
            log.w("No account interface!");
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        //Log so we know when user has clicked on the notification
        log.logUserClickedNotification(getIntent());
        super.onServiceConnected(className, service);

        // Share handling waits for the service connection, since sending goes through the text
        // sender.
        handleShareInfo();

    }

    private void handleShareInfo() {
        TextSender textSenderFragment =
            (TextSender) getSupportFragmentManager().findFragmentById(R.id.text_chat);

        //if there is any shared info, we send the file if there is one,
        //otherwise we send the text if there is any.
        ShareInfo shareInfo = getIntent().getParcelableExtra("share info");
        getIntent().removeExtra("share info");
        if (shareInfo != null) {
            log.i("Shared info: ", shareInfo.toString());
            String jid = shareInfo.getJid();

            // A shared file takes precedence over shared text. The jid is only logged, and sending
            // goes to the recipients already set on the text sender.
            if (shareInfo.getFile() != null) {
                Uri fileUri = shareInfo.getFile();

                log.i("Sharing uri: ", fileUri.getPath(),
                        " with jid: ", jid);
                textSenderFragment.sendFile(fileUri);
            } else if (shareInfo.getText() != null) {
                String text = shareInfo.getText();
                log.i("Sharing text: ", text, " with jid: ", jid);
                textSenderFragment.sendTextToRecipient(text);
            }
        } else {
            log.i("Shared info not found");
        }
    }
}
