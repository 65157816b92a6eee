/*
 * Shows one chat conversation as a scrolling list of messages, with a toolbar for the contact name
 * or group subject and presence, and options and context menus for acting on the chat. The
 * conversation can be one-to-one, one-to-one with several contacts, or a group chat. Two loaders
 * supply the data: a Cursor of message history for the list adapter, and a contact lookup for the
 * toolbar title and contact id. setConversationDetails must run first to build mLoaderArgs, since
 * onServiceConnected and onStart start the loaders only once those arguments exist. Content
 * observers on the roster (one-to-one) or the group-chat row (group) keep presence and input state
 * current; they are registered in onResume and removed in onPause and onDetach. Most actions are
 * handed to AppService as intents or to other activities, and attachments are copied into public
 * external storage.
 */
package com.cysadex.im.frontend;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ManagedCursor;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.LoggedInListFragment;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.PresenceChangeListener;
import com.cysadex.contacts.frontend.ChooseNumberDialog;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.contacts.frontend.PresenceObserver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMDBDefinition;
import com.cysadex.im.IMExportTask;
import com.cysadex.im.IMJIDContactLoader;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.MimeTypeUtils;
import com.cysadex.im.SimpleContactEntry;
import com.cysadex.im.mms.MmsRecipientListActivity;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.MeetingHelper;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * A list fragment that also receives callbacks from the subject dialog, from the TextSender
 * picker, and from presence and contact changes. Each callback leads back to the shared fields
 * below.
 */
