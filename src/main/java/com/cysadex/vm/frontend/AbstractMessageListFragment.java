/*
 * Shows one mailbox folder's messages in a list, with context-menu actions for each message and a
 * panel offering a call to set up the mailbox. Subclasses supply the folder number, the sync rule,
 * the delete action and the context-menu contents. The list adapter and loader are built only in
 * onServiceConnected. Until then, refreshes and updates do nothing, and onActivityCreated leaves a
 * progress spinner showing. Message and contact change broadcasts restart loader 0 through
 * onUpdate. onLoadFinished swaps the new cursor into the adapter and reveals the list. Presence
 * changes can fire a one-shot chat launch that was set up by enableStartChatTrigger.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.avatar.ImageSize;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.Constants;
import com.cysadex.common.Intents;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInListFragment;
import com.cysadex.common.frontend.MaxProgressDialog;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.ContactsHelper;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.MessageListInterface;
import com.cysadex.engine.notifications.InitIntent;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.frontend.IMConversationHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.MeetingHelper;
import com.cysadex.util.Strings;
import com.cysadex.vm.common.ContactNameLookup;
import com.cysadex.vm.common.DBUtils;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.interfaces.MessagesChangeListener;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * Generic fragment used to show a list of messages from a user's mailbox
 */
public abstract class AbstractMessageListFragment extends LoggedInListFragment
        implements MessagesChangeListener,
                   ContactsChangeListener,
                   LoaderManager.LoaderCallbacks<Cursor>,
                   PresenceChangeListener {
    private static final Logger log = new Logger(AbstractMessageListFragment.class);

    /**
     * The empty view, progress panel and list panel are looked up in onViewCreated; setListShown
     * and setEmptyText need that to have run first.
     */
    private TextView emptyText;
    private ViewGroup progressContainer;
    private ViewGroup listContainer;
    /**
     * Starts true, so the first setListShownNoAnimation(false) in onActivityCreated really hides
     * the list rather than being skipped as a no-op.
     */
    private boolean mShown = true;

    protected SwipeRefreshLayout mSwipeRefresh;
    protected MessageListInterface messageListInterface;
    protected MessageCursorAdapter mAdapter;
    /**
     * Set once, when the instance is built, from the subclass's getFolder. Comparing it with 2
     * picks the flag passed to MessageCursorAdapter and MessagesChangeReceiver.
     */
    protected final int mFolder = getFolder();
    protected abstract int getFolder();
    /**
     * Restored from saved state in onActivityCreated, then replaced by the account's answer in
     * onServiceConnected.
     */
    protected boolean mTrashAllowed;

    private MessagesHelper messagesHelper;
    private CallHelper callHelper;
    protected ToastDisplayer toaster;
    private ContactsHelper contactsHelper;
    private MessagesChangeReceiver messagesChangeReceiver;
    private ContactsChangeReceiver contactsChangeReceiver;
    private boolean shouldShowInitVm;
    private MailboxInitReceiver mailboxInitReceiver;
    private View mInitVm;
    private View callButton;
    private MeetingHelper meetingHelper;
    /**
     * Used only to decide whether a message's number matches a device contact when the
     * view-contact and meeting menu items are added.
     */
    private final ContactNumberUtils contactNumberUtils = KoinJavaComponent.get(ContactNumberUtils.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The list layout is inflated without attaching it to the container, as
        // Fragment.onCreateView requires.
        View root = inflater.inflate(R.layout.vm_list_content, container, false);

        // A footer whose loading text is hidden; passing false to addFooterView below keeps the
        // footer from being selectable.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.call_list_loading, null);
        View loadingView = footerView.findViewById(R.id.loadingTextView);
        loadingView.setVisibility(View.GONE);

        ListView lv = (ListView)root.findViewById(android.R.id.list);
        lv.addFooterView(footerView, null, false);
        lv.setDivider(null);

        // Long-pressing a row then calls onCreateContextMenu, which gets the row's position
        // through AdapterContextMenuInfo.
        registerForContextMenu(lv);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = (TextView) view.findViewById(android.R.id.empty);
        progressContainer = (ViewGroup) view.findViewById(R.id.progressContainer);
        listContainer = (ViewGroup) view.findViewById(R.id.listContainer);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        mInitVm = view.findViewById(R.id.initVM);
        // The init panel is allowed by default; setInitVMVisibility below still hides it unless an
        // access number exists and InitIntent has a trigger for this mailbox.
        shouldShowInitVm = true;
        callButton = mInitVm.findViewById(R.id.initVmCallButton);

        // Dials the configured voicemail access number in E.164 form with request code 1. A null
        // number makes the click do nothing.
        callButton.setOnClickListener(v -> {
            log.user("Clicked button to initialize mailbox");
            String number = getVmNumber();
            if (number == null) {
                return;
            }
            AnalyticsAgent.logEvent("VM call to initialize");
            callHelper.startCallForResult(KoinJavaComponent.get(PhoneNumbers.class).formatNumberAsE164(number),
                                          "Voicemail",
                                          "INITVM",
                                          false,
                                          AbstractMessageListFragment.this,
                                          1);
        });

        // Both objects are created here, so showProgressDialog and hideProgressDialog must not be
        // called before the view exists.
        mProgressDialog = MaxProgressDialog.create();
        presenceObserver = new PresenceObserver(getActivity(), this);

        setInitVMVisibility();
        // It returns early until accountInterface exists. That is why onServiceConnected calls it
        // again, so whichever of the two happens last sets the button.
        updateCallVoicemailButtonVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        log.d("onActivityResult ", requestCode, " ", resultCode, " ", data);
        // Any request code that ends with RESULT_OK clears this mailbox's init trigger. The next
        // setInitVMVisibility, from onResume or the broadcast receiver, then hides the panel.
        if (resultCode == Activity.RESULT_OK) {
            InitIntent.get().superClear(parent, mMailboxId);
        }
    }

    private String getVmNumber() {
        return Constants.getString("access number");
    }

    /**
     * Subclasses use this to turn the init panel off or back on. The visibility is applied at once
     * if the view already exists.
     */
    protected void setShouldShowInitVM(boolean shouldShow) {
        this.shouldShowInitVm = shouldShow;
        setInitVMVisibility();
    }

    /**
     * The panel shows only when all three hold: it is allowed, the access number is non-empty, and
     * triggered(mMailboxId) is non-null. Any one failing hides it. Before onViewCreated it does
     * nothing.
     */
    private void setInitVMVisibility() {
        if(mInitVm != null) {
            if (shouldShowInitVm) {
                if (!Strings.isEmpty(getVmNumber()) && InitIntent.get().triggered(mMailboxId) != null) {
                    mInitVm.setVisibility(View.VISIBLE);
                } else {
                    mInitVm.setVisibility(View.GONE);
                }
            } else {
                mInitVm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the text that is displayed when the list has no content.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        emptyText.setText(text);
    }

    /**
     * Control whether the list is being displayed. You can make it not
     * displayed if you are waiting for the initial data to show in it. During
     * this time an indeterminant progress indicator will be shown instead.
     */
    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Returns early when the state is unchanged, so repeated calls never restart the fade
     * animations. Showing fades the progress panel out and the list in; hiding does the reverse.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mShown == shown) {
            return;
        }
        mShown = shown;
        if (shown) {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                // Clearing any running animation stops a fade that is still in progress from
                // playing over the new visibility.
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.list_no_items));
        // Rows come from the loader later, so the spinner is shown until onLoadFinished first
        // delivers a cursor.
        getListView().setEmptyView(emptyText);
        setListShownNoAnimation(false);

        // The Handler is created on the thread that runs lifecycle callbacks, so the image
        // loader's posts go back to that thread.
        contactImageLoader = new NumberContactImageLoader(parent, new Handler(), ImageSize.SMALL);

        messagesHelper = new MessagesHelper(parent);
        callHelper = KoinJavaComponent.get(CallHelper.class, null, () -> DefinitionParametersKt.parametersOf(parent));
        toaster = new ToastDisplayer(parent);

        // Runs after the helpers are built; only mTrashAllowed is restored.
        restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Both receivers are registered in onCreate without exception, so they are unregistered
        // here without null checks.
        messagesChangeReceiver.unregister();
        contactsChangeReceiver.unregister();
        if (mailboxInitReceiver != null) {
            mailboxInitReceiver.unregister();
            mailboxInitReceiver = null;
        }
        // Lets the adapter, which is the callback once the service has connected, release its own
        // resources.
        if (voicemailLifecycleCallback != null) {
            voicemailLifecycleCallback.onDestroy();
        }
        if (presenceObserver != null) {
            presenceObserver.unregister();
            presenceObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Null until the service connects or after it disconnects; refreshMessageList checks the
        // same condition and then does nothing.
        if (messageListInterface != null) {
            log.d("Mark that no message files are in use");
            messageListInterface.markNoMessagesInUse();
        }

        refreshMessageList();
        // Catches up on any init broadcast that MailboxInitReceiver ignored while the fragment was
        // not resumed.
        setInitVMVisibility();

        super.onResume();
    }

    @Override
    public void onStart() {
        // The adapter hears about the start before the fragment's own onStart; on stop it hears
        // after super.onStop.
        if (voicemailLifecycleCallback != null) {
            voicemailLifecycleCallback.onStart();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (voicemailLifecycleCallback != null) {
            voicemailLifecycleCallback.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("trash allowed", mTrashAllowed);
    }

    /**
     * Passed to each MessageCursorLoader created in onCreateLoader. It must be set before the
     * loader is created for that loader to get it.
     */
    private InboxListFragment.UnreadMessagesCallback unreadMessagesCallback;

    public void setUnreadMessagesCallback(InboxListFragment.UnreadMessagesCallback unreadMessagesCallback) {
        this.unreadMessagesCallback = unreadMessagesCallback;
    }

    /**
     * A null bundle means a fresh start, so mTrashAllowed keeps its false default.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Fresh start: use default settings
            return;
        }

        mTrashAllowed = savedInstanceState.getBoolean("trash allowed", false);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The base class call has to come first because it sets contactsInterface and
        // accountInterface, which are used just below.
        log.i("onServiceConnected: ", name, ", ", binder, ", folder ", mFolder);
        super.onServiceConnected(name, binder);
        contactsHelper = contactsInterface.getHelper();
        LocalBinderInterface lbi = (LocalBinderInterface)binder;
        messageListInterface = lbi.getMessageListInterface();
        meetingHelper = new MeetingHelper(parent, lbi);

        // Called now because accountInterface has only just become available; see onViewCreated.
        updateCallVoicemailButtonVisibility();

        // Invoke the loader so we display what there is.
        refreshMessageList();

        // Runs after the refresh, as onResume does, so no message files stay marked as in use.
        messageListInterface.markNoMessagesInUse();

        // needsSync is decided by the subclass from the account's mailbox data. When it is true, a
        // second refresh with the sync flag set is asked for.
        ContentValues mailboxData = accountInterface.getMailboxData();
        if (needsSync(mailboxData)) {
            messageListInterface.refreshMsgList(mFolder, true);
        }

        log.d("Does main activity have focus: ", parent.hasWindowFocus());
        // The mailbox counts as visible only if the parent activity's window has focus at
        // connection time.
        messageListInterface.setVisibleMailbox(mMailboxId, mFolder, parent.hasWindowFocus());

        try {
            // If the account lookup fails, mTrashAllowed keeps its restored or default value and
            // the exception handles itself against the activity.
            mTrashAllowed = accountInterface.isTrashAllowed();
            log.i("Trash allowed : ", mTrashAllowed);
        } catch (AccountException e) {
            log.w("Account error");
            e.handle(parent);
        }

        mAdapter = new MessageCursorAdapter(parent, accountInterface, contactsHelper, meetingHelper,
                contactImageLoader, (mFolder == 2), this);
        // From now on onStart, onStop, onDestroy, fragmentPaused and fragmentResumed are forwarded
        // to this adapter.
        voicemailLifecycleCallback = mAdapter; // Make sure the adapter get lifecycle messages
        mAdapter.setMessageList(messageListInterface);
        setListAdapter(mAdapter);
        // initLoader reuses loader 0 if it already exists. Later data changes go through
        // restartLoader in onUpdate and refreshMessageList instead.
        if (isAdded()) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log.i("onServiceDisconnected: ", name, ", for mbx ", mMailboxId, " folder ", mFolder);
        // Clearing these makes refreshMessageList skip its work, and makes the meeting menu item
        // neither added nor acted on until the service reconnects.
        messageListInterface = null;
        meetingHelper = null;
        super.onServiceDisconnected(name);
    }

    @Override
    public void onMessagesUpdated(boolean isLoaded) {
        onUpdate(isLoaded);
    }

    @Override
    public void onContactsUpdated() {
        onUpdate(false);
    }

    /**
     * isLoaded is not used. Every update just restarts loader 0, and only while the fragment is
     * attached, because getLoaderManager needs an attached fragment.
     */
    public void onUpdate(boolean isLoaded) {
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onPresenceUpdated() {
        log.d("Presence updated");
        checkStartChatTrigger();
    }

    // Try to start a chat in response to a presence change
    private boolean mShouldStartChat;
    private String mStartChatAddress;
    private long mStartContactID;

    /**
     * One-shot: the next presence update opens a conversation with this contact and address.
     * Callers usually show the progress dialog while waiting.
     */
    public void enableStartChatTrigger(String from, long contactId) {
        mShouldStartChat = true;
        mStartChatAddress = from;
        mStartContactID = contactId;
    }

    private void checkStartChatTrigger() {
        // The flag is cleared before the chat opens, so a burst of presence updates starts the
        // conversation only once.
        if (mShouldStartChat) {
            mShouldStartChat = false;
            hideProgressDialog();
            IMConversationHelper.showWithContact(getActivity(),
                                                 mStartContactID,
                                                 mStartChatAddress);
        }
    }

    private MaxProgressDialog mProgressDialog;
    private PresenceObserver presenceObserver;

    public void showProgressDialog(){
        // Skips showing if the dialog is already attached, so a second call does not add it twice.
        if (!mProgressDialog.isAdded()) {
            mProgressDialog.show(getFragmentManager(), "");
        }
    }

    public void hideProgressDialog(){
        mProgressDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The fragment is rebuilt on configuration change, so onCreate registers fresh receivers,
        // and onDestroy has already unregistered the old ones.
        setRetainInstance(false);
        // Listens for message changes on this mailbox and folder; its callback is
        // onMessagesUpdated, which restarts the loader.
        messagesChangeReceiver = new MessagesChangeReceiver(this, mMailboxId, (mFolder == 2));
        messagesChangeReceiver.register();

        contactsChangeReceiver = new ContactsChangeReceiver(this);
        contactsChangeReceiver.register();

        // Listens on the notification broadcast action so the init panel can be rechecked while
        // the fragment is resumed.
        mailboxInitReceiver = new MailboxInitReceiver();
        mailboxInitReceiver.register();
    }

    /**
     * Lifecycle events forwarded to the list adapter, which onServiceConnected installs as the
     * implementation.
     */
    public interface VoicemailLifecycleCallback {
        void onStart();
        void onStop();
        void onDestroy();
    }

    private VoicemailLifecycleCallback voicemailLifecycleCallback;

    /**
     * These ids are the item ids that subclasses and the maybeAdd helpers pass to menu.add.
     * onContextItemSelected switches on them, so each must stay unique.
     */
    protected static final int MENU_CALL_BACK = 0;
    protected static final int MENU_DELETE_MESSAGE = 1;
    protected static final int MENU_REPLY = 2;
    protected static final int MENU_REPLY_INTEGRATED_CHAT = 3;
    protected static final int MENU_REPLY_CHAT = 4;
    protected static final int MENU_REPLY_EMAIL = 5;
    protected static final int MENU_REPLY_SMS = 6;
    protected static final int MENU_MARK_AS_READ = 7;
    protected static final int MENU_VIEW_CONTACT = 8;
    protected static final int MENU_MARK_AS_UNREAD = 9;
    protected static final int MENU_RESTORE_MESSAGE = 10;
    protected static final int MENU_ADD_CONTACT = 11;
    protected static final int MENU_INVITE_TO_MEETING = 12;

    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        log.d("onCreateContextMenu");

        // The cast assumes the menu was raised from this list, which registerForContextMenu in
        // onCreateView arranges.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info == null) {
            return;
        }

        // Get information on the selected item.
        TextView name_field = (TextView)info.targetView.findViewById(R.id.name_label);
        TextView msg_report_field = (TextView)info.targetView.findViewById(R.id.delivery_report_text);
        // A row counts as a delivery report exactly when its layout holds a delivery_report_text
        // view; reports get their own title and fewer menu items.
        final boolean isReportMsg = (msg_report_field != null);
        // Set up the menu header
        if (isReportMsg) {
            menu.setHeaderTitle(getString(R.string.menu_report_title));
        } else {
            if (name_field != null) {
                menu.setHeaderTitle(name_field.getText());
            } else {
                // set a header title for reminders, since there is no sender field
                menu.setHeaderTitle(getString(R.string.menu_reminder_title));
            }
        }

        addContextMenuItems(menu, info, isReportMsg);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only handle the selection if this fragment is the visible one.
        if (!getUserVisibleHint())
            return false;

        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The cursor is read at the pressed row's position; rowId is the adapter's id for that
        // row, used by delete, mark and restore.
        Cursor my_cursor = (Cursor) mAdapter.getItem(mi.position);
        long rowId = mi.id;
        String dialNumberStr = null;

        switch (item.getItemId()) {
            case MENU_CALL_BACK:
                log.user("Call pressed");
                dialNumberStr = my_cursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
                callHelper.startCall(dialNumberStr, null, TabEnum.INBOX.name(), true);

                // Add parameters indicating that this message was replied to and that the reply was via a call.
                AnalyticsParams params = AnalyticsUtils.getParamsForMessage(my_cursor);
                params.put("Reply or forward with", "Call");
                AnalyticsAgent.logEvent("VM replied", params);
                break;
            case MENU_DELETE_MESSAGE:
                log.user("Delete pressed");
                userDeleteMsg(rowId);
                break;
            case MENU_REPLY:
                log.user("Reply pressed");
                String number = my_cursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
                int type = my_cursor.getInt(DBUtils.MC_COL_TYPE);
                AnalyticsParams analyticsParams = AnalyticsUtils.getParamsForMessage(my_cursor);
                // The two flags differ by case: true,true here for the general Reply, false,true
                // for email, and true,false for SMS.
                messagesHelper.createReplyMenu(number, type, analyticsParams, true, true);
                break;
            case MENU_REPLY_EMAIL:
                log.user("Email reply pressed");
                String emailFromNumber = my_cursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
                int emailType = my_cursor.getInt(DBUtils.MC_COL_TYPE);
                AnalyticsParams emailParams = AnalyticsUtils.getParamsForMessage(my_cursor);
                messagesHelper.createReplyMenu(emailFromNumber, emailType, emailParams, false, true);
                break;
            case MENU_REPLY_SMS:
                log.user("SMS reply pressed");
                String smsFromNumber = my_cursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
                int smsType = my_cursor.getInt(DBUtils.MC_COL_TYPE);
                AnalyticsParams smsParams = AnalyticsUtils.getParamsForMessage(my_cursor);
                messagesHelper.createReplyMenu(smsFromNumber, smsType, smsParams, true, false);
                break;
            case MENU_REPLY_INTEGRATED_CHAT:
                log.user("Reply with Chat pressed");
                messagesHelper.replyWithIntegratedChat(my_cursor);
                break;
            case MENU_REPLY_CHAT:
                log.user("Chat reply pressed");
                messagesHelper.replyWithChat(my_cursor);
                break;
            case MENU_MARK_AS_READ:
                log.user("Mark read pressed");
                markAsHeard(rowId);
                break;
            case MENU_MARK_AS_UNREAD:
                log.user("Mark unread pressed");
                markAsUnheard(rowId);
                break;
            case MENU_VIEW_CONTACT:
                log.user("View contact pressed");
                String nonCPContactNumber = my_cursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
                try {
                    contactsHelper.handleViewContactPressed(getActivity(), nonCPContactNumber, accountInterface);
                } catch (AccountException e) {
                    log.i("Account error");
                    e.handle(parent);
                }
                break;
            case MENU_ADD_CONTACT:
                log.user("Add contact pressed");
                String numberToAddToContacts = my_cursor.getString(DBUtils.MC_COL_DIAL_NUMBER);
                int numberTypeForContacts = my_cursor.getInt(DBUtils.MC_COL_TYPE);
                String contactName = my_cursor.getString(DBUtils.MC_COL_CP_CONTACT_NAME);
                try {
                    contactsHelper.handleAddToContactPressed(getActivity(), numberToAddToContacts,
                                                             numberTypeForContacts, contactName, accountInterface);
                } catch (AccountException e) {
                    log.i("Account error");
                    e.handle(parent);
                }
                break;
            case MENU_RESTORE_MESSAGE:
                log.user("Restore message pressed");
                restoreMessage(rowId);
                break;
            case MENU_INVITE_TO_MEETING:
                log.user("Invite to Meeting pressed");
                if (meetingHelper != null) {
                    // This assumes the adapter's cursor is an AugmentedCursor whose default
                    // augment is a Pair holding the ContactInfo first. After a service disconnect
                    // meetingHelper is null and the item does nothing.
                    AugmentedCursor augmentedCursor = (AugmentedCursor) my_cursor;
                    ContactNameLookup.ContactInfo contactInfo =
                            (ContactNameLookup.ContactInfo) ((Pair) augmentedCursor.getDefaultAugment()).first;
                    meetingHelper.createMeetingInvite(contactInfo.name, contactInfo.chatAddress, "Voicemail");
                }
                break;
        }

        return super.onContextItemSelected(item);
    }

    public void markAsHeard(long rowId) {
        // The last argument picks read (true) or unread (false) for the given row in this
        // fragment's folder.
        messageListInterface.markMsgAsRead(mFolder, rowId, true);
    }

    public void restoreMessage(long rowId) {
        messageListInterface.undeleteMsg(rowId);
    }

    public void markAsUnheard(long rowId) {
        messageListInterface.markMsgAsRead(mFolder, rowId, false);
    }

    protected abstract void addContextMenuItems(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean isReport);

    /**
     * These let a host that switches between fragments forward pause and resume to the adapter
     * without the fragment's own lifecycle changing.
     */
    public void fragmentPaused() {
        if (voicemailLifecycleCallback != null) {
            voicemailLifecycleCallback.onStop();
        }
    }

    public void fragmentResumed() {
        if (voicemailLifecycleCallback != null) {
            voicemailLifecycleCallback.onStart();
        }
    }

    public void fragmentResumedSilent() {
        // Calls the adapter directly rather than through the callback, and only once it exists
        // after service connection.
        if (mAdapter != null) {
            mAdapter.onStartSilent();
        }
    }

    protected abstract void userDeleteMsg(long msgRowid);

    protected void maybeAddInviteToMeetingMenuItem(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean isReportMsg) {
        // The item needs a report-free row, a connected service (meetingHelper is non-null only
        // then) and meetings plus IM allowed on the account.
        if (isReportMsg || meetingHelper == null || !meetingHelper.areMeetingAndIMAllowed())
            return;

        Cursor item = (Cursor) mAdapter.getItem(info.position);
        String fromNumber = item.getString(DBUtils.MC_COL_DIAL_NUMBER);
        log.v("From number when adding meeting menu is ", fromNumber);

        // Only numbers matching a device contact get the item, which the selection handler then
        // reads as a contact-info augment.
        if (contactNumberUtils.doesNumberMatchAndroidContact(fromNumber)) {
            log.d("From a contact, adding 'Invite to Meeting' item");
            menu.add(0, MENU_INVITE_TO_MEETING, 0, getString(R.string.menu_invite_to_meeting));
        } else {
            log.d("No contact info, not adding meeting menu item");
        }
    }

    protected void maybeAddContactMenuItem(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean isReportMsg) {
        if (isReportMsg)
            return;

        Cursor item = (Cursor)mAdapter.getItem(info.position);
        String fromNumber = item.getString(DBUtils.MC_COL_DIAL_NUMBER);

        log.v("From number when adding contact menu is ", fromNumber);

        // A matching contact gets View contact; a non-null number that matches no contact gets Add
        // contact; a null number gets neither.
        if (contactNumberUtils.doesNumberMatchAndroidContact(fromNumber)) {
            log.d("From a contact, adding 'view contact' item");
            menu.add(0, MENU_VIEW_CONTACT, 0, getString(R.string.contacts_view_contact));
        } else if (fromNumber != null) {
            log.d("Not a contact, adding 'add contact' menu item");
            menu.add(0, MENU_ADD_CONTACT, 0, getString(R.string.menu_add_contact));
        } else {
            log.d("No contact info, not adding contact menu item");
        }
    }

    protected void maybeAddReplyMenuItem(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean isReportMsg) {
        Cursor c = ((Cursor)mAdapter.getItem(info.position));
        String fromNumber = c.getString(DBUtils.MC_COL_DIAL_NUMBER);

        if (isReportMsg) {
            log.i("Read report, do not show reply option");
        } else if (isAnonymous(info)) {
            log.i("Anonymous message, do not show reply option");
        } else if (messagesHelper.isChatReplyMechanismAvailable(c) || IMHelper.isIntegratedSmsEnabledAndSignedIn()) {
            if (messagesHelper.isChatReplyMechanismAvailable(c)) {
                menu.add(0, MENU_REPLY_CHAT, 0, getString(R.string.menu_reply_chat));
            } else {
                menu.add(0, MENU_REPLY_INTEGRATED_CHAT, 0, getString(R.string.menu_reply_chat));
            }
            if (messagesHelper.isEmailReplyMechanismAvailable(fromNumber)) {
                menu.add(0, MENU_REPLY_EMAIL, 0, getString(R.string.menu_reply_email));
            }
            if (messagesHelper.isSmsReplyMechanismAvailable()) {
                menu.add(0, MENU_REPLY_SMS, 0, getString(R.string.menu_reply_sms));
            }
        } else if (messagesHelper.isSmsReplyMechanismAvailable() || messagesHelper.isEmailReplyMechanismAvailable(fromNumber)) {
            menu.add(0, MENU_REPLY, 0, getString(R.string.menu_reply));
        } else {
            log.i("No reply mechanism available, do not show reply option");
        }
    }

    private boolean isAnonymous(AdapterView.AdapterContextMenuInfo info) {
        // Stays true if the cursor cannot move to the row, so an out-of-range position is treated
        // as anonymous and gets no reply or call-back item.
        boolean anonymous = true;
        Cursor c = mAdapter.getCursor();

        if (c.moveToPosition(info.position)) {
            anonymous = c.isNull(DBUtils.MC_COL_DIAL_NUMBER);
        }

        return anonymous;
    }

    protected void maybeAddCallBackMenuItem(ContextMenu menu, AdapterView.AdapterContextMenuInfo info, boolean isReportMsg) {

        // Stays false when there is no account or the lookup throws, which hides Call back.
        boolean callAllowed = false;

        if (accountInterface != null) {
            try {
                callAllowed = accountInterface.isCallingAllowed();
            } catch (AccountException e) {
                log.i("Account exception");
                e.handle(parent);
            }
        }

        if (!isReportMsg && !isAnonymous(info) && callAllowed) {
            log.d("Add the call back menu option");
            menu.add(0, MENU_CALL_BACK, 0, getString(R.string.menu_call_back));
        }
    }

    /**
     * Refresh list of messages if service is connected
     */
    protected void refreshMessageList() {
        log.d("refreshMessageList");
        if (messageListInterface != null && accountInterface != null) {
            log.d("Connected to service - refresh messages");
            ContentValues mailboxData = accountInterface.getMailboxData();
            // The sync flag comes from the subclass's needsSync on the current mailbox data.
            // Loader 0 is then restarted so the list re-reads.
            messageListInterface.refreshMsgList(mFolder, needsSync(mailboxData));
            if (isAdded()) {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    private void updateCallVoicemailButtonVisibility() {
        if (callButton == null || accountInterface == null) {
            return;
        }

        // If the account lookup throws, the button keeps whatever visibility it already had.
        try {
            if (accountInterface.isDirectCallingPossible()) {
                log.i("Calling allowed - showing call voicemail button");
                callButton.setVisibility(View.VISIBLE);
            } else {
                log.i("Calling not allowed - hiding call voicemail button");
                callButton.setVisibility(View.GONE);
            }
        } catch (AccountException e) {
            log.i("Can not get account with mailboxId " + mMailboxId);
        }
    }

    /**
     * Decides from the account's mailbox data whether a refresh should also sync; used by both
     * onServiceConnected and refreshMessageList.
     */
    protected abstract boolean needsSync(ContentValues mailboxData);

    protected abstract Cursor getListCursor();

    private NumberContactImageLoader contactImageLoader;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created - return a new one.
        log.i("onCreateLoader ", id);
        // There is only one loader id, 0, so every create builds the same kind of loader for this
        // fragment and the unread callback.
        return new MessageCursorLoader(getActivity(), this, unreadMessagesCallback);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // The loader is about to be closed, so ensure we can't talk to the DB via the cursor adapter.
        log.i("onLoaderReset ", loader.getId());
        // Detaching the cursor keeps the adapter from reading a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Swap the new cursor in and show the list.
        log.i("onLoadFinished ", loader.getId(), " size ", cursor == null ? "null" : cursor.getCount());
        // The image cache is expired before the new rows bind, so contact pictures are fetched
        // again.
        contactImageLoader.expireCache();
        mAdapter.swapCursor(cursor);

        // Fades the list in while resumed; otherwise it appears straight away. Later loads return
        // early in setListShown because mShown is already true.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    private class MailboxInitReceiver extends MaxLocalBroadcastReceiver {
        MailboxInitReceiver() {
            super(Intents.ACTION_NOTIFICATION_BROADCAST);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is not resumed are ignored; onResume makes
            // the same visibility check to catch up.
            if (AbstractMessageListFragment.this.isResumed()) {
                AbstractMessageListFragment.this.setInitVMVisibility();
            }
        }
    }
}
