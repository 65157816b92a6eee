/*
 * Shows a message list whose rows depend on an inbox type (all, voicemail or fax) read from the
 * fragment arguments, and drives refresh, mark-all, delete and deleted-items actions from the
 * options and context menus. Each action that changes messages calls messageListInterface and then
 * restarts loader 0 while the fragment is added, so the rows are queried again through
 * getListCursor. Pull-to-refresh and the refresh menu item share refreshMessages. The spinner
 * stops either when the refresh is refused or when the message-list-changed broadcast arrives. The
 * scroll position is recorded as the list scrolls and restored in onResume after returning from
 * deleted items or settings.
 */
package com.cysadex.vm.frontend;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.StringDef;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.frontend.CanComplete;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class InboxListFragment extends AbstractMessageListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Receives the unread count worked out by the loader; of the two factories, only
     * voiceMailFragment passes one in.
     */
    public interface UnreadMessagesCallback {
        void setUnreadVoicemails(int unreadCount);
    }

    /**
     * Values stored under KEY_INBOX_TYPE; getListCursor sends VOICEMAIL and FAX to their own
     * queries and anything else, including ALL, to the full inbox query.
     */
    public interface InboxTypes {
        String ALL = "ALL";
        String VOICEMAIL = "VOICEMAIL";
        String FAX = "FAX";

        /**
         * The source-retention annotation lets lint check that only these three strings are
         * assigned where InboxType is used.
         */
        @StringDef({ALL, VOICEMAIL, FAX})
        @Retention(RetentionPolicy.SOURCE)
        @interface InboxType {}
    }

    private static final String KEY_INBOX_TYPE = "key:inbox:type";

    private static final Logger log = new Logger(InboxListFragment.class);

    /*
     * Last scrolled position of the list.
     */
    private int mViewIndex;
    /**
     * Top edge of the first visible child, paired with mViewIndex for setSelectionFromTop; a child
     * partly scrolled off the top gives a negative value.
     */
    private int mViewTop;

    /*
     * True if we should restore scrolled position in onResume.
     */
    private boolean mRestorePosition;

    private ListView mListView;

    private MessageListChangedReceiver messageListChangedReceiver;

    /**
     * Stays ALL when the fragment is created without arguments or without the key, because
     * getString falls back to ALL in that case.
     */
    private @InboxTypes.InboxType String mInboxType = InboxTypes.ALL;

    /**
     * Builds the fax-only list; no unread callback is set, so its loader has no count receiver.
     */
    public static InboxListFragment faxFragment() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INBOX_TYPE, InboxTypes.FAX);
        InboxListFragment fragment = new InboxListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the voicemail list and sets the unread-count callback on the instance before
     * attaching the arguments.
     */
    public static InboxListFragment voiceMailFragment(UnreadMessagesCallback unreadMessagesCallback) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INBOX_TYPE, InboxTypes.VOICEMAIL);
        InboxListFragment fragment = new InboxListFragment();
        fragment.setUnreadMessagesCallback(unreadMessagesCallback);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mInboxType = getArguments().getString(KEY_INBOX_TYPE, InboxTypes.ALL);
        }
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime rather than only while resumed.
        messageListChangedReceiver = new MessageListChangedReceiver();
        messageListChangedReceiver.register();
    }

    @Override
    public void onDestroy() {
        messageListChangedReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = getListView();
        // Dividers are removed, and registerForContextMenu makes a long press on a row open a
        // context menu.
        mListView.setDivider(null);
        registerForContextMenu(mListView);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // While a restore is pending, recording stops, so scroll events fired on the way
                // back cannot overwrite the saved position before onResume applies it.
                View topChild = mListView.getChildAt(0); // first child in the list
                if ((topChild != null) && (!mRestorePosition)) {
                    mViewIndex = mListView.getFirstVisiblePosition();
                    mViewTop = topChild.getTop();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Restore scrolled position if returning to this page.
     */
    @Override
    public void onResume() {
        // The saved position is applied before super.onResume, and the flag is cleared so later
        // resumes leave the list where it is.
        if (mRestorePosition) {
            mListView.setSelectionFromTop(mViewIndex, mViewTop);
            mRestorePosition = false;
        }

        super.onResume();
    }

    @Override
    protected Cursor getListCursor() {
        switch (mInboxType) {
            case InboxTypes.VOICEMAIL:
                return messageListInterface.getVoicemailMessages();
            case InboxTypes.FAX:
                return messageListInterface.getFaxMessages();
            default:
                return messageListInterface.getInboxMessages();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Asks the activity to rebuild the options menu now that the service is bound, which runs
        // onCreateOptionsMenu again.
        parent.invalidateOptionsMenu();
    }

    @Override
    protected void addContextMenuItems(ContextMenu menu,
                                       AdapterView.AdapterContextMenuInfo info,
            boolean isCallLogEntryContextMenu) {
        log.user("Show Messages context menu");

        maybeAddCallBackMenuItem(menu, info, isCallLogEntryContextMenu);
        maybeAddInviteToMeetingMenuItem(menu, info, isCallLogEntryContextMenu);

        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.menu_delete_message));

        maybeAddReplyMenuItem(menu, info, isCallLogEntryContextMenu);

        // Only one read toggle is offered, chosen from the row's current read state.
        if (mAdapter.isRead(info.position))
            menu.add(Menu.NONE, 9, Menu.NONE, getString(R.string.menu_mark_unread));
        else
            menu.add(Menu.NONE, 7, Menu.NONE, getString(R.string.menu_mark_read));

        maybeAddContactMenuItem(menu, info, isCallLogEntryContextMenu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.d("Creating menu bar");
        // Nothing is inflated here; this only removes items from the menu built elsewhere.
        menu.removeItem(R.id.call_log_refresh);
        menu.removeItem(R.id.call_log_clear);

        if (!mTrashAllowed) {
            menu.removeItem(R.id.voicemail_list_menu_deleted_items);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.voicemail_list_menu_refresh:
                refreshMessages();
                break;
            case R.id.voicemail_list_menu_mark_all:
                log.user("Selected mark all");
                messageListInterface.markAllMsgsAsRead();

                // isAdded guards restartLoader, which needs an attached fragment; the mark-all
                // call itself still runs when the fragment is detached.
                if (isAdded()) {
                    getLoaderManager().restartLoader(0, null, this);
                }
                break;
            case R.id.voicemail_list_menu_delete_all:
                log.user("Selected delete all");
                // With trash available a delete can be undone, so it runs at once; otherwise a
                // confirm dialog targeted at this fragment is shown and added to the back stack.
                if (mTrashAllowed) {
                    reallyDeleteAllMsgs();
                } else {
                    // No deleted files to come back to - ask for confirmation
                    // first.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ConfirmDeleteAllDialogFragment f = ConfirmDeleteAllDialogFragment.newInstance();
                    f.setTargetFragment(this, 0);
                    f.show(ft, "ConfirmDeleteAllDialog");
                }
                break;
            case R.id.voicemail_list_menu_deleted_items:
                log.user("Selected deleted items");
                launchDeletedItems();
                // Set after launching, so onScroll stops recording and onResume restores the saved
                // position when the user comes back.
                mRestorePosition = true;
                break;
            default:
                // Items not handled here go to the superclass; only a handled settings item arms
                // the scroll restore, and the superclass result is returned instead of true.
                boolean ret = super.onOptionsItemSelected(item);
                if (ret && item.getItemId() == R.id.menu_settings) {
                    // Restore the scroll position when coming back from settings.
                    mRestorePosition = true;
                }
                return ret;
        }
        return true;
    }

    private void refreshMessages() {
        log.user("Selected refresh");

        // If easAction refuses, the spinner is stopped at once; if it allows, the spinner keeps
        // going until MessageListChangedReceiver sees the list-changed broadcast.
        if (CanComplete.easAction(R.string.error_toast_preamble_update)) {
            // Force settings refresh.
            accountInterface.refreshSettings(true);

            // Sync messages with server.
            messageListInterface.refreshMsgList(mFolder, true);

            if (isAdded()) {
                getLoaderManager().restartLoader(0, null, this);
            }

            AnalyticsAgent.logEvent("Tab refreshed",
                    "Tab",
                    TabEnum.INBOX);
        } else {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        refreshMessages();
    }

    private void launchDeletedItems() {
        Intent intent = new Intent(parent, DeletedItemsListActivity.class);
        startActivity(intent);
    }

    /**
     * Delete all messages in this folder.
     */
    protected void reallyDeleteAllMsgs() {
        // If access to Deleted Items folder is not allowed then the confirmation happens in a
        // dialog before calling here.
        messageListInterface.deleteAllMsgs(mFolder);

        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Whether this list fragment needs to be synced with the server before showing content
     *
     * @param boxInfo details of the last message sync status
     * @return true if this list fragment needs to be synced, otherwise false
     */
    @Override
    protected boolean needsSync(ContentValues boxInfo) {
        // A missing status row means no sync; an absent or zero last_mailbox_sync triggers one,
        // while any nonzero value, such as 1, returns false.
        if (boxInfo == null) {
            return false;
        }
        Long lastSync = boxInfo.getAsLong("last_mailbox_sync");
        log.i("Inbox last sync time: ", lastSync);
        boolean doSync = (lastSync == null) || (lastSync == 0);
        log.i("Inbox needs sync: ", doSync);
        return doSync;
    }

    @Override
    protected void userDeleteMsg(long msgId) {
        // Follows the same rule as delete-all: delete at once when trash exists, otherwise confirm
        // through a dialog targeted at this fragment.
        if (mTrashAllowed) {
            log.i("Permission not needed - delete message");
            deleteMsg(msgId);
        } else {
            // No deleted files to come back to - ask for confirmation first.
            log.i("No trash - ask for confirmation");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ConfirmDeleteDialogFragment f = ConfirmDeleteDialogFragment.newInstance(msgId);
            f.setTargetFragment(this, 0);
            f.show(ft, "ConfirmDeleteDialogFragment");
        }
    }

    /**
     * Deletes without asking for confirmation, then reloads the list if the fragment is still
     * attached.
     */
    protected void deleteMsg(long msgId) {
        log.i("Delete message " + msgId);

        messageListInterface.deleteMsg(mFolder, msgId);

        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    protected int getFolder() {
        return 1;
    }

    /**
     * Its only effect is to stop the refresh spinner; the list itself is reloaded by the
     * restartLoader calls in this fragment.
     */
    private class MessageListChangedReceiver extends MaxLocalBroadcastReceiver {
        MessageListChangedReceiver() {
            super("com.cysadex.cp.Cable_Bahamas_Ltd_5126.MESSAGE_LIST_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the intent with the action held by the superclass and ignores any other
            // intent.
            if (action.equals(intent.getAction())) {
                log.i("Received broadcast that message lists have changed");
                mSwipeRefresh.setRefreshing(false);
            }
        }
    }

}
