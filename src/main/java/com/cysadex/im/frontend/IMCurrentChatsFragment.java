/*
 * Shows the current conversations in a list fragment. The rows come from a cursor loader that
 * queries the IM provider's chat-list URI. onActivityCreated starts loader 0. onLoadFinished swaps
 * each result into the adapter and refreshes the empty-state views, and a contacts-change callback
 * restarts the same loader. Many small accessors read fixed column positions of the row cursor,
 * and the click and context-menu handlers combine them to decide what to open and which menu items
 * to show. Everything onCreate registers or creates is torn down in onDestroy: the receivers, the
 * image loader, any running export task and the adapter.
 */
package com.cysadex.im.frontend;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.common.Banana;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.ResourceVariants;
import com.cysadex.common.frontend.LoggedInListFragment;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactsChangeListener;
import com.cysadex.contacts.frontend.ContactsChangeReceiver;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.groupcontacts.frontend.GroupContactHelper;
import com.cysadex.im.AugmentedCursor;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMExportTask;
import com.cysadex.im.IMLogoutReceiver;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.IMUtils;
import com.cysadex.im.JidRosterEntry;
import com.cysadex.im.mms.MmsRecipientListActivity;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.ContactNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * Lists the Chats open in the IM Client, with the newest appearing at the top.
 */