public class IMFragment extends LoggedInListFragment
        implements IMSetConversationSubjectDialogFragment.SetConversationSubjectDialogFragmentListener,
                   TextSender.TextSenderPickerChangedListener,
                   PresenceChangeListener,
                   ContactsChangeListener {
    private static final Logger log = new Logger(IMFragment.class);
    /**
     * Loader ids passed to the LoaderManager. This one yields the history Cursor, and
     * CONTACT_DETAILS_LOADER yields a SimpleContactEntry; the two ids must stay distinct.
     */
    private static final int CHAT_MSG_LOADER = 0;
    private static final int CONTACT_DETAILS_LOADER = 1;
    /**
     * Maximum length, in characters, of a saved attachment file name. makeNoncollidingFilename
     * applies it only to candidates that carry a numeric suffix.
     */
    private static final int MAX_FILENAME_LENGTH = 127;

    /**
     * Fire-and-forget: logs an analytics event and asks AppService to leave the group chat named
     * by the "conversation id" extra. Nothing is returned, and the group observer reflects the
     * outcome later.
     */
    public static void leaveConversation(Activity activity, String conversationId) {
        AnalyticsAgent.logEvent("IM leave conversation");
        activity.startService(new Intent(activity, AppService.class)
                                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LEAVE_GROUP_CHAT")
                                    .putExtra("conversation id", conversationId));
    }

    /**
     * Like leaveConversation, but passes an array of ids under the "conversation ids" key. The
     * menu handlers here pass a copy of mConversationIds.
     */
    public static void deleteConversation(Activity activity, String[] conversationIds) {
        AnalyticsAgent.logEvent("IM delete conversation");
        activity.startService(new Intent(activity, AppService.class)
                                    .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.DELETE_CONVERSATION")
                                    .putExtra("conversation ids", conversationIds));
    }

    /**
     * The activity captured in onCreate. It is the Context used for content resolvers, services
     * and loaders throughout.
     */
    private Activity context;

    private IMSystem imSystem;

    /**
     * Column list for the message history cursor. Each COL_ constant below is the position of a
     * name in PROJECTION, so adding or reordering a column means updating both together.
     */
    interface HistoryQuery {
        public static final String[] PROJECTION = {
            "_id",
            "text",
            "dir",
            "date",
            "delivery_state",
            "edited",
            "type",
            "remote_jid",
            "delivery_report",
            "conversation_id",
            "type_id",
            "subject",
            "object_jid",
            "nick",
        };

        /**
         * Null, so no extra filter is applied to the history rows.
         */
        public static final String SELECTION = null;

        /**
         * Oldest first. Together with stack-from-bottom, this puts the newest message at the
         * bottom of the list.
         */
        public static final String ORDER_BY = "date ASC";

        int COL_ID = 0;
        int COL_TEXT = 1;
        int COL_DIR = 2;
        int COL_DATE = 3;
        int COL_DELIVERY_STATE = 4;
        int COL_EDITED = 5;
        int COL_TYPE = 6;
        int COL_REMOTE_JID = 7;
        int COL_DELIVERY_REPORT = 8;
        int COL_CONVERSATION_ID = 9;
        int COL_TYPE_ID = 10;
        int COL_SUBJECT = 11;
        int COL_OBJECT_JID = 12;
        int COL_NICK = 13;
    }

    private CallHelper callHelper;
    private MeetingHelper meetingHelper;
    /**
     * Created in onResume only for non-group conversations, and set back to null in onPause after
     * being unregistered.
     */
    private ContentObserver mRosterObserver;

    /**
     * True when the history holds exactly one row and that row's type is 2. It hides delete,
     * export and add-participant menu items and makes the list stack from the top.
     */
    private boolean mIsRosterRequest;

    private ImageButton mFileTransferButton;

    // Id of the Android contact with which we are chatting
    private long mContactId;
    // True if we have successfully resolved this contact in the Android address book
    // (by finding the Android contact id). False if we have failed to resolve the contact.
    // When talking to multiple contacts will be true if we
    // successfully resolve our contact list.
    private boolean mResolvedContact;

    // The main IM/Chat address for the contact we are chatting to (we assume each contact in the
    // address book has a single IM/Chat address)
    private String contactMainChatAddress;

    /** The type of this IM conversation. */
    private IMConversationType mConversationType;

    /**
     * First read from IMActivity in onCreate, then replaced by setConversationDetails. Index 0
     * decides group status and names the room, while the last index is used for roster lookups in
     * the general menus.
     */
    private String[] mConversationIds;

    /**
     * Observer on this group's row in the group-chat list. It exists only when the conversation is
     * a group.
     */
    private ContentObserver mConversationChangeObserver;

    /**
     * Holds "remote jids" and "conversation ids" for both loaders. It stays null until
     * setConversationDetails runs, which keeps every loader from starting before then.
     */
    private Bundle mLoaderArgs;
    /**
     * Callbacks for CHAT_MSG_LOADER. They build a history URI from the conversation ids and feed
     * the resulting cursor to mAdapter.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mMsgLoaderCallback =
            new LoaderManager.LoaderCallbacks<Cursor>() {

                // Joins all conversation ids with commas into one URI so that a single cursor
                // spans them; for example, {"a","b"} becomes "a,b".
                private Uri getContactHistoryUri(Bundle args) {
                    return IMUtils.getChatUriForConversationView(
                            TextUtils.join(",", args.getStringArray("conversation ids")));
                }

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    final Uri contactHistoryUri = getContactHistoryUri(args);

                    log.i("onCreateLoader ", id, " ", contactHistoryUri);

                    // The loader is told whether this is a group conversation, as worked out at
                    // creation time.
                    return new IMFragmentLoader(context, contactHistoryUri, isGroupConversation());
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // On a null cursor the adapter keeps whatever it was already showing.
                    if (data == null) {
                        log.i("onLoadFinished with null cursor");

                        return;
                    }

                    log.i("onLoadFinished with", loader.getId(),
                                     " size ", data.getCount());

                    // moveToFirst must succeed before getInt reads row 0; the && short-circuit
                    // skips the column read on an empty cursor.
                    mIsRosterRequest = data.moveToFirst() && (data.getCount() == 1) &&
                            (data.getInt(HistoryQuery.COL_TYPE) == 2);

                    // If we are displaying a request from a new contact
                    // (i.e. not in our roster), then display the list from the
                    // top instead of from the bottom.
                    getListView().setStackFromBottom(!mIsRosterRequest);

                    if (IMHelper.isIntegratedSmsEnabled()) {
                        // Try to restore the picker state if possible.
                        // We do this by working out what the last message in this chat was, and then
                        // setting the picker from it.
                        final int pos = data.getPosition();
                        data.moveToLast();

                        // On an empty cursor, moveToLast leaves the position at -1, so this check
                        // skips the picker update when there are no messages.
                        if (data.getPosition() != -1) { // i.e. if the row is valid.
                            if (data.getInt(HistoryQuery.COL_TYPE) != 1) {
                                // Get the conversation ID and display a corresponding entry in the picker
                                final String conversationId = data.getString(HistoryQuery.COL_CONVERSATION_ID);
                                // The TextSender is fetched from the fragment manager by its
                                // container id each time and is assumed to be present.
                                TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
                                textSender.setPickerTo(conversationId);
                            }
                        }

                        data.moveToPosition(pos);
                    }

                    // The adapter takes the new cursor only after mIsRosterRequest and stacking
                    // have been updated for it.
                    mAdapter.swapCursor(data);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    log.i("onLoaderReset ", loader.getId());
                    // Drops the adapter's reference when the loader resets its data.
                    mAdapter.swapCursor(null);
                }
            };

    /**
     * Derived from the recipients in setConversationDetails and null before that. More than one
     * entry means several participants, which switches the call and participant menu items.
     */
    private String mRemoteJids[];

    private IMAdapter mAdapter;
    /**
     * Starts true in onCreate. setConversationDetails then sets it from whether a main chat
     * address was given.
     */
    private boolean mContactHasChatAddress;
    /**
     * Set only when a chat address exists; otherwise it keeps its earlier value, which is false on
     * a fresh instance. It gates both the presence display and the file transfer button.
     */
    private boolean mContactIsImCapable;

    /**
     * Callbacks for CONTACT_DETAILS_LOADER. They resolve the first remote jid to an address-book
     * entry, then update the title, mContactId and the menu.
     */
    private final LoaderManager.LoaderCallbacks<SimpleContactEntry> mContactNameLoaderCallback =
            new LoaderManager.LoaderCallbacks<SimpleContactEntry>() {

                @Override
                public Loader<SimpleContactEntry> onCreateLoader(int id, Bundle args) {
                    log.i("onCreateLoader ", id);

                    // Only the first jid is looked up. initContactDetailsLoader starts this loader
                    // only when there is exactly one jid.
                    final String[] jids = args.getStringArray("remote jids");
                    String jid = jids[0];

                    return new IMJIDContactLoader(context, jid);
                }

                @Override
                public void onLoadFinished(Loader<SimpleContactEntry> loader, SimpleContactEntry result) {
                    log.i("onLoadFinished ", loader.getId());
                    Activity activity = getActivity();

                    // A null result is checked before detachment, and neither case changes state,
                    // so mResolvedContact stays false and the contact menu items stay hidden.
                    if (result == null) {
                        log.w("no contact result");
                    } else if (activity == null) {
                        log.w("No longer attached to activity");
                    } else {
                        log.i("onLoadFinished, dispName: ", LogHasher.logHasher(result.getDisplayName()),
                                        ", contactID:", result.getContactId());

                        // The menu is invalidated after mContactId is stored, so
                        // onPrepareOptionsMenuGeneral sees the resolved id. A non-zero id swaps
                        // "add contact" for "view contact".
                        toolbarTitle.setText(result.getDisplayName());

                        setHasOptionsMenu(true);
                        mContactId = result.getContactId();
                        mResolvedContact = true;
                        activity.invalidateOptionsMenu();
                        setPresenceIndicator();
                    }
                }

                @Override
                public void onLoaderReset(Loader<SimpleContactEntry> loader) {
                    log.i("onLoaderReset ", loader.getId());
                }
            };

    /**
     * At most one export runs at a time. cancelIMExportTask stops the previous task before a new
     * one starts, and again in onDestroy.
     */
    private IMExportTask imExportTask;
    private ContactsChangeReceiver contactsChangeReceiver;
    private PresenceObserver presenceObserver;
    /**
     * Set only by initContactDetailsLoader. It lets onContactsUpdated restart the contact loader
     * only if that loader was started at some point.
     */
    private boolean contactDetailsLoaderInitialized;

    private Toolbar toolbar;
    private TextView toolbarPresenceStatus, toolbarTitle;
    private ImageView toolbarPresenceIcon;
    private LinearLayout presenceContainer;

    /**
     * Updated from the TextSender picker through onPickerChanged. It is one of three conditions in
     * setFileTransferButtonVisibility.
     */
    private boolean mFileTransferButtonAllowed = true;

    /**
     * The adapter is created and set here so it exists before either loader delivers data or the
     * list is drawn.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        log.lifecycle("onAttach: ", activity);

        // Initialise the adapter
        mAdapter = new IMAdapter(activity, this);
        setListAdapter(mAdapter);
    }

    /**
     * Installs the fragment's own toolbar as the activity's action bar and hides the default
     * title, because toolbarTitle shows the name. It needs the views cached in onCreateView.
     */
    private void setupToolbar() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow delegates to the activity's normal back handling.
        toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
    }

    /**
     * With setRetainInstance(true), this runs once for the fragment's lifetime, so the helpers,
     * receiver and observer created here live until onDestroy. The host activity must be an
     * IMActivity because of the cast below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        mConversationIds = ((IMActivity) context).getConversationIds();
        // Assumed true until setConversationDetails says otherwise, so that menu logic that runs
        // earlier does not hide address-dependent items.
        mContactHasChatAddress = true;

        // Koin resolves the CallHelper, passing the activity as its definition parameter.
        callHelper = KoinJavaComponent.get(CallHelper.class, null, () ->
                DefinitionParametersKt.parametersOf(context));

        imSystem = IMSystemHolder.getIMSystem();
        presenceObserver = new PresenceObserver(context, this);

        contactsChangeReceiver = new ContactsChangeReceiver(this);
        // Registered once here and unregistered in onDestroy, not per resume, so contact changes
        // arrive even while paused.
        contactsChangeReceiver.register();

        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Inflates the chat layout without a parent and caches the toolbar views that the loaders, the
     * observers and setConversationDetails write to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.im_log, null);

        toolbar = view.findViewById(R.id.chat_fragment_toolbar);
        toolbarPresenceStatus = view.findViewById(R.id.toolbar_chat_presence_status);
        toolbarTitle = view.findViewById(R.id.toolbar_chat_contact_name);
        toolbarPresenceIcon = view.findViewById(R.id.toolbar_chat_presence_icon);
        presenceContainer = view.findViewById(R.id.toolbar_presence_container);

        setupToolbar();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Long-pressing a message row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    /**
     * TRANSCRIPT_MODE_NORMAL scrolls to new messages only when the last item is already visible.
     * Stack-from-bottom is the default here, and onLoadFinished may turn it off for a roster
     * request.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setStackFromBottom(true);

        // Find the file transfer button, and display it if file transfer is allowed.
        TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
        // The attachment button lives in the TextSender's view, not this fragment's, so it is
        // looked up there; setFileTransferButtonVisibility then toggles it.
        mFileTransferButton = textSender.getView().findViewById(R.id.integrated_attachment_picker);

        // Group chats have no file transfer button and no single presence to show.
        if (isGroupConversation()) {
            mFileTransferButton.setVisibility(View.GONE);
            presenceContainer.setVisibility(View.GONE);
        }

        // For a group conversation..
        // initialise the view according to whether the group chat is active or not.
        TextView leftConversationText = getActivity().findViewById(R.id.leftConversationText);

        // For an inactive group, the "left conversation" text replaces the message input.
        // INVISIBLE keeps the input's layout space.
        if (isGroupConversation() &&
                !GroupChatManager.isGroupChatActive(getActivity(), mConversationIds[0])) {
            leftConversationText.setVisibility(View.VISIBLE);
            textSender.getView().setVisibility(View.INVISIBLE);
        } else {
            leftConversationText.setVisibility(View.INVISIBLE);
            textSender.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the observers on each resume; onPause undoes the same registrations.
     */
    @Override
    public void onResume() {
        super.onResume();

        // set content observers to get the live presence info for this
        // conversation (1:1 only)
        if (!isGroupConversation()) {
            // The Handler is created on the thread running onResume, so onChange is posted back to
            // that thread and can touch views.
            mRosterObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // An id of 0 means the contact has not been resolved yet. The contact loader
                    // calls setPresenceIndicator itself once it resolves.
                    if (mContactId != 0) {
                        log.i("Presence info may have changed");
                        setPresenceIndicator();
                    }
                }
            };

            // The roster URI comes from the first conversation id, and descendant changes also
            // notify the observer.
            context.getContentResolver().registerContentObserver(
                    IMUtils.getRosterUri(mConversationIds[0]),
                    true,
                    mRosterObserver);

            // Force this to run to restore the presence indicator.
            mRosterObserver.onChange(false);
        }

        // For a group conversation this also runs the group observer once, which sets the title
        // and input visibility.
        registerGroupConversationChangeListener();
        setFileTransferButtonVisibility();

        // Ack (reset unread counts) all chat messages with this contact.
        if (context != null) {
            // Asks AppService to reset unread counts for every conversation id on each resume, so
            // messages that arrived while paused are acknowledged when the user returns.
            context.startService(new Intent(context, AppService.class)
                                            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.ACK_CHATS")
            					            .putExtra("conversation ids", mConversationIds));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister from content providers
        if (!GroupChatManager.isGroupChatRoomId(mConversationIds[0])) {
            if (mRosterObserver != null) {
                context.getContentResolver().unregisterContentObserver(mRosterObserver);
                mRosterObserver = null;
            }
        }

        unregisterGroupConversationChangeListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from an activity started here closes the chat activity; the request code
        // is not examined. This applies to view participants (1001) and add participants (101).
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    /**
     * Only group conversations get this observer. It watches the group-chat list URI with the room
     * id appended.
     */
    private void registerGroupConversationChangeListener() {
        if (isGroupConversation()) {
            log.i("Register group conversation change listener for ", mConversationIds[0]);

            Uri uri = Uri.withAppendedPath(IMProvider.GROUP_CHAT_LIST_CONTENT_URI, mConversationIds[0]);

            mConversationChangeObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    log.i("group conversation change listener fired for ", mConversationIds[0]);

                    // Make sure this ContentObserver is still attached to its Activity.
                    if (getActivity() != null) {
                        // Refresh the title, as it seems to need it sometimes...
                        String groupSubject = GroupChatManager.getGroupChatSubjectHtmlEscaped(
                                getActivity(), mConversationIds[0]);

                        // The subject arrives HTML-escaped and is parsed with fromHtml, so
                        // characters such as "<" in a subject appear literally instead of as
                        // markup.
                        toolbarTitle.setText(HtmlCompat.fromHtml(groupSubject));

                        TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
                        TextView leftConversationText = getActivity().findViewById(R.id.leftConversationText);

                        // Check whether we're now kicked out of the conversation.
                        if (textSender != null && leftConversationText != null) {
                            if (!GroupChatManager.isGroupChatActive(getActivity(), mConversationIds[0])) {
                                // Hide the regular message text entry area, and display a different message.
                                textSender.getView().setVisibility(View.INVISIBLE);
                                leftConversationText.setVisibility(View.VISIBLE);
                                // Hide the keyboard in case it was just displayed.
                                InputMethod.hideSoftInput(getActivity());
                            } else {
                                textSender.getView().setVisibility(View.VISIBLE);
                                leftConversationText.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            };
            context.getContentResolver().registerContentObserver(
                    uri,
                    true,
                    mConversationChangeObserver);

            // Force this to run to set the initial state of the view.
            mConversationChangeObserver.onChange(false);
        }
    }

    /**
     * The condition repeats isGroupConversation so that it matches the registration in
     * registerGroupConversationChangeListener.
     */
    private void unregisterGroupConversationChangeListener() {
        if (IMHelper.isGroupChatEnabled() &&
                GroupChatManager.isGroupChatRoomId(mConversationIds[0])) {
            if (mConversationChangeObserver != null) {
                context.getContentResolver().unregisterContentObserver(mConversationChangeObserver);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Export is cancelled and listeners are released before super.onDestroy, while the fields
        // are still valid.
        cancelIMExportTask();

        if (contactsChangeReceiver != null) {
            contactsChangeReceiver.unregister();
            contactsChangeReceiver = null;
        }

        if (presenceObserver != null) {
            presenceObserver.unregister();
            presenceObserver = null;
        }

        // Clear our reference in the adapter.
        mAdapter.destroy();

        super.onDestroy();
    }

    /**
     * cancel(true) allows the running task to be interrupted. The field is cleared so a new export
     * starts from a clean state.
     */
    private void cancelIMExportTask() {
        if (imExportTask != null) {
            imExportTask.cancel(true);
            imExportTask = null;
        }
    }

    /**
     * Returns the field itself, not a copy, and null before setConversationDetails.
     */
    public String[] getRemoteJids() {
        return mRemoteJids;
    }

    /**
     * Updates the toolbar presence text and icon only when the fragment is attached, the contact
     * is IM-capable and a chat address is known. If getPresence returns null, the previous text
     * and icon stay.
     */
    private void setPresenceIndicator() {
        if (getActivity() != null) {
            if (mContactIsImCapable && (contactMainChatAddress != null)) {
                    log.i("Looking up presence for address: " + contactMainChatAddress);
                    LocalizedPresence presence = IMUtils.getPresence(getActivity(), contactMainChatAddress);
                    if (presence != null) {
                        int icon = presence.icon;
                        toolbarPresenceStatus.setText(presence.status);
                        toolbarPresenceIcon.setImageResource(icon);
                    }
            }
        } else {
            log.w("No fragment activity found");
        }
    }

    /**
     * Set the details of the conversation for this Chat Fragment.
     *
     * @param conversationType The type of the IM conversation.
     * @param recipients The recipients of the IM conversation. This represents an IM list
     *                   contact, which may be a remote JID or IM group JID.
     * @param conversationIds Identifier/s for the handler of this conversation.
     * @param contactMainChatAddress The main IM address for the contact we are chatting to
     */
    public void setConversationDetails(IMConversationType conversationType, String contactMainChatAddress, IMRecipient[] recipients,
                                       String[] conversationIds) {
        // Must be called before onServiceConnected for the loaders to start, since that method
        // checks mLoaderArgs. For groups it also writes toolbarTitle, so the view has to exist by
        // then.
        log.i("setRecipients ", Arrays.toString(recipients));

        mConversationType = conversationType;
        mConversationIds = conversationIds;

        this.contactMainChatAddress = contactMainChatAddress;
        mContactHasChatAddress = (this.contactMainChatAddress != null);
        // The remote jids are derived from the recipients through the IM system, and both loaders
        // read them from mLoaderArgs.
        mRemoteJids = IMUtils.jidsForRecipients(recipients, imSystem);

        // The constructor argument is a capacity hint for the two keys stored below.
        mLoaderArgs = new Bundle(2);
        mLoaderArgs.putStringArray("remote jids", mRemoteJids);
        mLoaderArgs.putStringArray("conversation ids", conversationIds);

        if (mContactHasChatAddress) {
            // Presence is sampled once here to decide IM capability; it is not recomputed when
            // presence changes later.
            LocalizedPresence presence = IMUtils.getPresence(context, contactMainChatAddress);
            mContactIsImCapable = (presence != null) && presence.isImCapable();
        }

        if (isGroupConversation()) {
            final String groupSubject =
                    GroupChatManager.getGroupChatSubjectHtmlEscaped(getActivity(), mConversationIds[0]);
            toolbarTitle.setText(HtmlCompat.fromHtml(groupSubject));
        }
    }

    /**
     * Chooses the menu resource by conversation type. The prepare methods later assume the items
     * they look up are present in that resource.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isGroupConversation()) {
            inflater.inflate(R.menu.im_group_chat_menu, menu);
        } else {
            inflater.inflate(R.menu.chat_menu, menu);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // The binder is cast to LocalBinderInterface for the meeting helper. Menu items that
        // depend on meetings stay hidden until this runs.
        meetingHelper = new MeetingHelper(context, (LocalBinderInterface) service);

        // Service connected
        if (mLoaderArgs != null) {
            initContactDetailsLoader();
            // Needs to come after initContactDetailsLoader, to guarantee that we
            // always store our ContactId before the list view starts rendering.
            getLoaderManager().initLoader(CHAT_MSG_LOADER, mLoaderArgs, mMsgLoaderCallback);
        }

        // The service has been connected and we can tell whether to show the "Invite to Meeting" button.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The helper is cleared before super, so later menu preparation and invite handling see null
     * and skip meeting actions.
     */
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        meetingHelper = null;

        super.onServiceDisconnected(arg0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isGroupConversation()) {
            onPrepareOptionsMenuGroupIM(menu);
        } else {
            onPrepareOptionsMenuGeneral(menu);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Leave, add participants, change subject and create group contact are shown only while the
     * group chat is active. Creating a group contact also requires the feature to be enabled.
     */
    private void onPrepareOptionsMenuGroupIM(Menu menu) {
        boolean isGroupChatActive =
            GroupChatManager.isGroupChatActive(getActivity(), mConversationIds[0]);
        menu.findItem(R.id.chat_leave_conversation).setVisible(isGroupChatActive);
        menu.findItem(R.id.chat_add_participants).setVisible(isGroupChatActive);
        menu.findItem(R.id.chat_change_subject).setVisible(isGroupChatActive);
        // Correct the visibility of the Create Group Contact menu item based on whether group
        // contacts are supported.
        final boolean groupContactsSupported = IMHelper.isGroupContactsEnabled();
        menu.findItem(R.id.chat_create_group_contact).setVisible(isGroupChatActive && groupContactsSupported);

        if (isGroupChatActive) {
            // We should show either mute or unmute, not both.
            final boolean muted =
                    GroupChatManager.isConversationMuted(getActivity(), mConversationIds[0]);
            menu.findItem(R.id.chat_mute_conversation).setVisible(!muted);
            menu.findItem(R.id.chat_unmute_conversation).setVisible(muted);
        } else {
            menu.findItem(R.id.chat_mute_conversation).setVisible(false);
            menu.findItem(R.id.chat_unmute_conversation).setVisible(false);
        }

        // The invite item shows only while the service is connected and the helper allows both
        // meetings and IM.
        boolean meetingEnabled = (this.meetingHelper != null) && this.meetingHelper.areMeetingAndIMAllowed();
        menu.findItem(R.id.chat_invite_to_meeting).setVisible(meetingEnabled);

        onPrepareOptionsMenuExportHistory(menu);
    }

    /**
     * needToLookupContact is true while mContactId is still 0, that is, before the contact loader
     * has resolved anyone. Roster entries come from the last conversation id.
     */
    private void onPrepareOptionsMenuGeneral(Menu menu) {
        boolean needToLookupContact = (mContactId == 0);

        // Check if recipient is present in contacts database
        List<JidRosterEntry> jidEntries =
            imSystem.getJidRosterEntries(mConversationIds[mConversationIds.length - 1]);

        // Adding participants needs a resolved contact with a chat address, group chat enabled,
        // and a conversation that is not a pending roster request.
        menu.findItem(R.id.chat_add_participants).setVisible(
                !mIsRosterRequest &&
                IMHelper.isGroupChatEnabled() &&
                (mContactId != 0) &&
                mContactHasChatAddress
        );

        boolean meetingEnabled = !needToLookupContact && mContactHasChatAddress && (this.meetingHelper != null) && this.meetingHelper.areMeetingAndIMAllowed();
        menu.findItem(R.id.chat_invite_to_meeting).setVisible(meetingEnabled);

        if (mRemoteJids == null) {
            // No recipients - log a message to help debugging this.
            log.w("onPrepareOptionsMenu - no jids!");
        } else if (mRemoteJids.length == 1) {
            // Set menu item visibility
            Map<String, String> contactEntries =
                    imSystem.findPhoneNumbersForJidRosterEntries(jidEntries);

            menu.findItem(R.id.chat_call).setVisible(!contactEntries.isEmpty());

            // Get chat name
            String friendlyChatName = imSystem.jidToContactDisplayName(mRemoteJids[0]).getDisplayName();

            // Set the toolbar title
            toolbarTitle.setText(friendlyChatName);
        } else {
            menu.findItem(R.id.chat_call).setVisible(false);
        }

        // Remove "Attach File" menu item for now
        menu.findItem(R.id.chat_attach).setVisible(false);

        menu.findItem(R.id.chat_delete_conversation).setVisible(!mIsRosterRequest);
        // Contact items need a lookup that succeeded since the last onStart and a conversation
        // that is not one-to-one with multiple contacts. If the result's contact id is 0, "add
        // contact" shows; if it is, for example, 42, "view contact" shows.
        boolean supportPhoneNumberSelection = mResolvedContact && mConversationType != IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS;
        menu.findItem(R.id.chat_add_contact).setVisible(needToLookupContact && supportPhoneNumberSelection);
        menu.findItem(R.id.chat_view_contact).setVisible(!needToLookupContact && supportPhoneNumberSelection);

        // "View participants" appears only when more than one remote jid exists, and is hidden
        // when mRemoteJids is null.
        if (mRemoteJids != null && mRemoteJids.length > 1) {
            menu.findItem(R.id.chat_view_participants).setVisible(true);
        } else {
            menu.findItem(R.id.chat_view_participants).setVisible(false);
        }

        onPrepareOptionsMenuExportHistory(menu);
    }

    /**
     * The title comes from ResourceVariants, so the visible label can differ from the menu
     * resource. The item is hidden for a roster request.
     */
    private void onPrepareOptionsMenuExportHistory(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.chat_export_history);
        menuItem.setTitle(ResourceVariants.get(R.string.menu_export_chat_history));
        menuItem.setVisible(!mIsRosterRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isGroupConversation()) {
            return onOptionsItemSelectedGroupIM(item);
        } else {
            return onOptionsItemSelectedGeneral(item);
        }
    }

    /**
     * Handles group items keyed on the room id at index 0. Unrecognised items fall through to
     * super, whose return value is passed back.
     */
    private boolean onOptionsItemSelectedGroupIM(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.chat_view_participants) {
            // onActivityResult finishes this activity if the participants screen returns
            // RESULT_OK.
            startActivityForResult(
                    new Intent(context, IMViewParticipantsActivity.class)
                            .putExtra(
                                    "conversation id", mConversationIds[0]),
                                1001);

        } else if (itemId == R.id.chat_add_participants) {
            log.user("Add Participants");
            startActivityForResult(new Intent(getActivity(), IMAddParticipantsActivity.class)
                                    .putExtra("conversation id", mConversationIds[0]),
                                        101);

        } else if (itemId == R.id.chat_leave_conversation) {
            log.user("Leave Conversation maybe");

            // The confirmation dialog receives the title, text and button resources, the positive
            // action, and a string key. Leaving happens only in the positive action.
            ConfirmDialogFragment.newInstance(
                    this,
                    R.string.menu_leave_conversation,
                    R.string.im_confirm_leave_conversation_dialog_text,
                    R.string.im_confirm_leave_conversation_dialog_yes_button_text,
                    (dialog, i) -> leaveConversation(),
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskLeaveConversation")
                    .show();

        } else if (itemId == R.id.chat_delete_conversation) {
            log.user("Delete Conversation maybe");

            ConfirmDialogFragment.newInstance(
                    this,
                    R.string.menu_delete_conversation,
                    R.string.im_confirm_delete_group_conversation_dialog_text,
                    R.string.im_confirm_delete_conversation_dialog_yes_button_text,
                    (dialog,i) -> {
                        // A copy of the id array goes to the service, and the activity is closed
                        // straight after the request because the conversation is being removed.
                        deleteConversation(getActivity(), Arrays.copyOf(mConversationIds, mConversationIds.length));
                        getActivity().finish();
                    },
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskDeleteConversation")
                    .show();

        } else if (itemId == R.id.chat_mute_conversation) {
            log.user("Mute Conversation");
            // Mute and unmute write opposite flag values for the room. onPrepareOptionsMenuGroupIM
            // reads back the muted state to show only one of the two items.
            GroupChatManager.setGroupChatShowNotifications(getActivity(), mConversationIds[0], 1);

        } else if (itemId == R.id.chat_unmute_conversation) {
            log.user("Unmute Conversation");
            GroupChatManager.setGroupChatShowNotifications(getActivity(), mConversationIds[0], 0);

        } else if (itemId == R.id.chat_change_subject) {
            log.user("Update Subject");
            showChangeSubjectDialog();

        } else if (itemId == R.id.chat_create_group_contact) {
            log.user("Create Group Contact");
            // Create a new group contact containing all the recipients in the IM list.
            // The group contact will be named using the IM group's name.
            GroupContactHelper groupContactHelper = new GroupContactHelper(context);
            String listGroupName = GroupChatManager.getGroupChatSubject(context, mConversationIds[0]);
            groupContactHelper.createGroupContact(
                    listGroupName, IMUtils.getConversationRecipients(context, mConversationIds[0], /*hashed*/ false));

        } else if (itemId == R.id.chat_export_history) {
            onOptionsItemSelectedExportHistory(mConversationIds);

        } else if (itemId == R.id.chat_invite_to_meeting) {
            log.user("Invite to Meeting");

            // If the service is not connected, selecting the item does nothing.
            if (this.meetingHelper != null) {
                String subject = GroupChatManager.getGroupChatSubject(context, mConversationIds[0]);

                this.meetingHelper.createMeetingInvite(subject, mConversationIds[0], "Group Chat");
            }

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Instance variant used by the confirm dialog. It hides the keyboard first, then sends the
     * leave request through the static method.
     */
    private void leaveConversation() {
        // Work around a rendering bug where the keyboard covers the "the conversation was terminated" text.
        // Hide the keyboard before calling this function.
        TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
        textSender.hideKeyboard();
        leaveConversation(getActivity(), mConversationIds[0]);
    }

    /**
     * Opens the subject dialog pre-filled with the current subject. Its result comes back through
     * onSetConversationSubjectPositiveClick.
     */
    private void showChangeSubjectDialog() {
        // Create and display the dialog fragment for setting a new subject
        IMSetConversationSubjectDialogFragment subjectDialogFragment =
                IMSetConversationSubjectDialogFragment.newInstance(
                        this,
                        mConversationIds[0],
                        GroupChatManager.getGroupChatSubject(getActivity(), mConversationIds[0]));

        subjectDialogFragment.show(getFragmentManager(), "set_conversation_subject");
    }

    @Override
    public void onSetConversationSubjectPositiveClick(String conversationId, String newSubject) {
        IMHelper.setGroupChatSubject(this.getActivity(), conversationId, newSubject);
    }

    @Override
    public void onSetConversationSubjectNegativeClick() {
        // Do nothing
    }

    /**
     * Handles non-group items. Roster entries for the last conversation id are fetched up front
     * because the call, contact and meeting branches read them.
     */
    private boolean onOptionsItemSelectedGeneral(MenuItem item) {
        boolean handled = true;
        List<JidRosterEntry> jidEntries =
            imSystem.getJidRosterEntries(mConversationIds[mConversationIds.length - 1]);

        int itemId = item.getItemId();
        if (itemId == R.id.chat_call) {
            // The call path reads the contact id from the first roster entry and builds an
            // address-book URI from it for ChooseNumberDialog.
            Long contactId = jidEntries.get(0).getContactId();

            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

            // The chosen number starts a call tagged "IM"; the type argument is ignored.
            ChooseNumberDialog.ChooseNumberCallback callback = (number, type) -> {
                log.user("Selected number: ", number);
                callHelper.startCall(number, null, "IM", true);
            };
            ChooseNumberDialog.maybeShowDialog(parent, contactUri, callback, /* primary_only */ false);

        } else if (itemId == R.id.chat_attach) {
            log.user("Clicked chat attach");
            final TextSender textSender = (TextSender) getFragmentManager().findFragmentById(R.id.text_chat);
            textSender.displayAttachmentTypeChooser(false);

        } else if (itemId == R.id.chat_add_contact) {
            log.user("Save to Contacts");
            if (isAdded()) {
                // The contact loader is destroyed while the user adds the contact. onStart or
                // onContactsUpdated can then create it again and pick up the new entry.
                getLoaderManager().destroyLoader(CONTACT_DETAILS_LOADER);
            }

            // We might have a phone number to pass on.
            String number;
            // With integrated SMS, the number comes straight from the first jid. Otherwise it is
            // the first value in the phone-number map's iteration order, or null when the map is
            // empty.
            if (IMHelper.isIntegratedSmsEnabled()) {
                // Just take the one.
                number = imSystem.jidToNumber(mRemoteJids[0]);
            } else {
                // Need to look up the numbers for each JID.
                Map<String, String> contactEntries =
                    imSystem.findPhoneNumbersForJidRosterEntries(jidEntries);
                if (contactEntries.isEmpty()) {
                    number = null;
                } else {
                    ArrayList<String> numbers = new ArrayList<String>(contactEntries.values());
                    number = numbers.get(0);
                }
            }

            // Put the phone number for that JID into the new contact.
            final IMActivity activity = (IMActivity) getActivity();
            activity.addContact(number);

        } else if (itemId == R.id.chat_view_contact) {
            // Opens the contact resolved by the contact loader. The item is visible only once
            // mContactId is non-zero.
            IMContactsHelper.viewContact(getActivity(), mContactId, false, false, false);

        } else if (itemId == R.id.chat_delete_conversation) {
            log.user("Delete Conversation maybe");

            ConfirmDialogFragment.newInstance(
                    this,
                    R.string.menu_delete_conversation,
                    R.string.im_confirm_delete_conversation_dialog_text,
                    R.string.im_confirm_delete_conversation_dialog_yes_button_text,
                    (dialog, i) -> {
                        deleteConversation(getActivity(), Arrays.copyOf(mConversationIds, mConversationIds.length));
                        getActivity().finish();
                    },
                    "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskDeleteConversation")
                    .show();

        } else if (itemId == R.id.chat_view_participants) {
            log.user("View Participants");

            // The participant list screen receives every remote jid.
            final Intent intent = new Intent(context, MmsRecipientListActivity.class);
            intent.putExtra("remote jids", mRemoteJids);
            context.startActivity(intent);

        } else if (itemId == R.id.chat_add_participants) {
            log.user("Add Participants");
            // For a group conversation we use the conversation id
            // otherwise we use the main chat address for the contact
            String conversationId = (!isGroupConversation()) ? contactMainChatAddress : mConversationIds[0];

            startActivityForResult(new Intent(getActivity(), IMAddParticipantsActivity.class)
                                    .putExtra("conversation id", conversationId),
                                  101);

        } else if (itemId == R.id.chat_export_history) {
            onOptionsItemSelectedExportHistory(mConversationIds);

        } else if (itemId == R.id.chat_invite_to_meeting) {
            log.user("Invite to Meeting");

            // Check the contact can actually support a meeting
            if (jidEntries.isEmpty()) {
                // Sanity check - the menu item should be hidden otherwise.
                // Display a useful warning to the user instead of crashing.
                log.w("User tried to start meeting with invalid IM contact - we should never get here.");
                // With no roster entries, a warning about the first jid is shown instead of
                // starting a meeting.
                InvalidRecipientReason reason = imSystem.getInvalidRecipientReason();
                reason.showWarning(
                        getActivity(),
                        IMRecipient.fromJid(mRemoteJids[0], mRemoteJids[0]),
                        // For IM, mRemoteJid will always be just one number.
                        KoinJavaComponent.get(PhoneNumbers.class));
            } else {
                // Obtain the display name associated with this contact
                if (this.meetingHelper != null) {
                    // The invite is named after the first roster entry and addressed to the
                    // contact's main chat address.
                    String contactName = jidEntries.get(0).getDisplayName();

                    this.meetingHelper.createMeetingInvite(contactName, contactMainChatAddress, "Chat");
                }
            }

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Replaces any export already running with a new task for the given ids.
     */
    private void onOptionsItemSelectedExportHistory(String[] conversationIds) {
        log.user("Export conversation");

        cancelIMExportTask();

        imExportTask = new IMExportTask(context, conversationIds);
        imExportTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset on every start so that contact-dependent menu items stay hidden until the contact
        // loader delivers again. initLoader hands back an existing loader's data, which sets this
        // flag back to true.
        mResolvedContact = false;
        initContactDetailsLoader();
    }

    /**
     * Removes any observers still registered and destroys both loaders. They are created again
     * through onStart and onServiceConnected if the fragment is attached again.
     */
    @Override
    public void onDetach() {
        log.lifecycle("onDetach");

        if (mRosterObserver != null) {
            context.getContentResolver().unregisterContentObserver(mRosterObserver);
        }
        if (mConversationChangeObserver != null) {
            context.getContentResolver().unregisterContentObserver(mConversationChangeObserver);
        }
        getLoaderManager().destroyLoader(CONTACT_DETAILS_LOADER);
        getLoaderManager().destroyLoader(CHAT_MSG_LOADER);
        super.onDetach();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Getting the adapter item for the pressed position yields the cursor used for the reads
        // below. Rows of type 3 get no menu entries at all.
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        int type = cursor.getInt(HistoryQuery.COL_TYPE);

        if (type != 3) {
            log.user("Show context menu for message");

            String title = cursor.getString(HistoryQuery.COL_TEXT);
            // The message text becomes the header only when it is non-empty.
            if (!Strings.isEmpty(title)) {
                menu.setHeaderTitle(title);
            }

            long dateMilliseconds = cursor.getLong(HistoryQuery.COL_DATE);
            String timeOfMessage = DateUtils.formatDateTime(getActivity(), dateMilliseconds,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            // A disabled item shows the message's date and time as information only.
            menu.add(timeOfMessage).setEnabled(false);

            getActivity().getMenuInflater().inflate(R.menu.chat_context_menu, menu);

            menu.findItem(R.id.chat_context_copy);

            // Only show the forward menu item if the IM system supports forwarding.
            if (imSystem.supportsForwarding()) {
                // The forward item is made visible only when the IM system supports forwarding; a
                // missing item is tolerated.
                MenuItem forward = menu.findItem(R.id.chat_context_forward);
                if (forward != null) {
                    forward.setVisible(true);
                }
            }

            // Hide the save attachment item if it is present in the menu.
            MenuItem saveAttachment = menu.findItem(R.id.chat_save_attachment);
            if (saveAttachment != null) {
                saveAttachment.setVisible(false);
            }

            // Resend is offered only when SMS is enabled and the message has a delivery report
            // other than NONE.
            if (IMHelper.isSmsEnabled() && (cursor.getInt(HistoryQuery.COL_DELIVERY_REPORT) != IMDBDefinition.ItemTable.DeliveryReport.NONE.getValue())) {
                MenuItem resend = menu.findItem(R.id.chat_context_resend);
                if (resend != null) {
                    resend.setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections go to every fragment, so returning false when this fragment is
        // not visible leaves the item for another handler.
        if (!getUserVisibleHint()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.chats_context_delete) {
            long id = cursor.getLong(HistoryQuery.COL_ID);
            log.user("Delete message with ID ", id);
            AnalyticsAgent.logEvent("IM delete message");

            // If the message is a file transfer, pass its ID to the service too.
            long attachmentId = 0;
            if (cursor.getInt(HistoryQuery.COL_TYPE) == 4) {
                attachmentId = id;
            }

            getActivity().startService((new Intent(getActivity(), AppService.class))
                                .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.DELETE_MESSAGE")
                                .putExtra("message id", id)
                                .putExtra("file transfer id", attachmentId)
                                .putExtra("conversation id", cursor.getString(HistoryQuery.COL_CONVERSATION_ID))
                                );

        } else if (itemId == R.id.chat_context_copy) {
            String text = cursor.getString(HistoryQuery.COL_TEXT);
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            // The clip is plain text with a null label.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));

            log.user("Copy message");
            AnalyticsAgent.logEvent("IM copy message");

        } else if (itemId == R.id.chat_context_forward) {
            log.user("Forward message");

            long messageId = cursor.getLong(HistoryQuery.COL_ID);
            String message = cursor.getString(HistoryQuery.COL_TEXT);

            Intent i = new Intent(getActivity(), IMNewActivity.class);
            i.putExtra(Intent.EXTRA_TEXT, message);

            // The forward screen is started only when addExtraForAttachment returns true.
            if (addExtraForAttachment(i, messageId)) {
                getActivity().startActivity(i);
            }

        } else if (itemId == R.id.chat_save_attachment) {
            log.user("Save MMS message attachment");
            saveAttachment(cursor);

        } else if (itemId == R.id.chat_context_resend) {
            log.user("Resend message");
            final long messageId2 = cursor.getLong(HistoryQuery.COL_ID);
            final String conversationId = cursor.getString(HistoryQuery.COL_CONVERSATION_ID);
            final String text2 = cursor.getString(HistoryQuery.COL_TEXT);
            // The attachment size and type are collected so that a failed resend can report the
            // full payload. For example, the text "hi" with a 1000-byte image is reported as size
            // 1002 and type IMAGE.
            long attachmentSize = 0;
            AttachmentType attachmentType = AttachmentType.NONE;

            // try-with-resources closes the attachment cursor. Only the first row, if any, is
            // used.
            try (Cursor attCursor = ManagedCursor.query(context.getContentResolver(),
                                                 IMUtils.getAttachmentUriForIm(messageId2),
                                                 new String[] {"_id", "mime_type"})) {
                if ((attCursor != null) && attCursor.moveToFirst()) {
                    attachmentSize = IMProcessor.getAttachmentSize(context,
                                                                   IMUtils.getAttachmentUri(attCursor.getLong(0)));
                    attachmentType = AttachmentType.fromMimeType(attCursor.getString(1));
                }
            }

            final long fAttachmentSize = attachmentSize;
            final AttachmentType fAttachmentType = attachmentType;

            // Receives the service's result on a Handler for the current thread. The result code
            // is used as an ordinal into ChatConnectionResult, so it must lie within that enum's
            // range.
            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    ChatConnectionResult result = ChatConnectionResult.values()[resultCode];

                    if (!result.isSuccess()) {
                        // Failed to send message - log an analytic for this.
                        IMUtils.sendMessageFailedAnalytic(context, result, text2.length() + fAttachmentSize, fAttachmentType);
                    }
                }
            };

            getActivity()
                    .startService(new Intent(getActivity(), AppService.class)
                            .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.RESEND_MESSAGE")
                            .putExtra("message id", messageId2)
                            .putExtra("conversation id", conversationId)
                            .putExtra("receiver", receiver));

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a path in targetDirectory that does not yet exist. For example, if "photo.jpg"
     * exists, it tries "photo_1.jpg", then "photo_2.jpg", and so on, for up to 1000 suffixes.
     */
    private String makeNoncollidingFilename(File targetDirectory, String original, String mimeType) {
        String ext = "";
        String base;

        // A null or empty name falls back to "Attachment".
        if (original == null || original.length() < 1) {
            original = "Attachment";
        }

        int lastDot = original.lastIndexOf('.');

        // The dot must be neither the first nor the last character. "report.pdf" splits into
        // "report" and ".pdf", while ".profile" and "file." keep the whole name as the base.
        if (lastDot > 0 && lastDot < original.length() - 1) {

            ext = original.substring(lastDot);
            base = original.substring(0, lastDot);
        } else {
            // Without a usable extension in the name, one is taken from the MIME type when
            // MimeTypeUtils knows it.
            if (mimeType != null) {
                String extensionFromType = MimeTypeUtils.getExtensionFromMimeType(mimeType);
                if (extensionFromType != null) {
                    ext = "." + extensionFromType;
                }
            }

            base = original;
        }

        String candidate = base + ext;
        int suffixCount = 0;
        String attachmentFile;

        do {
            attachmentFile = targetDirectory.getPath() + File.separator + candidate;

            if (!new File(attachmentFile).exists()) {
                return attachmentFile;
            } else {
                String suffix = "_" + ++suffixCount;
                // Only suffixed candidates are measured. With a 125-character base, "_1" and
                // ".jpg", the total is 131, so the base is cut by 4 characters to 121.
                int totalLength = base.length() + suffix.length() + ext.length();

                if (totalLength > MAX_FILENAME_LENGTH ) {
                    // Shorten the base so that the whole name fits
                    base = base.substring(0, Math.max(0, base.length() -
                            (totalLength - MAX_FILENAME_LENGTH)));
                }
                candidate = base + suffix + ext;
            }
        } while (suffixCount < 1000);

        // Give up...
        return attachmentFile;
    }

    /**
     * Looks up the message's attachment row, picks a public directory for its type, refuses when
     * that storage is full, then copies the content to a non-colliding file and has it scanned.
     */
    private void saveAttachment(Cursor cursor) {
        long messageId = cursor.getLong(HistoryQuery.COL_ID);
        Uri attachment = IMUtils.getAttachmentUriForIm(messageId);

        try (Cursor managedCursor = ManagedCursor.query(context.getContentResolver(), attachment, null)) {
            if (managedCursor != null && managedCursor.moveToFirst()) {
                File storageDir = getMediaStorageDir(managedCursor);

                // getMediaStorageDir returns null when it cannot create the directory, and the
                // save then stops without telling the user.
                if (storageDir == null) {
                    return;
                }

                if (IMProvider.storageIsFull(storageDir)) {
                    ToastDisplayer toastDisplayer = new ToastDisplayer(getActivity());
                    toastDisplayer.showToastTop(R.string.media_storage_full_for_save, Toast.LENGTH_LONG);
                    return;
                }

                String externalFilename = managedCursor.getString(managedCursor.getColumnIndex("external_filename"));
                String mimeType = managedCursor.getString(managedCursor.getColumnIndex("mime_type"));
                long rowId = managedCursor.getLong(managedCursor.getColumnIndex("_id"));
                // The file content is read from the attachment content URI built from the row's
                // own _id, not from the message id.
                Uri attachmentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, rowId);
                String outfile = makeNoncollidingFilename(storageDir, externalFilename, mimeType);

                log.i("Saving attachment ", outfile, " type ", mimeType);

                BufferedInputStream input = null;
                BufferedOutputStream output = null;

                try {
                    storageDir.mkdirs();
                    input = new BufferedInputStream(context.getContentResolver().openInputStream(attachmentUri));
                    // false means an existing file at that path is truncated, not appended to.
                    output = new BufferedOutputStream(new FileOutputStream(outfile, false));

                    IMUtils.copyFileFromInputStream(input, output);
                    // The media scan is requested only after the copy completes without an
                    // IOException.
                    scanAddedMedia(outfile);

                    // Provide feedback to the user so they know where the file has been saved.
                    ToastDisplayer toastDisplayer = new ToastDisplayer(getActivity());
                    toastDisplayer.showToastTop(R.string.mms_attachment_has_been_saved, Toast.LENGTH_LONG);

                } catch (IOException e) {
                    log.e("exception saving attachment " + e);
                } finally {
                    // Both streams are closed in finally, so a failed copy still releases them.
                    CloseableUtils.safeClose(input);
                    CloseableUtils.safeClose(output);
                }
            }
        }
    }

    /**
     * Maps the attachment type to a public directory: pictures for images, movies for video, music
     * for audio, and downloads for anything else. It adds a subfolder named after the app and
     * returns null if that subfolder cannot be created.
     */
    private File getMediaStorageDir(Cursor cursor) {
        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        String type;
        switch (AttachmentType.fromMimeType(mimeType)) {
            case IMAGE:
                type = Environment.DIRECTORY_PICTURES;
                break;
            case VIDEO:
                type = Environment.DIRECTORY_MOVIES;
                break;
            case AUDIO:
                type = Environment.DIRECTORY_MUSIC;
                break;
            default:
                type = Environment.DIRECTORY_DOWNLOADS;
                break;
        }

        String appName = KoinJavaComponent.get(BrandingUtils.class).getName();
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(type), appName);

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                log.e("failed to create directory to store attachment");
                return null;
            }
        }

        return mediaStorageDir;
    }

    private void scanAddedMedia(String fileName) {
        // Broadcasts a media-scanner request for the saved file's URI so that gallery and media
        // apps can list it.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri theUri = Uri.fromFile(new File(fileName));

        scanIntent.setData(theUri);
        context.sendBroadcast(scanIntent);
    }

    private boolean addExtraForAttachment(Intent intent,
                                          long rowId) {

        return true;
    }

    /**
     * Requires both the group-chat feature flag and a room-style first conversation id. With the
     * feature disabled, even a room id is treated as a non-group conversation.
     */
    private boolean isGroupConversation() {
        return IMHelper.isGroupChatEnabled() &&
            GroupChatManager.isGroupChatRoomId(mConversationIds[0]);
    }

    /**
     * The button shows only when the contact has a chat address, the picker allows it and the
     * contact is IM-capable; otherwise it is removed from layout. Nothing happens until
     * onActivityCreated has found the button.
     */
    private void setFileTransferButtonVisibility() {
        if (mFileTransferButton != null) {
            int visibility =
                    (mContactHasChatAddress && mFileTransferButtonAllowed && mContactIsImCapable)
                    ? View.VISIBLE
                    : View.GONE;
            mFileTransferButton.setVisibility(visibility);
        }
    }

    @Override
    public void onPickerChanged(boolean isSms) {
        // The picker's isSms value becomes the flag that allows file transfer.
        mFileTransferButtonAllowed = isSms;
        setFileTransferButtonVisibility();
    }

    @Override
    public void onPresenceUpdated() {
        log.d("onPresenceUpdated");
        setPresenceIndicator();
    }

    @Override
    public void onContactsUpdated() {
        log.i("Contacts updated - restart loader? added:", isAdded(),
                " removing:", isRemoving(),
                " contactDetailsLoaderInitialized: ", contactDetailsLoaderInitialized
        );

        // A restart happens only if the contact loader was started before and the fragment is
        // still attached and not being removed. restartLoader then discards the old lookup and
        // runs a fresh one.
        if (contactDetailsLoaderInitialized && isAdded() && !isRemoving()) {
            getLoaderManager().restartLoader(CONTACT_DETAILS_LOADER, mLoaderArgs, mContactNameLoaderCallback);
        }
    }

    /**
     * Starts the contact loader only for a non-group conversation with exactly one remote jid. It
     * is called from both onStart and onServiceConnected; initLoader reuses a loader that already
     * exists under the same id instead of creating a second one.
     */
    private void initContactDetailsLoader() {
        if (mLoaderArgs != null) {
            final String[] jids = mLoaderArgs.getStringArray("remote jids");

            if (jids.length == 1 && !isGroupConversation()) {
                getLoaderManager().initLoader(CONTACT_DETAILS_LOADER, mLoaderArgs, mContactNameLoaderCallback);
                contactDetailsLoaderInitialized = true;
            }
        }
    }
}
