package com.cysadex.vm.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountDoesNotExistException;
import com.cysadex.vm.interfaces.MessagesChangeListener;

import java.util.HashMap;

/**
 * An abstract class to manage messages and call logs for the main details UI.
 */
public abstract class AbstractDetailsActivity extends LoggedInActivity
                                          implements MessagesChangeListener,
                                          ContactsChangeListener,
                                          PresenceChangeListener {


    private static final Logger log = new Logger(AbstractDetailsActivity.class);

    // The current cursor we hold on the message being displayed.
    // We look up a new one whenever the messages, contacts or presence change,
    // and close it at onDestroy().
    protected Cursor mCursor;

    protected long mMessageId;

    protected boolean mIsDeleted;
    protected boolean mRead;
    private boolean mTrashAllowed;
    private boolean mMarkAsRead;

    /* Used to decide whether to show a "Message deleted" toast when the message
     * disappears. This flag is set when the user deletes the message themselves,
     * in which case they are already returning to the message list and we
     * don't need to show the toast.
     */
    private boolean mUserMovedMessage;

    protected ToastDisplayer toaster;

    private MessagesChangeReceiver messagesChangeReceiver;
    private ContactsChangeReceiver contactsChangeReceiver;

    private AnalyticsParams mAnalyticsParameters;

    private PresenceObserver presenceObserver;

    protected MessageListInterface messageListInterface;

    protected MessagesHelper messagesHelper;

    private boolean mServiceEnabled;

    /**********************************************************************
    * Overrides
    **********************************************************************/

    /**
     * Called when the activity starts
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // This flag selects both the folder (2 for trash, 1 for inbox) and which list the user
        // returns to. It must be read before the messages receiver is built below.
        mIsDeleted = intent.getBooleanExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.IsTrash", false);

        messagesHelper = new MessagesHelper(this);
        toaster = new ToastDisplayer(this);

        // Register for contact, presence and message store changes, so that the details
        // shown stay up to date if the message, the contact details or the contact's
        // presence change.
        contactsChangeReceiver = new ContactsChangeReceiver(this);
        contactsChangeReceiver.register();
        messagesChangeReceiver = new MessagesChangeReceiver(this, mailboxId, mIsDeleted);
        messagesChangeReceiver.register();
        presenceObserver = new PresenceObserver(this, this);

        // Log the event that the user is viewing a message, if the activity is not being recreated.
        if (savedInstanceState == null) {
            // This first call builds and caches the parameters, so ReadStatus reflects mRead
            // before any message has loaded.
            AnalyticsAgent.logEvent("VM view message", getAnalyticsParameters());
        }

       log.d("No new EULA - will display message");

        mMessageId = Utils.getMandatoryLong(getIntent().getExtras(),
                "com.cysadex.cp.Cable_Bahamas_Ltd_5126.MessageId");
        log.i("mMessageId is ", mMessageId);

        // Mark the message as read once it has loaded, unless the activity is being recreated.
        if (savedInstanceState == null) {
            // A recreated activity leaves this false, so it never marks the message as read a
            // second time.
            mMarkAsRead = true;
        }

        // Cleared in onDestroy, so that late service connections and background results that
        // arrive after destruction are ignored.
        mServiceEnabled = true;

        setContentView(getContentViewResId());

        TextView detailsTypeText = (TextView) findViewById(R.id.details_type);
        if (detailsTypeText != null) {
            detailsTypeText.setText(getDetailsTypeResId());
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        if (mServiceEnabled) {
            log.d("Service Connected");
            LocalBinderInterface subclass = (LocalBinderInterface) service;

            // Find the message list interface - this will be used to make database queries
            messageListInterface = subclass.getMessageListInterface();
            accountInterface = subclass.getAccountInterface();

            // Passing true means only this first load can mark the message as read. Later updates
            // pass false.
            loadDetails(true);

            ContentValues mailboxData = accountInterface.getMailboxData();

            if (mailboxData == null) {
                log.i("Tried to open mailbox which does not exist");
                messageListInterface = null;
                new AccountDoesNotExistException().handle(this);
            } else {
                Integer allowUndelete = mailboxData.getAsInteger("cos_allow_undelete");
                // A null value, or any value other than 1, means trash is not allowed.
                mTrashAllowed = (allowUndelete != null && allowUndelete == 1);
                log.i("Trash allowed : ", mTrashAllowed);
            }

            invalidateOptionsMenu();
        } else {
            log.i("Ignoring a connection event because this activity was ",
                                     "destroyed");
        }
    }

    /**
     * Shows a deleted toast unless the user deleted the message themselves, and then returns the user
     * to either the inbox or trash, depending on which type of details screen they're on.
     */
    protected void maybeShowDeletedToastAndReturnToInbox() {
        // The message has gone - we're going to take the user back
        // to the Inbox/Trash, showing the 'deleted' toast if the user
        // didn't delete it themselves
        if (!mUserMovedMessage) {
            log.d("We're not already finishing, show deleted toast");
            toaster.showToast(R.string.details_message_deleted, Toast.LENGTH_LONG);
        }
        reshowInboxOrTrash();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared before super, so later updates return early from loadDetails instead of querying
        // a gone service.
        messageListInterface = null;
        super.onServiceDisconnected(name);
    }

    @Override
    public void onMessagesUpdated(boolean isTrash) {
        // We don't care about the value of isTrash as when viewing the details of a particular
        // message, onUpdate does same thing regardless.
        onUpdate(isTrash);
    }

    @Override
    public void onContactsUpdated() {
        onUpdate(false);
    }

    @Override
    public void onPresenceUpdated() {
        onUpdate(false);
    }

    /**
     * isTrash is ignored, because contact, presence and message changes all reload the same single
     * message.
     */
    public void onUpdate(boolean isTrash) {
        loadDetails(false);
    }

    /**
     * Called when the activity resumes
     */
    @Override
    protected void onResume() {
        // An empty cursor means the message disappeared while the activity was not in the
        // foreground.
        if ((mCursor != null) && !mCursor.moveToFirst()) {
            log.w("Cursor no longer has any entries, closing activity");
            maybeShowDeletedToastAndReturnToInbox();
        }

        invalidateOptionsMenu();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (messageListInterface != null) {
            // Unset any tracked messages on the backend.
            messageListInterface.unsetPriorityMessage();
        }

        // Deregister all the contact, message store and presence receivers.
        contactsChangeReceiver.unregister();
        messagesChangeReceiver.unregister();

        if (presenceObserver != null) {
            presenceObserver.unregister();
            presenceObserver = null;
        }

        // From here on, a pending task result closes its own cursor and a late service connection
        // is ignored.
        mServiceEnabled = false;

        // This activity owns mCursor, so it is closed only here or when it is replaced by a newer
        // load.
        CloseableUtils.safeClose(mCursor);

        super.onDestroy();
    }

    /**
     * Called each time one of the dialogs is about to be shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

        // Dialog id 3 is the delete confirmation. Only OK deletes; Cancel leaves everything
        // unchanged.
        case 3: // confirm delete

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_delete);
            builder.setMessage(R.string.confirm_delete_msg);
            builder.setPositiveButton(R.string.global_OK, (dialog1, whichButton) -> deleteMessageAndReshowInbox());
            builder.setNegativeButton(R.string.global_Cancel, (dialog12, whichButton) -> { /* do nothing */ });
            dialog = builder.create();

            break;

        default:

            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Gets the ID of the folder containing the current message: 2 for trash, 1 for inbox.
     */
    protected int getFolder() {
        return (mIsDeleted) ? 2
                            : 1;
    }

    /**********************************************************************
    * Functions for menu actions
    **********************************************************************/

    protected void markReadUnRead(boolean read) {
        messageListInterface.markMsgAsRead(getFolder(), mMessageId, read);
        mRead = read;
    }

    protected void deleteMessage() {
        // The flag is set before deleting, so the empty cursor that follows does not show the
        // "Message deleted" toast.
        mUserMovedMessage = true;
        messageListInterface.deleteMsg(getFolder(), mMessageId);
    }

    protected void deleteMessageAndReshowInbox() {
        deleteMessage();
        reshowInboxOrTrash();
    }

    /**
     * Shows the inbox or trash, depending on which type of details screen the user was on, and
     * finishes this activity.
     */
    protected void reshowInboxOrTrash() {
        if (mIsDeleted) {
            showDeletedList();
        } else {
            PrimaryUIManager.showTab(this, TabEnum.INBOX, mailboxId, 0);
            finish();
        }
    }

    void showDeletedList() {
        // REORDER_TO_FRONT brings an existing trash list forward instead of stacking a new one.
        PrimaryUIManager.showUI(this, DeletedItemsListActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        finish();
    }

    /**********************************************************************
     * Functions for analytics reporting
     **********************************************************************/

    /**
     * Returns the analytics parameters to be used in logging events related to views in this Activity.
     */
    protected AnalyticsParams getAnalyticsParameters() {

        // The parameters are built once, so later changes to mRead or mIsDeleted are not reflected
        // in them.
        if (mAnalyticsParameters == null) {
            mAnalyticsParameters = setAnalyticsParameters();
        }

        return mAnalyticsParameters;
    }

    /**
     * Creates the analytics parameters for this activity.
     */
    private AnalyticsParams setAnalyticsParameters() {

        AnalyticsParams analyticsParameters = new AnalyticsParams();

        String deletedStatus = mIsDeleted ? "Deleted" : "Normal";
        String readStatus = mRead ? "Read" : "Unread";

        analyticsParameters.put("Type", "Voicemail");
        analyticsParameters.put("DeletedStatus", deletedStatus);
        analyticsParameters.put("ReadStatus", readStatus);

        return analyticsParameters;
    }

    /**********************************************************************
    * Private functions for actions that ought to happen on certain conditions
    **********************************************************************/

    private void loadDetails(final boolean reflectUserAction) {
        if (isFinishing()) {
            log.i("Asked to load details but activity is destroyed");
            return;
        }
        if (messageListInterface == null) {
            log.i("loadDetails but no message list interface yet");
            return;
        }
        // The task keeps the interface it was given, even if the field is cleared while the task
        // is running.
        DetailsCursorTask processor = new DetailsCursorTask(this, messageListInterface,
                                                            mMessageId) {
            @Override
            protected void onPostExecute(final Cursor cursor) {
                // The task hands the cursor over here, so every branch that doesn't keep it must
                // close it.
                if (!mServiceEnabled) {
                    log.w("onPostExecute service not enabled");
                    CloseableUtils.safeClose(cursor);
                } else if (isFinishing()) {
                    log.w("finishing");
                    CloseableUtils.safeClose(cursor);
                } else {
                    // Each reload replaces the previous cursor, and the old one is closed first so
                    // it isn't leaked.
                    if (mCursor != null) {
                        log.w("Already have a cursor, closing it");
                        CloseableUtils.safeClose(mCursor);
                    }
                    mCursor = cursor;
                    if (mCursor.moveToFirst()) {
                        // The read state is refreshed from the database on every load, not only
                        // the first.
                        mRead = mCursor.getInt(DBUtils.MC_COL_READ) == 1;
                        onUpdateCursorUpdated();
                        onServiceConnectedCursorFound(mCursor);
                        invalidateOptionsMenu();
                    } else {
                        log.i("update deleted message");
                        //The message has been externally deleted
                        maybeShowDeletedToastAndReturnToInbox();
                    }

                    // The message is marked read only on the first load of a fresh start, and only
                    // if it is still unread.
                    if (mMarkAsRead && !mRead && reflectUserAction) {
                        markReadUnRead(true);
                    }
                }
            }
        };
        processor.execute();
    }

    /**********************************************************************
    * Abstract functions for actions that are implemented differently in
    * the subclasses
    **********************************************************************/

    abstract int getContentViewResId();

    abstract void onUpdateCursorUpdated();

    abstract int getDetailsTypeResId();

    /**
     * Called when a message cursor has been found after loading the message details.
     */
    protected abstract void onServiceConnectedCursorFound(final Cursor cursor);

    /**********************************************************************
    * Inner class for running DB queries asynchronously
    **********************************************************************/

    /**
     * AsyncTask implementation for retrieving info on a particular message
     */
    private static class DetailsCursorTask extends AsyncTask<Void, Void, Cursor> {
        private final Context context;
        private final MessageListInterface messageListInterface;
        private final long mMessageId;

        private DetailsCursorTask(Context context, MessageListInterface messageListInterface,
                                  long messageId) {
            this.context = context;
            this.messageListInterface = messageListInterface;
            this.mMessageId = messageId;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Get the cursor for the message.
            Cursor innerCursor = messageListInterface.getMessage(mMessageId);
            log.d("getting message for id ", mMessageId);

            Cursor returnCursor = innerCursor;
            // An empty cursor is returned unwrapped, so onPostExecute sees no row and treats the
            // message as deleted.
            if (innerCursor.moveToFirst()) {
                // Wrap the cursor to make sure we have extra information (e.g. presence and contact name)
                ContactNameLookup contactNameLookup = new ContactNameLookup(context);
                // Passing true also looks up chat presence and address for the number.
                ContactNameLookup.ContactInfo contactInfo =
                        contactNameLookup.getContactInfoForMsg(innerCursor, true, null);

                // Key the extra information by the message's _id
                int idColumn = innerCursor.getColumnIndex("_id");
                // Capacity is 1 because the cursor holds a single message.
                HashMap<String, ContactNameLookup.ContactInfo> dataToAug = new HashMap<>(1);
                dataToAug.put(String.valueOf(innerCursor.getLong(idColumn)), contactInfo);
                // The contact lookup moved the cursor to the first row, so it is rewound to before
                // the first row to let consumers start with moveToFirst.
                innerCursor.moveToPosition(-1);
                returnCursor = new AugmentedCursor<>(innerCursor, idColumn, dataToAug);
            }
            return returnCursor;
        }
    }
}