public class IMCurrentChatsFragment extends LoggedInListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                   IMSetConversationSubjectDialogFragment.SetConversationSubjectDialogFragmentListener,
                                                                   ContactsChangeListener
{
  private static final Logger log = new Logger(IMCurrentChatsFragment.class);
  /**
   * Set in onCreate to the hosting activity, and used afterwards by the adapter, the image loader,
   * the cursor loader and every Intent built here.
   */
  Context context;
  private IMChatsAdapter mAdapter;
  /**
   * Small-size image loader shared with the adapter. Its cache is expired whenever the
   * clear-image-cache broadcast arrives.
   */
  protected AbstractContactImageLoader<Long> contactImageLoader;
  /**
   * Becomes true only after initLoader has run in onActivityCreated. onContactsUpdated checks it
   * so that restartLoader is never called for a loader that was never started.
   */
  private boolean contactDetailsLoaderInitialized;
  /**
   * At most one export task is held. A new export request cancels the previous one before
   * replacing it.
   */
  private IMExportTask imExportTask;
  private IMLogoutReceiver imLogoutReceiver;
  /**
   * Resolved through Koin when the fragment is constructed. It is passed to the adapter and also
   * used to look up contact names and chat addresses for the context menu.
   */
  protected final ContactDisplayUtils contactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
  private MaxLocalBroadcastReceiver clearImageCacheReceiver;
  private ContactsChangeReceiver contactsChangeReceiver;
  /**
   * Bound in onCreateView, so toggleEmptyViews must only run once the view exists.
   */
  @BindView(R.id.emptyText) TextView emptyText;
  @BindView(R.id.empty_message_list) ImageView emptyList;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The context is captured first because the image loader and the adapter created next both
    // take it.
    context = getActivity();
    // The Handler is tied to the looper of the thread running onCreate, which is the main thread
    // for a fragment lifecycle call.
    contactImageLoader = new IDContactImageLoader(context,
                                                  new Handler(), 
                                                  ImageSize.SMALL);

    // The adapter starts without a cursor. It receives rows only when onLoadFinished swaps one in.
    createChatsAdapter();
    setListAdapter(mAdapter);
    setHasOptionsMenu(true);

    // On the clear-image-cache action this expires the shared image loader's cache, so later binds
    // fetch images again.
    clearImageCacheReceiver =
      new MaxLocalBroadcastReceiver("com.cysadex.im.action.CLEAR_IMAGE_CACHE")
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          contactImageLoader.expireCache();
        }
      };

    // Register the image cache receiver
    clearImageCacheReceiver.register();

    // Passes this fragment as the ContactsChangeListener, so contact changes reach
    // onContactsUpdated.
    contactsChangeReceiver = new ContactsChangeReceiver(this);
    contactsChangeReceiver.register();

    // Register the IMLogoutReceiver. When an intent is received, we will finish this activity
    imLogoutReceiver = new IMLogoutReceiver(getActivity());
    imLogoutReceiver.register();

    log.user("View conversations");
    AnalyticsAgent.logEvent("IM view conversations");
  }
  
  @NonNull
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view returned by super is discarded. The chat_list layout inflated below is returned
    // instead.
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.chat_list, container, false);
    // Binds emptyText and emptyList, which toggleEmptyViews uses.
    ButterKnife.bind(this, rootView);

    return rootView;
  }

  private void createChatsAdapter()
  {
    mAdapter = new IMChatsAdapter(context, contactImageLoader, contactDisplayUtils, this);
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    log.d("onViewCreated");
    super.onViewCreated(view, savedInstanceState);

    // Enables long-press on the list, which routes to onCreateContextMenu and then
    // onContextItemSelected.
    registerForContextMenu(getListView());
  };

  /**
   * Shows both empty-state views when there is no adapter or it has no rows, and hides them
   * otherwise. It is called from onStart, onResume, onLoaderReset and, when resumed,
   * onLoadFinished.
   */
  private void toggleEmptyViews() {
    if (mAdapter == null || mAdapter.isEmpty()) {
      emptyList.setVisibility(View.VISIBLE);
      emptyText.setVisibility(View.VISIBLE);
    }
    else {
      emptyList.setVisibility(View.GONE);
      emptyText.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    getListView().setContentDescription("Chat list");

    toggleEmptyViews();
  }

  @Override
  public void onDestroy()
  {
    // Mirrors the registrations in onCreate. The first two receivers are always created there, so
    // they are unregistered without a check.
    imLogoutReceiver.unregister();
    clearImageCacheReceiver.unregister();

    if(contactsChangeReceiver != null) {
      // Clearing the reference means a repeated onDestroy will not unregister the same receiver
      // twice.
      contactsChangeReceiver.unregister();
      contactsChangeReceiver = null;
    }

    contactImageLoader.onDestroy();
    cancelIMExportTask();
    mAdapter.destroy();
    super.onDestroy();
  }
  
  private void cancelIMExportTask()
  {
    // Cancels with interruption allowed and drops the reference. Does nothing when no export is
    // running.
    if (imExportTask != null)
    {
      imExportTask.cancel(true);
      imExportTask = null;
    }
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // A null divider removes the separator lines between chat rows.
    this.getListView().setDivider(null);
    // Loader id 0 is the same id that onContactsUpdated restarts. This fragment is the callback
    // for both.
    getLoaderManager().initLoader(0, null, this);
    contactDetailsLoaderInitialized = true;

    // The activity may have been started with an smsto URI. The scheme is checked, but the
    // result is currently unused.
    Intent intent = getActivity().getIntent();
    Uri phoneUri = intent.getData();

    if (phoneUri != null)
    {
      boolean smsScheme = "smsto".equals(phoneUri.getScheme());
      if (smsScheme) {

      }
    }
  }


  private DefinitionParameters createDefinitionParameters() {
    // Wraps the fragment's context as Koin definition parameters.
    return DefinitionParametersKt.parametersOf(context);
  }

  // Returns the conversation ids associated with the chat row
  protected String[] getConversationIds(Cursor cursor)
  {
    // Column 1 holds conversation ids joined by commas, e.g. "a,b" gives ["a","b"]. Callers index
    // element 0, so each row must carry at least one id.
    return TextUtils.split(cursor.getString(1), ",");
  }

  // Returns the jids of the remote resources in this chat
  private String[] getRemoteJids(Cursor cursor)
  {
    // Passes the whole comma-joined column to the IM system rather than the split ids.
    String conversationIds = cursor.getString(1);
    IMSystem imSystem = IMSystemHolder.getIMSystem();
    return imSystem.jidsForConversationId(conversationIds);
  }
  
  // Returns the recipients associated with the chat row
  private IMRecipient[] getIMRecipients(Cursor cursor)
  {
    String conversationIds = cursor.getString(1);
    IMSystem imSystem = IMSystemHolder.getIMSystem();
    return imSystem.recipientsForConversationId(conversationIds);
  }
  
  // Returns the recipients associated with the cursor.
  // This is retrieved from the augmented cursor.
  public List<JidRosterEntry> getRecipients(Cursor cursor)
  {
    // The cursor must be the AugmentedCursor produced by the loader, or the cast throws. The
    // augment's element type is not checked, hence the suppressed warning.
    @SuppressWarnings("unchecked")
    List<JidRosterEntry> recipients = (List<JidRosterEntry>)
                                        ((AugmentedCursor)cursor).getDefaultAugment();
    return recipients;
  }
  
  private boolean preventChat(Cursor cursor)
  {
    // Chat is prevented when there is no label name and the label item type is none.
    RosterPacket.ItemType labelTableType = RosterPacket.ItemType.values()[cursor.getInt(5)];
    String existingChat = cursor.getString(4);
    // True only when column 4 is null and the column-5 type is none. Any non-null column 4 allows
    // chatting regardless of type.
    return existingChat == null && labelTableType == RosterPacket.ItemType.none;
  }

  protected boolean isRosterRequest(Cursor cursor)
  {
    int itemTableType = cursor.getInt(14);
    // Item type 2 marks a roster request
    return itemTableType == 2;
  }

  protected String getNick(Cursor cursor)
  {
    return cursor.getString(21);
  }

  protected boolean inRoster(Cursor cursor)
  {
    // Any non-null value in column 5 counts as being in the roster, whatever its type.
    return !cursor.isNull(5);
  }

  protected Long getDate(Cursor cursor)
  {
    // Boxes column 4 and keeps SQL NULL as Java null instead of the 0 a plain getLong would give.
    return cursor.isNull(4) ?
      null : cursor.getLong(4);
  }

  protected RosterPacket.ItemType getType(Cursor cursor)
  {
    return RosterPacket.ItemType.values()
      [cursor.getInt(5)];
  }
  
  protected Integer getItemType(Cursor cursor)
  {
    return cursor.getInt(14);
  }

  protected Integer getDirection(Cursor cursor)
  {
    return cursor.getInt(16);
  }

  protected Integer getFileTransferStatus(Cursor cursor)
  {
    return cursor.getInt(17);
  }

  protected String getFileTransferFilename(Cursor cursor)
  {
    return cursor.getString(19);
  }

  protected Integer getFileTransferSize(Cursor cursor)
  {
    return cursor.getInt(18);
  }

  protected int getStatus(Cursor cursor)
  {
    return cursor.getInt(6);
  }

  protected Integer getCount(Cursor cursor)
  {
    // Returns null for both a NULL and a zero count, so callers see only positive or negative
    // numbers. For example, 3 gives 3 and 0 gives null.
    return cursor.isNull(2) ? null : cursor.getInt(2) != 0 ? cursor.getInt(2) : null;
  }

  protected CharSequence getText(Cursor cursor)
  {
    return cursor.getString(3);
  }

  protected Long getDeliveryReport(Cursor cursor)
  {
    return cursor.getLong(8);
  }

  protected Integer getEdited(Cursor cursor)
  {
    return cursor.getInt(7);
  }

  protected boolean getIsGroupChat(Cursor cursor)
  {
    int conversationType = cursor.getInt(22);
    // Column 22 stores an IMConversationType ordinal, so reordering that enum's constants would
    // change which rows count as group chats.
    return conversationType == IMConversationType.GROUP_CHAT.ordinal();
  }

  protected boolean getIsGroupMms(Cursor cursor)
  {
    int conversationType = cursor.getInt(22);
    return conversationType == IMConversationType.GROUP_MMS.ordinal();
  }

  private IMConversationType getConversationType(Cursor cursor)
  {
    // Same ordinal mapping as above. A value beyond the enum's range throws.
    return IMConversationType.values()[cursor.getInt(22)];
  }

  protected Long getContactId(Cursor cursor) {
    // getLong yields a primitive, so this never returns null. Callers treat 0 as having no linked
    // contact.
    return cursor.getLong(23);
  }

  protected Integer getPresenceLevel(Cursor cursor) {
    return cursor.getInt(24);
  }

  @Override
  public void onListItemClick(ListView list, View view, int position, long id)
  {
    // Get the cursor at the specified position and find conversation ids and type
    Cursor cursor = (Cursor)mAdapter.getItem(position);
    IMConversationType conversationType = getConversationType(cursor);
    String[] conversationIds = getConversationIds(cursor);
    log.i("Conversation Ids: ", Arrays.toString(conversationIds));
    // Only the first id is used for the contact lookup and the conversation to open.
    String conversationId = conversationIds[0];
    
    // Get contactId associated with this conversation
    Long contactId = IMCurrentChatsHelper.getContactIdFromConversationId(conversationId);

    log.user("Clicked to chat with conversationId: ", conversationId, " contactId: ", contactId,
                                                      " conversationType: ", conversationType);

    // Whether a chat opens is left to maybeShow, which receives the preventChat flag and the
    // conversation type. The null argument leaves that parameter unset.
    IMConversationHelper.maybeShow(context,
            preventChat(cursor),
            conversationType,
            contactId,
            null,
            conversationId);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    log.i("onCreateLoader ", id);
    return createLoader();
  }
  
  IMChatsCursorLoader createLoader()
  {
    // The selection drops rows with a NULL date. The sort key is 0 for rows whose status_joined is
    // NULL and item_table_type is 2, and 1 otherwise, so those rows come first, then newest date,
    // then conversation id ignoring case. For example, a matching row dated yesterday sorts above
    // an ordinary chat dated today.
    return new IMCurrentChatsCursorLoader(context, IMProvider.CHAT_LIST_CONTENT_URI, IMCurrentChatsCursor.Query.PROJECTION,
        "date IS NOT NULL", null, 
        "(CASE WHEN status_joined IS NULL AND item_table_type = 2 THEN 0 ELSE 1 END)," +
            "date DESC, conversation_id COLLATE NOCASE");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    // The cursor may be null here, which the log line handles.
    log.i("onLoadFinished ", loader.getId(), " size ", cursor == null ? "null" : cursor.getCount());
    // Some of the cached images may be out of date so expire them.
    mAdapter.expireImageCache();

    mAdapter.swapCursor(cursor);
    // Skipped when not resumed because onResume calls toggleEmptyViews itself.
    if (isResumed())
    {
      toggleEmptyViews();
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    log.i("onLoaderReset ", loader.getId());
    // Detaches the adapter from the cursor the loader is about to release.
    mAdapter.swapCursor(null);
    toggleEmptyViews();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    log.d("add context menu for view ", v);
    // Only the list view was registered for a context menu, so other views get just the default
    // items.
    if (v.getId() == android.R.id.list)
    {
      getActivity().getMenuInflater().inflate(R.menu.chats_context_menu, menu);

      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      Cursor cursor = (Cursor)mAdapter.getItem(info.position);

      // Reset on every menu so that add-participants never reuses the address of a previously
      // long-pressed row. Only onPrepareContextMenuGeneral sets it again.
      contactMainChatAddress = null;
      String[] conversationIds = getConversationIds(cursor);

      // The group path needs both group chat enabled and a room id as the first id. Every other
      // row, including MMS, takes the general path.
      if (IMHelper.isGroupChatEnabled() && GroupChatManager.isGroupChatRoomId(conversationIds[0]))
      {
        // We're dealing with a group chat
        onPrepareContextMenuGroupIM(menu, cursor, conversationIds[0]);
      }
      else
      {
        // We're dealing with a 1-1 chat, maybe_username or MMS chat
        onPrepareContextMenuGeneral(menu, cursor, conversationIds);
      }

      // The export item is hidden for roster-request rows. Otherwise it gets its title from
      // ResourceVariants.
      MenuItem menuItem = menu.findItem(R.id.chats_context_export_history);

      // We cannot export a chat history item if it is a roster request.
      if (!isRosterRequest(cursor))
      {
        menuItem.setTitle(ResourceVariants.get(R.string.menu_export_chat_history));
      }
      else
      {
        menuItem.setVisible(false);
      }
    }
  }

  /**
   * Carries the first chat address of the row's contact from menu creation to the add-participants
   * action in onContextItemSelected.
   */
  private String contactMainChatAddress;

  /**
   * Resolves a display name in one of three ways. A linked contact id uses the contacts provider,
   * a multi-contact one-to-one conversation uses its first recipient, and any other row uses
   * IMUtils with the first conversation id. It then sets item visibility from the row's flags.
   */
  private void onPrepareContextMenuGeneral(ContextMenu menu, Cursor cursor, String[] conversationIds)
  {
    String contactName = "";
    List<JidRosterEntry> recipients = getRecipients(cursor);
    boolean isRosterRequest = isRosterRequest(cursor);
    boolean isMaybeUsername = (getConversationType(cursor) == IMConversationType.ONE_TO_ONE_WITH_MULTIPLE_CONTACTS);
    boolean inMetaView = false;
    Long contactId = getContactId(cursor);
    // A contact id of 0 is treated the same as no linked contact.
    if (contactId != null && contactId != 0) {
      inMetaView = true;
    }
    boolean hasChatAddress = false;

    if (inMetaView) {
      Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
      try {
        contactName = contactDisplayUtils.getDisplayName(lookupUri);
        List<String> chatAddresses = contactDisplayUtils.getChatAddresses(lookupUri);
        if (!chatAddresses.isEmpty()) {
          hasChatAddress = true;
          contactMainChatAddress = chatAddresses.get(0);
        }
      }
      catch (ContactNotFoundException e)
      {
        // When the contact is missing, the name stays empty and hasChatAddress stays false, so
        // add-participants is hidden.
        log.e("Contact not found, finishing.  Look-up key: " + lookupUri);
      }
    } else if (isMaybeUsername){
      contactName = recipients.get(0).getDisplayName();
    } else {
      contactName = IMUtils.getDisplayName(conversationIds[0], recipients);
    }  

    // More than one recipient means a group MMS. The header joins the recipient names, e.g. "Ann,
    // Bob", and view participants is shown.
    if (recipients != null && recipients.size() > 1)
    {
      // We're dealing with a group MMS - find the recipient names and show these in the header
      log.i("onPrepareContextMenuGeneral, group MMS");
      String groupMMSTitle = "";
      for (JidRosterEntry recipient : recipients)
      {
        // The separator is added only before the second and later names, so the title never starts
        // with a comma.
        if (groupMMSTitle.length() > 0)
        {
          groupMMSTitle += ", ";
        }
        groupMMSTitle += recipient.getDisplayName();
      }
      log.i("contactName: ", groupMMSTitle);
      menu.setHeaderTitle(groupMMSTitle);
      menu.findItem(R.id.chats_context_view_participants).setVisible(true);
      contactName = groupMMSTitle;
    }
    else
    {
      // For single contact chats, display the contact name, and the "View participants" option is
      // not relevant.
      menu.setHeaderTitle(contactName);
      menu.findItem(R.id.chats_context_view_participants).setVisible(false);
    }

    // A participant can be added if group chat is enabled, the conversation isn't a roster request,
    // the contact is in a metaview and the metaview contact has a chat address
    boolean cannotAddParticipant = !IMHelper.isGroupChatEnabled()
            || isRosterRequest
            || !inMetaView
            || !hasChatAddress;
    menu.findItem(R.id.chats_context_add_participants).setVisible(!cannotAddParticipant);
    menu.findItem(R.id.chats_context_delete).setVisible(!isRosterRequest);
    // We cannot save a conversation if it is marked as a roster request, associated with a
    // a member of our contacts, or associated with multiple members of our contacts (group MMS).
    boolean canSaveToContacts = !isRosterRequest && !inMetaView && !isMaybeUsername
        && (recipients.size() <= 1);
    menu.findItem(R.id.chats_context_save_contact).setVisible(canSaveToContacts);
    // We cannot view a contact if it is a maybe_username or not in a metaview
    boolean canViewContact = inMetaView && !isMaybeUsername;
    menu.findItem(R.id.chats_context_view_contact).setVisible(canViewContact);
    // Leave, subject, mute and group-contact actions apply only to group chats, so they are always
    // hidden on this path.
    menu.findItem(R.id.chats_context_leave).setVisible(false);
    menu.findItem(R.id.chats_context_change_subject).setVisible(false);
    menu.findItem(R.id.chats_context_mute_conversation).setVisible(false);
    menu.findItem(R.id.chats_context_unmute_conversation).setVisible(false);
    menu.findItem(R.id.chats_context_create_group_contact).setVisible(false);

    // The name is hashed before logging so that it is not written in plain text.
    log.user("Show context menu for 1-1 chat, jid: ", conversationIds[0], ", name: ", LogHasher.logHasher(contactName));
  }
  
  /**
   * Builds the menu for a group chat room. The header is the room subject, and contact-specific
   * items are hidden.
   */
  private void onPrepareContextMenuGroupIM(ContextMenu menu, Cursor cursor, String conversationId)
  {
    String conversationSubject = GroupChatManager.getGroupChatSubject(getActivity(), conversationId);

    menu.setHeaderTitle(conversationSubject);
    menu.findItem(R.id.chats_context_view_contact).setVisible(false);
    menu.findItem(R.id.chats_context_save_contact).setVisible(false);
    
    // Column 11 holds the user's own membership type. The existing comment lists which values
    // enable the member actions.
    int selfMembershipType = cursor.getInt(11);
    
    // The leave, change subject etc. options are enabled for membership types 1 and 0.
    boolean selfMember = (selfMembershipType == 1 ||
        selfMembershipType == 0);

    menu.findItem(R.id.chats_context_leave).setVisible(selfMember);
    menu.findItem(R.id.chats_context_change_subject).setVisible(selfMember);
    menu.findItem(R.id.chats_context_add_participants).setVisible(selfMember);
    // Creating a group contact also needs the group-contacts feature enabled, in addition to
    // membership.
    menu.findItem(R.id.chats_context_create_group_contact).setVisible(selfMember && IMHelper.isGroupContactsEnabled());

    if (selfMember)
    {     
      // A nonzero column 10 means muted, so exactly one of mute or unmute is shown to a member.
      boolean isChatMuted = cursor.getInt(10) != 0;
      menu.findItem(R.id.chats_context_mute_conversation).setVisible(!isChatMuted);
      menu.findItem(R.id.chats_context_unmute_conversation).setVisible(isChatMuted);
    }
    else
    {
      menu.findItem(R.id.chats_context_mute_conversation).setVisible(false);
      menu.findItem(R.id.chats_context_unmute_conversation).setVisible(false);
    }

    log.user("Show context menu for group chat: ", conversationId, ", subject: ", LogHasher.logHasher(conversationSubject));
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Returning false when the fragment is not visible lets the selection reach other fragments
    // that may own the menu.
    if (!getUserVisibleHint()) {
      return false;
    }

    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    int position = info.position;

    // info.position is the long-pressed row, so the cursor accessors read that row.
    final Cursor cursor = (Cursor)mAdapter.getItem(position);
    final String[] conversationIds = getConversationIds(cursor);
    boolean isGroupChat = getIsGroupChat(cursor);

    // Each handled item returns true. Unknown ids, or an empty cursor, fall through to super.
    if (cursor.getCount() > 0)
    {
      switch (item.getItemId())
      {
      case R.id.chats_context_view_contact:
        Long contactId = getContactId(cursor);
        log.user("View contact: ", contactId);
        // A contact id of 0 opens nothing, but the selection is still consumed.
        if ((contactId != null) && (contactId != 0))
        {
          IMContactsHelper.viewContact(getActivity(), getContactId(cursor), preventChat(cursor), isGroupChat, false);
        }
        return true;

      case R.id.chats_context_view_participants:
        Intent intent;
        // Without group chat, participants come from the remote jids of the whole id string and
        // open the MMS list. With group chat, the participants screen gets the first id.
        if (!IMHelper.isGroupChatEnabled())
        {
          // Show recipient names in the group MMS chat
          String[] recipientJids = getRemoteJids(cursor);
          intent = new Intent(context, MmsRecipientListActivity.class);
          intent.putExtra("remote jids", recipientJids);
        }
        else
        {
          // Show participant names in group chat
          intent = new Intent(context, IMViewParticipantsActivity.class);
          intent.putExtra("conversation id", conversationIds[0]);
        }
        context.startActivity(intent);
        return true;

      case R.id.chats_context_add_participants:
        log.user("Add Participants");
        // Rooms use their own id. Other rows use the chat address captured when the menu was
        // built, which is null when the contact had none.
        String persistedIdentifier = (IMHelper.isGroupChatEnabled() && GroupChatManager.isGroupChatRoomId(conversationIds[0])) ?
                conversationIds[0] : contactMainChatAddress;

        intent = new Intent(context, IMAddParticipantsActivity.class);
        intent.putExtra("conversation id", persistedIdentifier);
        context.startActivity(intent);
        return true;

      case R.id.chats_context_leave:
        log.user("Leave Conversation maybe");
        // The conversation is left only when the user confirms. The string passed as the last
        // argument is a key handed to ConfirmDialogFragment.
        ConfirmDialogFragment dialog =
          ConfirmDialogFragment.newInstance(this,
                                            R.string.menu_leave_conversation,
                                            R.string.im_confirm_leave_conversation_dialog_text,
                                            R.string.im_confirm_leave_conversation_dialog_yes_button_text,
                                            new DialogInterface.OnClickListener()
                                            {
                                              @Override
                                              public void onClick(DialogInterface dialog, int whichButton)
                                              {
                                                IMFragment.leaveConversation(getActivity(), conversationIds[0]);
                                              }
                                            },
                                            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskLeaveConversation");
        dialog.show();
        
        return true;
        
      case R.id.chats_context_change_subject:
        log.user("Update Subject");
        showChangeSubjectDialog(conversationIds[0]);

        return true;
        
      case R.id.chats_context_mute_conversation:
        log.user("Mute conversation");
        // Passes 1 here and 0 for unmute to setGroupChatShowNotifications, for the first
        // conversation id only.
        GroupChatManager.setGroupChatShowNotifications(getActivity(), conversationIds[0], 1);

        return true;
        
      case R.id.chats_context_unmute_conversation:
        log.user("Unmute conversation");
        GroupChatManager.setGroupChatShowNotifications(getActivity(), conversationIds[0], 0);

        return true;
        
      case R.id.chats_context_save_contact:
        
        log.user("Save to Contacts");
        String[] saveConversationIds = getConversationIds(cursor);

        // Only the first conversation id is passed when adding a contact.
        IMContactsHelper.addContact(contactsInterface.getHelper(), getActivity(), saveConversationIds[0]);

        return true;

      case R.id.chats_context_delete:
        log.user("Delete Conversation maybe");
        ConfirmDialogFragment deleteDialog;
        
        // The two dialogs differ only in their message text. Both delete every conversation id in
        // the row.
        if (isGroupChat)
        {
          deleteDialog = 
          ConfirmDialogFragment.newInstance(this,
                                            R.string.menu_delete_conversation,
                                            R.string.im_confirm_delete_group_conversation_dialog_text,
                                            R.string.im_confirm_delete_conversation_dialog_yes_button_text,
                                            new DialogInterface.OnClickListener()
                                            {
                                              @Override
                                              public void onClick(DialogInterface dialog, int whichButton)
                                              {
                                                IMFragment.deleteConversation(getActivity(), conversationIds);
                                              }
                                            },
                                            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskDeleteConversation");
        }
        else
        {
          deleteDialog = 
          ConfirmDialogFragment.newInstance(this,
                                            R.string.menu_delete_conversation,
                                            R.string.im_confirm_delete_conversation_dialog_text,
                                            R.string.im_confirm_delete_conversation_dialog_yes_button_text,
                                            new DialogInterface.OnClickListener()
                                            {
                                              @Override
                                              public void onClick(DialogInterface dialog, int whichButton)
                                              {
                                                IMFragment.deleteConversation(getActivity(), conversationIds);
                                              }
                                            },
                                            "com.cysadex.cp.Cable_Bahamas_Ltd_5126.DontAskDeleteConversation");
        }
        deleteDialog.show();  

        return true;
      case R.id.chats_context_export_history:
        
        log.user("Export conversation");
        
        // If there is currently an export task running, we have chosen to cancel it
        // in favour of the most recent user request.
        cancelIMExportTask();
        // The task receives every id of the row, not just the first.
        imExportTask = new IMExportTask(context, conversationIds);
        imExportTask.execute();

        return true;
      case R.id.chats_context_create_group_contact:
        log.user("Create group contact");
          
        // The subject uses the first id, while the participants come from the whole comma-joined
        // id string. The array is copied into an ArrayList for GroupContactHelper.
        String subject = GroupChatManager.getGroupChatSubject(context, conversationIds[0]);  
        IMRecipient[] participantObjects = getIMRecipients(cursor);
        ArrayList<IMRecipient> participants = new ArrayList<IMRecipient>(Arrays.asList(participantObjects));
        GroupContactHelper helper1 = new GroupContactHelper(context);
        helper1.createGroupContact(subject, participants);

        return true;
      }
    }

    return super.onContextItemSelected(item);
  }
  
  private void showChangeSubjectDialog(String conversationId)
  {
    // The dialog is prefilled with the current subject. The user's choice comes back through the
    // two listener callbacks below.
    IMSetConversationSubjectDialogFragment changeSubject =
        IMSetConversationSubjectDialogFragment.newInstance(this, conversationId,
          GroupChatManager.getGroupChatSubject(getActivity(), conversationId));
    changeSubject.show(getFragmentManager(), "set_conversation_subject");
  }
  
  @Override
  public void onSetConversationSubjectNegativeClick()
  {
    // Nothing to do here
  }

  @Override
  public void onSetConversationSubjectPositiveClick(String conversationId, String subject)
  {
    // Stores the new subject through IMHelper for the given conversation.
    IMHelper.setGroupChatSubject(getActivity(), conversationId, subject);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.chats_menu, menu);
    IMSystem imSystem = IMSystemHolder.getIMSystem();

    MenuItem signOut = menu.findItem(R.id.chats_sign_out);
    // The inflated menu may lack the sign-out item, hence the null check. When present, its
    // visibility follows allowsSignout.
    if (signOut != null) {
      signOut.setVisible(imSystem.allowsSignout());

      signOut.setTitle(ResourceVariants.get(R.string.menu_sign_out_of_chat));
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean success = true;

    switch (item.getItemId())
    {
      case android.R.id.home:
        log.user("Home selected");
        // CLEAR_TOP returns to an existing splash instance instead of stacking a new one.
        startActivity(new Intent(getActivity(), SplashScreenActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        break;

      case R.id.chats_sign_out:
        // Sign-out is sent only when Banana.blocked returns false for LOGOUT. The item is reported
        // as handled either way.
        if (!Banana.blocked(Banana.Peel.LOGOUT))
        {
          log.user("Sign out from IM");
          AnalyticsAgent.logEvent("IM sign out");
          // Logout runs in AppService through the LOGOUT action, with the extra marking it as
          // user-initiated.
          getActivity().startService(new Intent(getActivity(), AppService.class)
             .setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.im.action.LOGOUT")
             .putExtra("user signed out", true));
        }
        break;

      default:
        // Any item not handled here reports whatever super returns.
        success = super.onOptionsItemSelected(item);
    }

    return success;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Hides any indeterminate progress indicator the activity may still be showing.
    getActivity().setProgressBarIndeterminateVisibility(false);

    IMSystem imSystem = IMSystemHolder.getIMSystem();
    // Tells the IM system that the chat list is in front again.
    imSystem.onChatsResume();

    toggleEmptyViews();
  }

  @Override
  public void onContactsUpdated()
  {
    log.i("onContactsUpdate");
    // Requires the loader to have been started and the fragment to be attached. restartLoader
    // reruns the query, and the new rows arrive through onLoadFinished.
    if (contactDetailsLoaderInitialized && getActivity() != null) {
      getLoaderManager().restartLoader(0, null, this);
    }
  }

  /**
   * Runs the base chat-list query, wraps the result with IMCurrentChatsCursor.create and logs how
   * long each stage took. It also suppresses force loads that arrive while the first query is
   * still running.
   */
  private static class IMCurrentChatsCursorLoader extends IMChatsCursorLoader
  {
    // These variables are used to ensure that we only inhibit the first onForceLoad call.
    private volatile boolean firstLoadStarted;
    private volatile boolean firstLoadFinished;

    public IMCurrentChatsCursorLoader(Context context, Uri uri, String[] projection,
                                      String selection, String[] selectionArgs, String sortOrder
                                      )
    {
      super(context, uri, projection, selection, selectionArgs, sortOrder );
    }

    @Override
    public Cursor loadInBackground()
    {
      log.i("Loading data for fragment");
      // Set before the query starts, so a force load arriving during the first query is dropped.
      firstLoadStarted = true;
      long methodInvocationTime = System.currentTimeMillis();
      Cursor cursor = super.loadInBackground();

      long interRepresentationTime;
      long finishTime;
      // A null result is returned as is. Only the elapsed time is logged.
      if (cursor == null)
      {
        interRepresentationTime = finishTime = System.currentTimeMillis();
        long chatTime = interRepresentationTime - methodInvocationTime;
        log.e("Cursor was null from loadInBackground - took ", chatTime, " ms");
      }
      else
      {
        interRepresentationTime = System.currentTimeMillis();
        long chatsTime = interRepresentationTime - methodInvocationTime;
        log.d("Loading current chats took ", chatsTime, " ms");
        // The second timing covers only this wrapping step, which is logged as the contacts time.
        cursor = IMCurrentChatsCursor.create(cursor, imSystem);
        finishTime = System.currentTimeMillis();
        long contactTime = finishTime - interRepresentationTime;
        log.i("Loading data took ", chatsTime, " ms for chats, ", contactTime, " ms for contacts");
      }
      // Set on both paths, so force loads proceed normally after the first load ends.
      firstLoadFinished = true;
      return cursor;
    }

    @Override
    public void onForceLoad()
    {
      // Suppression applies only between the first start and the first finish. For example, a
      // content change reported while the first query runs triggers no second query, while one
      // reported later triggers a reload.
      if (firstLoadStarted && !firstLoadFinished)
      {
        // The first load has started but not finished, so suppress this force load.
        return;
      }
      super.onForceLoad();
    }
  }
}
